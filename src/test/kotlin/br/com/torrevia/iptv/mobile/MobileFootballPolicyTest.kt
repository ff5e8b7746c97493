package br.com.torrevia.iptv.mobile

import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.performance.IsoTimestamp
import org.junit.Assert.assertEquals
import org.junit.Test

/** When the phone's Futebol tab offers a match's channels, at fixed times rather than the clock. */
class MobileFootballPolicyTest {
    private val match = FootballMatchDto(id = "9002", startAtUtc = "2026-12-18T20:00:00Z")
    private val kickoff = IsoTimestamp.parse(match.startAtUtc)
    private val minute = 60_000L

    @Test
    fun channelsFrom15MinutesBeforeKickoffUntil6HoursAfterUnlessFinished() {
        val at = listOf(-16, -15, 0, 359, 360).map { MobileFootballPolicy.available(match, kickoff + it * minute) }
        assertEquals(listOf(false, true, true, true, false), at)
        assertEquals(false, MobileFootballPolicy.available(match.copy(statusCode = "FT"), kickoff))
        // Without a start instant, the São Paulo date and time stand in for it.
        val local = FootballMatchDto(date = "2026-12-18", time = "17:00")
        assertEquals(kickoff, MobileFootballPolicy.kickoff(local))
    }
}
