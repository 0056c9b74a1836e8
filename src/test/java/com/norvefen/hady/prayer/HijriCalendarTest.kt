/*
 * Drives the app from MainActivity's launch through Home's occasion cards and into the Hijri
 * calendar screen. It checks that what the screen shows matches what HijriCalendar and
 * IslamicOccasions compute for the same date. The first test reads today's Hijri date once and
 * builds every expected string from it through the string resources, so it holds on any run date.
 * The second test calls IslamicOccasions directly on fixed dates to check an occasion on its own
 * day and the wrap into the next Hijri year. Both tests share the activity rule and the s, title
 * and assertOccasionsListed helpers.
 */
package com.norvefen.hady.prayer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.hijri.HijriCalendar
import com.norvefen.hady.hijri.HijriDate
import com.norvefen.hady.hijri.IslamicOccasions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Hijri calendar and Home's occasion cards, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HijriCalendarTest {
    /**
     * Launches MainActivity before each test, so every test starts on Home.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves a string resource with its format arguments against the running activity, so
     * expected texts use the same resources and formatting as the UI.
     */
    private fun s(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)
    /**
     * Builds the calendar header text: the month's name from HijriCalendar, then the year, then a
     * fixed suffix.
     */
    private fun title(year: Int, month: Int) = "${HijriCalendar.monthName(month)} $year هـ"
    /**
     * When IslamicOccasions has no occasion in the month, the empty-month message must be shown.
     * Otherwise each occasion must appear as "day monthName — name". The filter matches on month
     * only, so the same occasions are expected for that month in any year.
     */
    private fun assertOccasionsListed(month: Int) {
        val occasions = IslamicOccasions.all.filter { it.month == month }
        if (occasions.isEmpty()) rule.onNodeWithText(s(R.string.hijri_month_empty)).assertExists()
        occasions.forEach {
            rule.onNodeWithText("${it.day} ${HijriCalendar.monthName(month)} — ${it.name}").assertExists()
        }
    }

    @Test
    fun homeCards_thenCalendarMonths() {
        val today = HijriCalendar.today()
        // Home: today's banner exactly on an occasion day, the next occasion and the countdowns.
        val banner = IslamicOccasions.todayOccasions(today).map { s(R.string.occasion_today_banner, it.name) }
        banner.forEach { rule.onNodeWithText(it).assertExists() }
        // single() fails the test unless exactly one upcoming occasion comes back for limit 1.
        val next = IslamicOccasions.upcoming(today, limit = 1).single()
        // Picks the wording the card uses: 0 days gives the today label, 1 gives tomorrow, and any
        // other count, e.g. 5, gives hijri_in_days formatted with 5.
        val whenText = when (next.daysUntil) {
            0 -> s(R.string.hijri_today_label)
            1 -> s(R.string.hijri_tomorrow)
            else -> s(R.string.hijri_in_days, next.daysUntil)
        }
        rule.onNodeWithText(s(R.string.hijri_next_occasion, next.occasion.name, whenText)).assertExists()
        val countdowns = IslamicOccasions.countdownTargets(today)
        assertTrue(countdowns.isNotEmpty())
        // onAllNodesWithText tolerates several matching nodes, where onNodeWithText would throw,
        // and the check only requires at least one.
        countdowns.forEach {
            assertTrue(rule.onAllNodesWithText(s(R.string.countdown_item, it.occasion.name, it.daysUntil))
                .fetchSemanticsNodes().isNotEmpty())
        }

        // The calendar entry lies further down Home, so it is scrolled into view before the click.
        rule.onNodeWithText(s(R.string.hijri_title)).performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText(title(today.year, today.month)).assertExists()
        // The cell for today's day number must also be the selected cell. Text alone could match
        // other numbers on the screen.
        rule.onNode(hasText(today.day.toString()) and isSelected()).assertExists()
        assertOccasionsListed(today.month)

        // The next month wraps at the year's end, e.g. month 12 of 1446 becomes month 1 of 1447.
        val (ny, nm) = if (today.month == 12) today.year + 1 to 1 else today.year to today.month + 1
        rule.onNodeWithTag("hijri_next").performClick()
        rule.onNodeWithText(title(ny, nm)).assertExists()
        // The last day number of the new month must be present, e.g. 30 when daysInMonth returns
        // 30, so the grid follows that month's length.
        rule.onNodeWithText(HijriCalendar.daysInMonth(ny, nm).toString()).assertExists()
        assertOccasionsListed(nm)

        // Two presses from the next month land one month before today's month.
        rule.onNodeWithTag("hijri_prev").performClick()
        rule.onNodeWithTag("hijri_prev").performClick()
        // The wrap runs the other way here, e.g. month 1 of 1446 becomes month 12 of 1445.
        val (py, pm) = if (today.month == 1) today.year - 1 to 12 else today.year to today.month - 1
        rule.onNodeWithText(title(py, pm)).assertExists()
        assertOccasionsListed(pm)
    }

    @Test
    fun occasions_onTheirDay_andRollingToNextYear() {
        // 1 Shawwal: Eid al-Fitr is today's occasion; Eid al-Adha is 69 or 70 days on.
        val eid = HijriDate(day = 1, month = 10, year = 1446)
        // On day 1 of month 10 exactly one occasion matches, by id.
        assertEquals(listOf("eid_al_fitr"), IslamicOccasions.todayOccasions(eid).map { it.id })
        val up = IslamicOccasions.upcoming(eid, limit = 3)
        // An occasion falling today leads the upcoming list with daysUntil 0.
        assertEquals(listOf("eid_al_fitr" to 0), up.take(1).map { it.occasion.id to it.daysUntil })
        // The next two entries are compared by id in calendar order, so their day counts are not
        // checked.
        assertEquals(listOf("tarwiyah", "arafah"), up.drop(1).map { it.occasion.id })
        val adha = IslamicOccasions.countdownTargets(eid).first { it.occasion.id == "eid_al_adha" }
        // The range allows for the lengths of the months in between.
        assertTrue(adha.daysUntil in 68..70)
        // After Eid al-Adha the next occasion is next year's 1 Muharram; Eid al-Fitr is ~9 months on.
        val late = HijriDate(day = 20, month = 12, year = 1446)
        // The last month-12 occasion is already behind this date, so the search has to cross into
        // year 1447.
        val first = IslamicOccasions.upcoming(late, limit = 1).single()
        assertEquals("hijri_new_year", first.occasion.id)
        // The expected count is the millisecond gap divided by 86,400,000 and truncated. For
        // example, if month 12 has 29 days, the gap from day 20 to 1 Muharram is 10 days.
        assertEquals(
            ((HijriCalendar.millisAt(1447, 1, 1) - HijriCalendar.millisAt(1446, 12, 20)) / 86_400_000.0).toInt(),
            first.daysUntil
        )
        // Every countdown target lies at least one day ahead and within 354 days, about one lunar
        // year.
        assertTrue(IslamicOccasions.countdownTargets(late).all { it.daysUntil in 1..354 })
    }
}
