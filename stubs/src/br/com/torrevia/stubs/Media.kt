// Part of the stand-in for the app's backend and IPTV provider, which can't be had here: the small
// files it makes at run time (PNG placeholders, MPEG-TS/MP4 bytes, the update file, the Pix QR)
// and the multipart reader for uploads.
package br.com.torrevia.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.Deflater

internal object Media {
    /** A PNG of [width]×[height]: a colour drawn from [seed] with a lighter band across it. */
    fun placeholderPng(seed: String, width: Int, height: Int): ByteArray {
        val hash = seed.hashCode()
        val base = intArrayOf(60 + (hash and 0x7f), 40 + ((hash shr 8) and 0x7f), 50 + ((hash shr 16) and 0x7f))
        return png(width, height) { x, y ->
            val band = y in (height * 2 / 5) until (height * 3 / 5) || x in (width * 2 / 5) until (width * 3 / 5)
            if (band) intArrayOf(base[0] + 60, base[1] + 60, base[2] + 60) else base
        }
    }

    /** The QR code of [text] as a PNG, [size] pixels square. */
    fun qrPng(text: String, size: Int = 240): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val black = intArrayOf(0, 0, 0)
        val white = intArrayOf(255, 255, 255)
        return png(size, size) { x, y -> if (matrix.get(x, y)) black else white }
    }

    /** An 8-bit RGB PNG whose pixels come from [pixel] (r, g, b). */
    private fun png(width: Int, height: Int, pixel: (Int, Int) -> IntArray): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) {
            raw.write(0)
            for (x in 0 until width) pixel(x, y).forEach { raw.write(it.coerceIn(0, 255)) }
        }
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        deflater.setInput(raw.toByteArray())
        deflater.finish()
        val compressed = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()

        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }
        chunk(out, "IHDR", header.toByteArray())
        chunk(out, "IDAT", compressed.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val stream = DataOutputStream(out)
        stream.writeInt(data.size)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        stream.write(typeBytes)
        stream.write(data)
        val crc = CRC32().apply { update(typeBytes); update(data) }
        stream.writeInt(crc.value.toInt())
    }

    /**
     * A short MPEG transport stream: a PAT and a PMT naming one H.264 stream, then stuffing
     * packets, 188 bytes each. Enough for a player to open; it carries no pictures.
     */
    fun transportStream(packets: Int = 40): ByteArray {
        val out = ByteArrayOutputStream()
        val pat = byteArrayOf(0x00, 0x00, 0xB0.toByte(), 0x0D, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0x00, 0x01, 0xF0.toByte(), 0x00)
        val pmt = byteArrayOf(
            0x02, 0xB0.toByte(), 0x12, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00,
            0x1B, 0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00,
        )
        out.write(tsPacket(0x0000, pat))
        out.write(tsPacket(0x1000, pmt))
        repeat((packets - 2).coerceAtLeast(0)) { out.write(tsPacket(0x1FFF, ByteArray(0), section = false)) }
        return out.toByteArray()
    }

    private fun tsPacket(pid: Int, payload: ByteArray, section: Boolean = true): ByteArray {
        val packet = ByteArray(188) { 0xFF.toByte() }
        packet[0] = 0x47
        packet[1] = ((if (section) 0x40 else 0x00) or (pid shr 8 and 0x1F)).toByte()
        packet[2] = (pid and 0xFF).toByte()
        packet[3] = 0x10
        if (section) {
            packet[4] = 0
            val withCrc = payload + crc32Mpeg(payload)
            withCrc.copyInto(packet, 5)
        }
        return packet
    }

    private fun crc32Mpeg(data: ByteArray): ByteArray {
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc and 0x80000000.toInt() != 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }

    /** A WAV file (8 kHz, 8-bit mono) holding a quiet tone of [seconds]: real media a player opens. */
    fun wav(seconds: Long): ByteArray {
        val rate = 8_000
        val samples = (rate * seconds).toInt()
        val out = ByteArrayOutputStream(44 + samples)
        fun int32(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun int16(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.write("RIFF".toByteArray()); int32(36 + samples); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); int32(16); int16(1); int16(1); int32(rate); int32(rate); int16(1); int16(8)
        out.write("data".toByteArray()); int32(samples)
        for (i in 0 until samples) out.write(128 + (8 * kotlin.math.sin(2 * Math.PI * 440 * i / rate)).toInt())
        return out.toByteArray()
    }

    /**
     * The update file offered by app_update.php: a minimal real APK (a manifest and an empty
     * application) of that version, packed by the aapt the build uses.
     */
    fun updatePackage(versionCode: Long, versionName: String): ByteArray {
        val dir = Files.createTempDirectory("stand-in-update").toFile()
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="br.com.torrevia.mobile" """ +
                """android:versionCode="$versionCode" android:versionName="$versionName"><application/></manifest>""",
        )
        ProcessBuilder("aapt", "package", "-M", "$dir/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/update.apk")
            .inheritIO().start().waitFor()
        return File(dir, "update.apk").readBytes().also { dir.deleteRecursively() }
    }

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * A Pix "copia e cola" text in the BR Code (EMV) layout: key, amount, merchant and txid, closed
     * by its CRC16-CCITT.
     */
    fun pixPayload(key: String, amount: Double, merchant: String, city: String, txid: String): String {
        fun field(id: String, value: String) = id + value.length.toString().padStart(2, '0') + value
        val account = field("00", "br.gov.bcb.pix") + field("01", key)
        val body = field("00", "01") +
            field("26", account) +
            field("52", "0000") +
            field("53", "986") +
            field("54", String.format(Locale.US, "%.2f", amount)) +
            field("58", "BR") +
            field("59", merchant.take(25)) +
            field("60", city.take(15)) +
            field("62", field("05", txid.take(25))) +
            "6304"
        return body + crc16(body.toByteArray(Charsets.UTF_8))
    }

    private fun crc16(data: ByteArray): String {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        return "%04X".format(crc)
    }
}

/** Reads a multipart/form-data body into its parts by name. */
internal object Multipart {
    class Part(val filename: String, val type: String, val bytes: ByteArray) {
        fun text(): String = String(bytes, Charsets.UTF_8)
    }

    fun parse(contentType: String, body: ByteArray): Map<String, Part> {
        val boundary = contentType.substringAfter("boundary=", "").trim().trim('"')
        if (boundary.isEmpty()) return emptyMap()
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val out = LinkedHashMap<String, Part>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val partStart = start + delimiter.size
            if (partStart + 2 <= body.size && body[partStart] == '-'.code.toByte() && body[partStart + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delimiter, partStart)
            if (next < 0) break
            // The part runs from after the delimiter's CRLF to the CRLF before the next one.
            val part = body.copyOfRange((partStart + 2).coerceAtMost(next), (next - 2).coerceAtLeast(partStart))
            val split = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (split >= 0) {
                val headers = String(part, 0, split, Charsets.UTF_8)
                val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val type = headers.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }
                    ?.substringAfter(':')?.trim().orEmpty()
                if (name.isNotEmpty()) out[name] = Part(filename, type, part.copyOfRange(split + 4, part.size))
            }
            start = next
        }
        return out
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
