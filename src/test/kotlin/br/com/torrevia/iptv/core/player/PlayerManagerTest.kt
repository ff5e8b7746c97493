/*
 * Drives PlayerManager and its real player under Robolectric, using stream URLs that
 * StreamUrlFactory builds for a provider on a local port. serve() binds a JDK HttpServer that
 * records every path and Range header and honours the range start. loopUntil() steps the main
 * looper until a condition holds, because the player's state only changes there. Each test
 * instance owns one manager and one file-backed progress database, which tearDown releases and
 * closes. The tests cover VOD resume and saved progress, live reconnection and retry, and the
 * player's release when the signed-in account changes.
 */
package br.com.torrevia.iptv.core.player

import android.app.Application
import android.os.Looper
import androidx.media3.common.Player
import br.com.torrevia.iptv.AppContainer
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.stubs.StandInServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * PlayerManager with stream URLs from StreamUrlFactory, against a local HTTP server on 127.0.0.1
 * that serves the provider's stream paths with a 30 s WAV made here (8 kHz, 16-bit mono: 16 bytes
 * per ms after the 44-byte header). The stand-in's own stream bytes don't open in ExoPlayer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerManagerTest {
    /**
     * Each entry is the request path followed by its Range header, if any. The list is
     * copy-on-write because the server thread appends to it while the test thread reads it.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Set by serve(). It stays null in a test that never serves, hence the safe call in tearDown.
     */
    private var server: HttpServer? = null
    /**
     * The manager's progress rows land here through dao, so the test can read them back with
     * stored().
     */
    private val database = TorreViaDatabase.create(RuntimeEnvironment.getApplication(), "torrevia-player-test.db")
    private val dao = database.progressDao()
    /**
     * Built with the same dao the test seeds and reads, so what the manager writes on stop is
     * visible through stored().
     */
    private val manager = PlayerManager(RuntimeEnvironment.getApplication(), dao)

    @After
    fun tearDown() {
        // The player is released first, so the server and the database are not taken away while it
        // may still read or write.
        manager.release()
        server?.stop(0)
        database.close()
    }

    @Test
    fun movieResumesAtItsSavedPositionAndKeepsProgressOnStop(): Unit = runBlocking {
        // serve returns the port it bound, so the URL built below points at a server that is
        // already listening.
        val port = serve(freePort())
        // Seeds the row at 20 s of 30 s with updatedAt 1, so any write by the manager shows up as
        // a larger updatedAt.
        dao.upsert(WatchProgressEntity("movie:42", "movie", "Filme", "", 20_000L, 30_000L, 1L))
        // containerExt wav makes the factory build a .wav path, which the request check below
        // expects.
        val url = StreamUrlFactory.forItem(provider(port), CatalogItemEntity("movie:42", "42", "movie", "10", "Filme", "", "", containerExt = "wav"))

        val saved = dao.find("movie:42")!!
        // The saved position is handed over explicitly as the start position.
        manager.playVod(PlaybackTarget(key = "movie:42", title = "Filme", url = url, type = "movie"), saved.positionMs)
        loopUntil { manager.player.playbackState == Player.STATE_READY }

        assertEquals("movie:42", manager.current.value?.key)
        // The player asked for the movie's path and stands at its 20th second (whether it read
        // from that byte or seeked inside what it had already buffered).
        assertTrue(requests.toString(), requests.any { it.startsWith("/movie/demo/secret/42.wav") })
        // Read once READY: at least the 20 s start, and possibly further on because playback keeps
        // running.
        val playedTo = manager.player.currentPosition
        assertTrue(playedTo >= 20_000L)
        manager.stop()
        // While it plays, the player's own thread moves the position on, even between two lines
        // here; the stop keeps where it stood when it stopped, which the stopped player still shows.
        val stoppedAt = manager.player.currentPosition
        assertNull(manager.current.value)
        // A checkpoint written while it played may land before the stop's own write.
        loopUntil { stored("movie:42")!!.let { it.updatedAt > 1L && it.positionMs >= playedTo } }
        val row = stored("movie:42")!!
        // The stored position must lie between the last reading taken while playing and the
        // stopped player's position. For example, readings of 20 010 and 20 030 accept a row at 20
        // 020.
        assertTrue("$playedTo <= ${row.positionMs} <= $stoppedAt", row.positionMs in playedTo..stoppedAt)
        assertEquals(30_000L, row.durationMs)
        assertEquals("movie", row.contentType)
    }

    @Test
    fun liveChannelRecoversThenFailsAndRetryPlaysIt() {
        // freePort only finds a port and closes its socket, so nothing listens there until
        // serve(port) further down.
        val port = freePort()
        // Live items carry no containerExt; the request check below expects a .ts path.
        val url = StreamUrlFactory.forItem(provider(port), CatalogItemEntity("live:7", "7", "live", "1", "Canal 7", "", ""))
        val live = PlaybackTarget(key = "live:7", title = "Canal 7", url = url, type = "live")
        manager.playLive(live)
        // Nothing listens yet: the stream is reopened on its own three times, then it fails.
        loopUntil { manager.recovering.value }
        // While recovering, the manager shows a non-blank message and reports buffering.
        assertTrue(manager.recoveryMessage.value.isNotBlank())
        assertTrue(manager.buffering.value)
        // Once the last reopen fails, failure is set, recovering drops back to false, and the
        // target stays current for retry().
        loopUntil { manager.failure.value != null }
        assertFalse(manager.recovering.value)
        assertEquals("live:7", manager.current.value?.key)

        // Binds the very port the player has been trying, so retry reaches a live server.
        serve(port)
        manager.retry()
        loopUntil { manager.player.playbackState == Player.STATE_READY }
        assertNull(manager.failure.value)
        assertTrue(requests.any { it.startsWith("/live/demo/secret/7.ts") })
        manager.stop()
        // Live channels keep no progress.
        assertNull(stored("live:7"))
    }

    @Test
    fun liveChannelThatComesBackIsReopenedAndNoLongerBuffers() {
        val port = freePort()
        val url = StreamUrlFactory.forItem(provider(port), CatalogItemEntity("live:7", "7", "live", "1", "Canal 7", "", ""))
        manager.playLive(PlaybackTarget(key = "live:7", title = "Canal 7", url = url, type = "live"))
        loopUntil { manager.recovering.value }
        // The server is back before the first attempt, 2 s on.
        serve(port)
        // Recovery ends by itself, without retry(), once the reopened stream loads.
        loopUntil { !manager.recovering.value }
        assertEquals(Player.STATE_READY, manager.player.playbackState)
        assertFalse(manager.buffering.value)
        assertNull(manager.failure.value)
    }

    @Test
    fun anAccountChangeReleasesThePlayerAndKeepsProgressInThatAccount(): Unit = runBlocking {
        val standIn = StandInServer.start(0, File("stubs/data"))
        System.setProperty("torrevia.api.base.url", standIn.baseUrl)
        try {
            val container = AppContainer(RuntimeEnvironment.getApplication())
            // getOrThrow fails the test if the login fails.
            container.sessionRepository.login("ana", "ana123").getOrThrow()
            // Kept so the first account's progress can still be read after the account change,
            // when container.catalogRepository no longer returns it.
            val anaCatalog = container.catalogRepository
            val first = container.playerManager
            val port = serve(freePort())
            // A hand-built series URL; the local server answers any path with the same WAV.
            val episode = PlaybackTarget(
                key = "episode:9", title = "Piloto", url = "http://127.0.0.1:$port/series/demo/secret/9.wav", type = "episode",
                seriesId = "3", seriesTitle = "Série", seasonNumber = 1, episodeNumber = 2,
            )
            first.playVod(episode, 5_000L)
            loopUntil { first.player.playbackState == Player.STATE_READY }

            // Logging out and in as another user must yield a new playerManager and release the
            // old one, as asserted next.
            container.sessionRepository.logout()
            container.sessionRepository.login("carla", "carla123").getOrThrow()
            val second = container.playerManager
            assertNotSame(first, second)
            assertTrue(first.player.isReleased)
            assertNull(second.current.value)
            // The released player wrote the episode into Ana's database, not Carla's.
            loopUntil { runBlocking { anaCatalog.progress("episode:9") } != null }
            val row = runBlocking { anaCatalog.progress("episode:9") }!!
            assertTrue(row.positionMs >= 5_000L)
            // Series id, season and episode are compared as strings on the stored row.
            assertEquals(listOf("3", "1", "2"), listOf(row.seriesId, row.seasonNumber, row.episodeNumber))
            assertNull(container.catalogRepository.progress("episode:9"))
            // Releases the second account's player, which the next line checks directly.
            container.releasePlayerIfInitialized()
            assertTrue(second.player.isReleased)
        } finally {
            standIn.stop()
            System.clearProperty("torrevia.api.base.url")
        }
    }

    /**
     * A blocking read, usable outside coroutines and inside loopUntil conditions.
     */
    private fun stored(key: String) = runBlocking { dao.find(key) }

    private fun provider(port: Int) = IptvProvisioning(enabled = true, server = "http://127.0.0.1:$port/", username = "demo", password = "secret")

    /**
     * Binding port 0 makes the system pick an unused port; the socket is closed right away so
     * serve can bind that port later.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private fun serve(port: Int): Int {
        val body = wav(30)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                val range = exchange.requestHeaders.getFirst("Range")
                requests += listOfNotNull(exchange.requestURI.path, range).joinToString(" ")
                // The start byte of a "bytes=N-" range, or 0 when there is no range or it cannot
                // be read. For example, "bytes=320044-" gives 320044, the 20 s mark (44 + 20 000 ×
                // 16).
                val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                if (range != null) {
                    // For that example the header reads "bytes 320044-480043/480044", since the
                    // body is 44 + 480 000 bytes long.
                    exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                }
                // 206 for a range reply and 200 otherwise; the length sent is whatever remains
                // after from.
                exchange.sendResponseHeaders(if (range != null) 206 else 200, (body.size - from).toLong())
                exchange.responseBody.use { it.write(body, from, body.size - from) }
            }
            start()
        }
        return port
    }

    private fun wav(seconds: Int): ByteArray {
        // 8 000 samples per second times 2 bytes; for 30 s that is 480 000 bytes of data.
        val data = 8_000 * 2 * seconds
        // A PCM WAV header: the RIFF size is 36 + data, then a 16-byte fmt chunk (format 1, one
        // channel, 8 000 Hz, byte rate 16 000, block align 2, 16 bits). The audio bytes after the
        // header stay zero, which is silence.
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
            .array()
    }

    // The player's events reach the main looper, which Robolectric runs only when asked.
    private fun loopUntil(condition: () -> Boolean) {
        // Gives up after 20 s of wall-clock time.
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            // Runs the main-looper tasks due within the next 10 ms of its clock, then sleeps 2 ms
            // of real time so the player and server threads can move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }
}
