package br.com.torrevia.iptv.run

import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.PacedAudioTrack
import br.com.torrevia.iptv.Screenshots
import br.com.torrevia.stubs.StandInServer
import android.app.Activity
import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a user would (launcher intent -> Application -> MainActivity), under
 * Robolectric with native graphics, and reports what the screen shows after each step: the
 * semantics tree of every window (dialogs over the activity first) as text and a PNG screenshot
 * with the dialogs drawn over the activity; movies play at their length (PacedAudioTrack). Not a test: its name keeps Surefire away from it;
 * AppMain runs it.  Properties: app.out (folder), app.qualifiers (device), app.steps (steps separated by
 * '|', topmost window first: `click:TEXT` clicks the node showing TEXT (else described so), `type:FIELD=VALUE` types VALUE into the field
 * labelled FIELD, `key:DPAD_DOWN` presses a remote's key, `wait:MS` lets MS milliseconds pass), app.standin (the stand-in server's data folder,
 * default stubs/data; the app is pointed at it through torrevia.api.base.url and torrevia.geoip.url; "none" leaves the
 * setting as it is).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PacedAudioTrack::class])
class AppSession {
    @Test
    fun run() {
        val out = File(System.getProperty("app.out", "target/app-run")).absoluteFile
        System.getProperty("app.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        val steps = System.getProperty("app.steps", "").split('|').map { it.trim() }.filter { it.isNotEmpty() }
        val standIn = System.getProperty("app.standin", "stubs/data").takeIf { it != "none" }
            ?.let { StandInServer.start(0, File(it)) }
            ?.also {
                System.setProperty("torrevia.api.base.url", it.baseUrl)
                System.setProperty("torrevia.geoip.url", it.baseUrl)
                println("stand-in server at ${it.baseUrl}")
            }
        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)
            ?: error("no launcher activity in the manifest")
        println("launch intent: $launch")
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        Robolectric.buildActivity(activityClass, launch).use { controller ->
            val activity = controller.setup().get()
            ComposeProbe.idle()
            fun report(step: Int, what: String) {
                // The tree, read after the pending layout, and the screenshot show the same moment.
                ComposeProbe.layOut(activity)
                val tree = ComposeProbe.dump(activity)
                val png = Screenshots.save(Screenshots.pixelCopy(activity), File(out, "step-$step.png"))
                println("---- step $step: $what  (screenshot ${png.path})")
                print(tree)
            }
            report(0, "launched ${activity.javaClass.name}")
            steps.forEachIndexed { i, step ->
                val (verb, arg) = step.substringBefore(':') to step.substringAfter(':')
                when (verb) {
                    "click" -> ComposeProbe.click(activity, arg)
                    "type" -> ComposeProbe.type(activity, arg.substringBefore('='), arg.substringAfter('='))
                    "wait" -> ComposeProbe.waitFor(arg.toLong())
                    "key" -> ComposeProbe.press(ComposeProbe.windows(activity).first(), KeyEvent.keyCodeFromString("KEYCODE_$arg"))
                    else -> error("unknown step \"$step\": use click:, type:, key: or wait:")
                }
                report(i + 1, step)
            }
        }
        standIn?.stop()
    }
}
