package br.com.torrevia.iptv.feature

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.TorreViaApp
import br.com.torrevia.iptv.feature.account.pixCurrency
import br.com.torrevia.iptv.mobile.target
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SEARCH route: a title typed in the field is found, and its details open. */
@RunWith(RobolectricTestRunner::class)
class TvSearchTest : TvRootTest() {
    @Test
    fun searchesATitleAndOpensIt() {
        val activity = launchPaidHome()
        activity.openRoute("Buscar")
        // The query comes as the keyboard sends it; the remote's keys leave a text field only
        // when they come from a D-pad device, which Robolectric has not, so the focus stays in
        // the menu meanwhile.
        ComposeProbe.type(activity, "Buscar filmes", "nada disso")
        activity.shows("Nenhum resultado para \"nada disso\".")
        ComposeProbe.type(activity, "nada disso", "farol")
        activity.shows("RESULTADOS")
        activity.reach("O Farol do Fim do Mundo", KEYCODE_DPAD_RIGHT)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.shows("Direção: Helena Prado")
    }
}

/** The HISTORY route: a movie played for a while through the app is listed, and the list clears. */
@RunWith(RobolectricTestRunner::class)
class TvHistoryTest : TvRootTest() {
    @Test
    fun listsWhatWasWatchedAndClearsIt() {
        val activity = launchPaidHome()
        // Under Robolectric the stand-in's tone plays through at once (or, on a loaded machine,
        // slowly), so the movie is watched through the app's PlayerManager, whose stop saves it.
        val container = (activity.application as TorreViaApp).container
        val movie = runBlocking { container.catalogRepository.findById("movie", "101") }!!
        container.playerManager.playVod(movie.target(container.sessionRepository.currentState()!!), 12_000)
        container.playerManager.stop()
        activity.openRoute("Histórico")
        activity.shows("O Farol do Fim do Mundo")
        activity.reach("O Farol do Fim do Mundo", KEYCODE_DPAD_RIGHT)
        activity.reach("LIMPAR HISTÓRICO", KEYCODE_DPAD_UP)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.shows("Nenhum conteúdo assistido ainda.")
        assertFalse("O Farol do Fim do Mundo" in ComposeProbe.texts(activity))
    }
}

/**
 * The ACCOUNT screen, where the access gate lands carla (unpaid, two accesses, billed per
 * device): a plan per access, the Pix of the review that stays pending, the portals' QR codes.
 */
@RunWith(RobolectricTestRunner::class)
class TvAccountTest : TvRootTest() {
    @Test
    fun plansPerAccessGiveAPendingPixAndThePortalsShowQrCodes() {
        val activity = launch()
        activity.signIn("carla", "carla123")
        activity.shows("MINHA CONTA")
        activity.reach("PLANOS", KEYCODE_DPAD_RIGHT)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.shows("Acesso 1004")
        activity.remote(KEYCODE_DPAD_DOWN)
        activity.reach("Mensal", KEYCODE_DPAD_LEFT)
        activity.remote(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN)
        activity.reach("Anual", KEYCODE_DPAD_RIGHT)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.reach("REVISAR PEDIDO", KEYCODE_DPAD_DOWN)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.shows("Acesso 1003: Mensal • R$ 29,90")
        activity.shows("Acesso 1004: Anual • R$ 299,90")
        activity.reach("GERAR PIX", KEYCODE_DPAD_DOWN)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.shows(pixCurrency(329.8))
        assertTrue("QR Code do pagamento Pix" in ComposeProbe.contentDescriptions(activity))
        // The first poll, 5 s on, shows the server's label: the charge is still waiting.
        assertTrue(ComposeProbe.dump(activity), (0 until 160).any { "● Aguardando pagamento" in ComposeProbe.texts(activity).also { ComposeProbe.waitFor(50) } })

        activity.reach("RESUMO", KEYCODE_DPAD_UP)
        activity.reach("PRIVACIDADE", KEYCODE_DPAD_RIGHT)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.reach("MINHA CONTA NO CELULAR", KEYCODE_DPAD_DOWN)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.shows("/portal/index?")
        assertTrue("MINHA CONTA NO CELULAR" in ComposeProbe.contentDescriptions(activity))
        activity.reach("RESUMO", KEYCODE_DPAD_UP)
        activity.reach("INDICAÇÕES", KEYCODE_DPAD_RIGHT)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.reach("RESGATE PIX NO CELULAR", KEYCODE_DPAD_DOWN)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.shows("/portal/withdraw?")
        assertTrue("RESGATE PIX NO CELULAR" in ComposeProbe.contentDescriptions(activity))
    }
}

/**
 * The FOOTBALL route: today's games that a channel shows, sorted; a game's summary and line-ups;
 * its channel plays in the mini player, which opens full screen.
 */
@RunWith(RobolectricTestRunner::class)
class TvFootballTest : TvRootTest() {
    @Test
    fun todaysGamesSortedThenSummaryLineupsAndTheChannelPlays() {
        val activity = launchPaidHome()
        activity.openRoute("Futebol")
        activity.shows("Atlético Litoral x União do Vale")
        // The game under way, then the one 90 minutes ahead; the one no channel shows is left out.
        val texts = ComposeProbe.texts(activity)
        assertTrue(texts.indexOf("Aurora FC x Serra EC") in 0 until texts.indexOf("Atlético Litoral x União do Vale"))
        assertFalse("Estrela do Norte x Sport Rio Claro" in texts)

        // From the menu the focus enters the list at its last game.
        activity.remote(KEYCODE_DPAD_RIGHT)
        activity.reach("Aurora FC x Serra EC", KEYCODE_DPAD_UP)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.shows("Assistência: Aurora 7")
        assertTrue("CARTÃO AMARELO" in ComposeProbe.texts(activity))
        // Each new view leaves the focus on the menu's first row; right enters the view again.
        activity.reach("ESCALAÇÕES", KEYCODE_DPAD_RIGHT)
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.shows("Serra 11")
        assertTrue("Goleiro" in ComposeProbe.texts(activity))
        activity.remote(KEYCODE_DPAD_RIGHT)
        activity.reach("VOLTAR", KEYCODE_DPAD_UP)
        activity.remote(KEYCODE_DPAD_CENTER)

        activity.reach("Arena Esportes", KEYCODE_DPAD_RIGHT)
        activity.remote(KEYCODE_DPAD_CENTER)
        val playing = (activity.application as TorreViaApp).container.playerManager.current.value
        assertTrue("$playing", playing?.url.orEmpty().endsWith("/live/dora_tv/tv-dora/3.ts"))
        // The mini player takes the focus; it opens the channel full screen.
        activity.remote(KEYCODE_DPAD_CENTER)
        activity.shows("AO VIVO")
    }
}

