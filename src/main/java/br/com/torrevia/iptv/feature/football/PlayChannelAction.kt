package br.com.torrevia.iptv.feature.football

import br.com.torrevia.iptv.data.football.FootballChannelOption

/**
 * Ação de tocar um canal do seletor. Emparelhada com a própria opção; o
 * [play] concentra o disparo da reprodução.
 */
class PlayChannelAction(
    private val onPlay: (FootballChannelOption) -> Unit,
    private val option: FootballChannelOption,
) : () -> Unit {
    /**
     * Lets the action stand wherever a () -> Unit click handler is expected; each call plays option
     * again.
     */
    override fun invoke() {
        play()
    }

    private fun play() {
        onPlay(option)
    }
}
