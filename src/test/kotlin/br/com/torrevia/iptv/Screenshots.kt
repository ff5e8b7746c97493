package br.com.torrevia.iptv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import java.io.FileOutputStream

/** Screenshots under Robolectric's native graphics (@GraphicsMode(NATIVE)). */
object Screenshots {
    /** View.draw into a software Canvas. */
    fun drawView(activity: Activity): Bitmap {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        return bmp
    }

    /** PixelCopy of the window (what Compose's captureToImage does on API 26+). */
    fun pixelCopy(activity: Activity): Bitmap {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        ComposeProbe.idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
        return bmp
    }

    fun save(bmp: Bitmap, file: File): File {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
