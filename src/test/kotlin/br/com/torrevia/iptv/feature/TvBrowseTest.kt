package br.com.torrevia.iptv.feature

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.TorreViaApp
import br.com.torrevia.iptv.mobile.target
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

// Browsing the television app by D-pad: home, the Kids and Anime routes, favorites and the adult
// PIN. One job a class, as in TvRootTest.kt.

/** Waits for a node whose text or description holds [title] (posters carry only a description). */
private fun Activity.showsTitle(title: String) = waitUntil("\"$title\" on screen") { hasTitle(title) }

private fun Activity.hasTitle(title: String) =
    (ComposeProbe.texts(this) + ComposeProbe.contentDescriptions(this)).any { title in it }

/** The merged nodes of the newest dialog's window, while it shows (the PIN keypad has its own window). */
private fun dialogNodes(): List<SemanticsNode> {
    val roots = mutableListOf<ViewRootForTest>()
    fun walk(v: View) {
        if (v is ViewRootForTest) roots += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::walk)
    return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
}

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** Clicks the keypad's keys [keys] in the dialog. */
private fun pressKeypad(vararg keys: String) = keys.forEach { key ->
    dialogNodes().first { key in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()
    ComposeProbe.idle()
}

@RunWith(RobolectricTestRunner::class)
class TvHomeTest : TvRootTest() {
    @Test
    fun homeShowsBannersFeaturedRowsAndContinueWatching() {
        val activity = launchPaidHome()
        activity.showsTitle("Estreias da semana")
        activity.shows("Assistir agora")
        activity.shows("Em destaque")
        activity.showsTitle("Cidade Submersa")
        activity.shows("Filmes recentes")
        val empty = "Os filmes e episódios que você pausar aparecerão aqui."
        activity.shows(empty)

        // A movie stopped 12 s in. The stand-in's tone plays to its end within one frame under
        // Robolectric, so the test starts the movie there through the app's PlayerManager and stops it.
        val container = (activity.application as TorreViaApp).container
        val movie = runBlocking { container.catalogRepository.findById("movie", "102") }!!
        container.playerManager.playVod(movie.target(container.sessionRepository.currentState()!!), 12_000)
        container.playerManager.stop()
        activity.waitUntil("the row in place of \"$empty\"") { empty !in ComposeProbe.texts(activity) }
        // The remote's first key finds the focus on the banner's play button, where the rows' cards
        // leave it; down from there lands on the movie's card.
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(ComposeProbe.dump(activity), ComposeProbe.focused(activity).any { "Assistir agora" in it })
        activity.focusOn("Assistir agora", KeyEvent.KEYCODE_DPAD_UP)
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(ComposeProbe.dump(activity), ComposeProbe.focused(activity).any { "Verão em Lisboa" in it })
    }
}

@RunWith(RobolectricTestRunner::class)
class TvKidsAnimeTest : TvRootTest() {
    @Test
    fun kidsAndAnimeListTheirTitles() {
        val activity = launchPaidHome()
        activity.openRoute("Kids")
        activity.shows("Kids • Filmes")
        activity.showsTitle("Pequenos Exploradores")
        activity.showsTitle("O Dragão de Papel")
        assertFalse(activity.hasTitle("Espíritos da Montanha"))
        activity.openRoute("Anime")
        activity.shows("Anime • Filmes")
        activity.showsTitle("Espíritos da Montanha")
        assertFalse(activity.hasTitle("Pequenos Exploradores"))
        // Into the grid, up to the tabs, over to the series tab.
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.focusOn("FILMES", KeyEvent.KEYCODE_DPAD_UP)
        activity.focusOn("SÉRIES", KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.shows("Anime • Séries")
        activity.showsTitle("Guardiões do Vento")
    }
}

@RunWith(RobolectricTestRunner::class)
class TvFavoritesTest : TvRootTest() {
    @Test
    fun favoritesListsATitleFavoritedInItsDetails() {
        val activity = launchPaidHome()
        activity.openRoute("Filmes")
        activity.shows("Lançamentos")
        // Right into the categories, right onto the first poster, and open its details.
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.focusOn("O Farol do Fim do Mundo", KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.shows("☆ FAVORITO")
        activity.focusOn("FAVORITO", KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.shows("★ FAVORITO")
        // Back closes the details; the Favoritos route lists the title.
        activity.press(KeyEvent.KEYCODE_BACK)
        activity.openRoute("Favoritos")
        activity.showsTitle("O Farol do Fim do Mundo")
        // Left from the first column's poster leaves the grid for the menu.
        activity.focusOn("O Farol do Fim do Mundo", KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(ComposeProbe.dump(activity), ComposeProbe.focused(activity).none { "O Farol do Fim do Mundo" in it })
    }
}

@RunWith(RobolectricTestRunner::class)
class TvAdultPinTest : TvRootTest() {
    @Test
    fun anAdultCategoryAsksForThePin() {
        val activity = launchPaidHome()
        activity.openRoute("Filmes")
        activity.shows("Adultos +18")
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.focusOn("Adultos +18", KeyEvent.KEYCODE_DPAD_DOWN)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        val prompt = dialogNodes().flatMap { it.texts() }
        assertTrue(prompt.toString(), "Digite o PIN de 4 dígitos" in prompt)
        assertFalse(activity.hasTitle("Noites Quentes XXX"))
        // The default PIN opens the category.
        pressKeypad("0", "0", "0", "0", "OK")
        activity.showsTitle("Noites Quentes XXX")
    }
}
