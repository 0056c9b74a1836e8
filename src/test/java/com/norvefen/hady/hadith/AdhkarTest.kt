/*
 * Starts the app under Robolectric on a 411×891 dp screen and checks adhkar: which collection
 * opens by local hour, switching collections, counting a dhikr down and resetting it. It also
 * checks Home's daily dhikr and hadith cards. The hour is set by swapping the default time zone,
 * which restoreZone puts back after each test. The daily cards are checked against the
 * repositories' lists, indexed by day of year modulo list size.
 */
package com.norvefen.hady.hadith

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.adhkar.AdhkarRepository
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Adhkar and the daily cards of Home, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdhkarTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Captured when the test instance is built, before setLocalHour changes it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun s(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    /**
     * Substring match, polled for up to 10 s.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A zone in which the local hour is now [hour]. */
    private fun setLocalHour(hour: Int) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Picks the whole-hour offset from -11 to +12 that moves UTC to the wanted hour. With UTC
        // at 15 and hour 20, floorMod(20 - 15 + 11, 24) - 11 = 5, giving "GMT+05:00". With UTC at
        // 22 and hour 8, floorMod(-3, 24) - 11 = 10, giving "GMT+10:00".
        val offset = Math.floorMod(hour - utc + 11, 24) - 11
        // %+03d writes the sign and at least two digits, so 5 becomes +05 and -3 becomes -03.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", offset)))
    }

    private fun openAdhkar() {
        rule.onNodeWithText(s(R.string.adhkar_title)).performScrollTo().performClick()
        waitFor(s(R.string.adhkar_reset))
    }

    @Test
    fun collectionByHour_switch_countDown_reset() {
        setLocalHour(20)
        openAdhkar()
        rule.onNodeWithText("أمسينا وأمسى الملك لله", substring = true).assertExists()
        rule.onNodeWithContentDescription(s(R.string.hifz_back)).performClick()
        setLocalHour(8)
        openAdhkar()
        rule.onNodeWithText("أصبحنا وأصبح الملك لله", substring = true).assertExists()

        rule.onNodeWithText("أذكار المساء").performClick()
        waitFor("أعوذ بكلمات الله التامات")
        rule.onNodeWithText("أذكار الصباح").performClick()
        waitFor("أصبحنا وأصبح الملك لله")

        // The third morning dhikr is said 3 times: it counts down to 0 and stops there.
        rule.onNodeWithText("3").assertExists()
        // Four clicks on the third −1 button against a count of 3 show that the count stops at 0
        // instead of going below it.
        repeat(4) { rule.onAllNodesWithText("−1")[2].performClick() }
        rule.onNodeWithText("0").assertExists()
        rule.onNodeWithText("3").assertDoesNotExist()
        rule.onNodeWithText(s(R.string.adhkar_reset)).performScrollTo().performClick()
        // Reset brings the count back to 3.
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("0").assertDoesNotExist()
    }

    @Test
    fun homeShowsDhikrAndHadithOfTheDay_andOpensThem() {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val hadiths = runBlocking { HadithRepository(rule.activity).getBook("nawawi")!!.hadiths }
        // The expected hadith is nawawi's list indexed by day of year modulo its size; with 40
        // items, day 100 gives index 20.
        val hadith = hadiths[day % hadiths.size]
        val dhikr = runBlocking {
            val repo = AdhkarRepository(rule.activity)
            // The dhikr comes from the collection suggested now, indexed the same way.
            repo.collection(repo.suggestedCollectionId())!!.items.let { it[day % it.size] }
        }
        waitFor(s(R.string.hadith_of_day))
        rule.onNodeWithText(s(R.string.hadith_item_title, "الأربعون النووية", hadith.number)).assertExists()
        rule.onNodeWithText(hadith.text).assertExists()
        rule.onNodeWithText(dhikr.text).assertExists()

        rule.onNodeWithText(s(R.string.dhikr_of_day)).performScrollTo().performClick()
        waitFor(s(R.string.adhkar_reset))
        rule.onNodeWithContentDescription(s(R.string.hifz_back)).performClick()
        rule.onNodeWithText(s(R.string.hadith_of_day)).performScrollTo().performClick()
        waitFor(s(R.string.hadith_section_builtin))
    }
}
