/*
 * Delegates to schedule for the given month with allowFutureMonth set to true.
 */
package br.com.torrevia.iptv.data.football

suspend fun FootballRepository.currentSchedule(currentMonth: String): Result<FootballCalendarUi> =
    schedule(currentMonth, allowFutureMonth = true)
