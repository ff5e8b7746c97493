package br.com.torrevia.iptv

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Reads a composed screen without androidx.compose.ui:ui-test (which the registry here does not
 * serve): every Compose root in the window implements ViewRootForTest, whose SemanticsOwner holds
 * the same tree that ui-test's onNodeWithText walks.
 */
object ComposeProbe {
    /** The root views of the activity's window and of the windows opened over it (dialogs, popups), topmost first. */
    fun windows(activity: Activity): List<View> = WindowInspector.getGlobalWindowViews()
        .let { all -> all.drop(all.indexOf(activity.window.decorView).coerceAtLeast(0)) }.filter { it.isShown }.reversed()

    /** The Compose roots of every window of [activity], topmost first. */
    fun roots(activity: Activity): List<ViewRootForTest> = windows(activity).flatMap { roots(it) }

    /** The Compose roots under [view], e.g. a dialog's decor view. */
    fun roots(view: View): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    fun nodes(activity: Activity, merged: Boolean = false): List<SemanticsNode> =
        roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    fun texts(activity: Activity): List<String> = windows(activity).flatMap { texts(it) }

    fun texts(view: View): List<String> = roots(view).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun contentDescriptions(activity: Activity): List<String> =
        nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    fun nodeWithDescription(activity: Activity, description: String): SemanticsNode =
        nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(description) }

    /** Clicks the (merged) node whose text contains [text], else the one whose description does (an icon), like performClick(). */
    fun click(activity: Activity, text: String) {
        val clickable = nodes(activity, merged = true).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val node = clickable.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } }
            ?: clickable.first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { text in it } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Types [value] into the editable node whose text, label or description contains [field],
     * like performTextReplacement().
     */
    fun type(activity: Activity, field: String, value: String) {
        val node = nodes(activity, merged = true).first { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { field in it.text } ||
                    n.config.getOrNull(SemanticsProperties.EditableText)?.text?.contains(field) == true ||
                    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { field in it })
        }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Presses and releases the remote's key [keyCode] (KeyEvent.KEYCODE_DPAD_…) in the activity's window, as a TV remote sends it. */
    fun press(activity: Activity, keyCode: Int) = press(activity.window.decorView, keyCode)

    /** The same in [window], a window's root view (e.g. the topmost of [windows]). */
    fun press(window: View, keyCode: Int) {
        // Robolectric gives the window no focus, so no view takes the initial focus a TV gives it.
        if (window.findFocus() == null) roots(window).firstOrNull()?.view?.requestFocus()
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    /** The texts and descriptions of the focused nodes, with their merged children. */
    fun focused(activity: Activity): List<String> =
        nodes(activity, merged = true).filter { it.config.getOrNull(SemanticsProperties.Focused) == true }.flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }

    /** Runs the pending measure and layout of every window's Compose roots, as ui-test does before it reads the tree. */
    fun layOut(activity: Activity) = roots(activity).forEach { it.measureAndLayoutForTest() }

    /** Runs posted work and a few frames, so that recomposition and layout happen. */
    fun idle() = runFor(200)

    /**
     * Lets [ms] milliseconds of real time pass in small steps, running the main looper after each,
     * so that answers from background threads (network, database) reach the screen.
     */
    fun waitFor(ms: Long) {
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            Thread.sleep(50)
            runFor(50)
        }
    }

    /**
     * Runs the main looper's tasks that fall due within the next [ms] of the clock, one at a time,
     * then moves the clock to the end of that span. Not idleFor: Robolectric moves the clock on by
     * a frame each time one is asked for, so while an endless animation (a spinner) is composed
     * idleFor always finds a frame due and never returns.
     */
    private fun runFor(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        while (true) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            if (next > SystemClock.uptimeMillis()) ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()))
            looper.runOneTask()
        }
        if (end > SystemClock.uptimeMillis()) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
    }

    /** Waits up to [ms] milliseconds of real time until [text] shows. */
    fun waitForText(activity: Activity, text: String, ms: Long = 10_000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (texts(activity).any { text in it }) return true
            roots(activity).forEach { it.view.requestLayout() }
            waitFor(50)
        }
        return false
    }

    /** An indented dump of each window's semantics tree, topmost first: what a user would see, as text. */
    fun dump(activity: Activity): String = buildString {
        fun walk(n: SemanticsNode, depth: Int) {
            val parts = mutableListOf<String>()
            n.config.getOrNull(SemanticsProperties.Text)?.let { t -> parts += "text=" + t.joinToString { "\"${it.text}\"" } }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += "desc=$it" }
            n.config.getOrNull(SemanticsProperties.Role)?.let { parts += "role=$it" }
            if (n.config.getOrNull(SemanticsActions.OnClick) != null) parts += "clickable"
            if (n.config.getOrNull(SemanticsProperties.Focused) == true) parts += "FOCUSED"
            val b = n.boundsInRoot
            append("  ".repeat(depth)).append("node#").append(n.id)
                .append(" [${b.left.toInt()},${b.top.toInt()} ${b.width.toInt()}x${b.height.toInt()}] ")
                .append(parts.joinToString(" ")).append('\n')
            n.children.forEach { walk(it, depth + 1) }
        }
        windows(activity).forEach { window ->
            append(if (window === activity.window.decorView) "window: the activity\n" else "window: over the activity (a dialog or popup)\n")
            roots(window).forEach { walk(it.semanticsOwner.rootSemanticsNode, 0) }
        }
    }
}
