/*
 * Checks that every field of the R class names a resource of the same type and entry name. It also
 * pins a few resource values and the package name, and inflates the player layout to see that its
 * PlayerView draws to a TextureView.
 */
package br.com.torrevia.iptv

import android.app.Application
import android.view.LayoutInflater
import android.view.TextureView
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun handWrittenIdsNameTheirResources() {
        val res = app.resources
        // Each nested class of R, such as string, color or layout, is paired with its fields, so
        // the type comes from that class's simple name.
        val fields = R::class.java.declaredClasses.flatMap { type -> type.declaredFields.map { type.simpleName to it } }
        // The count pins the set of ids: adding or removing any R field fails here until this
        // number changes too.
        assertEquals(23, fields.size)
        for ((type, field) in fields) {
            val id = field.getInt(null)
            assertEquals("type of R.$type.${field.name}", type, res.getResourceTypeName(id))
            // Entry names may hold dots, which field names cannot, so dots become underscores
            // before comparing.
            assertEquals("name of R.$type.${field.name}", field.name, res.getResourceEntryName(id).replace('.', '_'))
        }
        assertEquals("TorreVia", app.getString(R.string.app_name))
        assertEquals(0xFFE50914.toInt(), app.getColor(R.color.ultra_red))
        assertEquals("br.com.torrevia.mobile", app.packageName)
    }

    @Test
    fun playerLayoutInflatesATexturePlayerView() {
        val view = LayoutInflater.from(app).inflate(R.layout.torrevia_player_texture, null, false) as PlayerView
        assertTrue(view.videoSurfaceView is TextureView)
    }
}
