package br.com.torrevia.iptv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.WindowManager
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** Screenshots under Robolectric's native graphics (@GraphicsMode(NATIVE)). */
object Screenshots {
    /** View.draw of a window's [root] view (e.g. a dialog's decor view) into a software Canvas. */
    fun drawView(root: View): Bitmap {
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        return bmp
    }

    /**
     * PixelCopy of the window (what Compose's captureToImage does on API 26+), with the windows
     * opened over it (dialogs, popups) drawn on top where they stand, dimming what lies behind
     * them as their window asks.
     */
    fun pixelCopy(activity: Activity): Bitmap {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val over = ComposeProbe.windows(activity).reversed().drop(1)
        var result = -1
        PixelCopy.request(activity.window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        // Only up to the answer, with no time passing after the copy (idle() would also run the frames
        // that an endless animation keeps posting, and never return).
        while (result == -1) shadowOf(Looper.getMainLooper()).runOneTask()
        check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
        val canvas = Canvas(bmp)
        over.forEach { window ->
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
            val at = IntArray(2).also { window.getLocationOnScreen(it) }
            canvas.drawBitmap(drawView(window), at[0].toFloat(), at[1].toFloat(), null)
        }
        return bmp
    }

    fun save(bmp: Bitmap, file: File): File {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
