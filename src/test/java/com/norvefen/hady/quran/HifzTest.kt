/*
 * Sets up a memorization (hifz) session from the reader and runs it to the end. In setup, tapping
 * an ayah, adding a from-to range, select all and clear each change the selected count shown on
 * screen. The session then steps through the chosen ayahs, hiding each until tapped and asking for
 * the stored number of repeats before moving on. The repeat count is read from AppPrefs before it
 * is decreased, so the expected progress text follows whatever value was stored.
 */
package com.norvefen.hady.quran

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class HifzTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun setUpFromTheReaderThenRunASessionAndGoBack() = with(rule) {
        // The expected texts are the first two verses of surah 1 from the repository. runBlocking
        // is needed because getSurah suspends.
        val (ayah1, ayah2) = runBlocking { QuranRepository(activity).getSurah(1)!!.verses.take(2).map { it.text } }
        openQuranTab()
        click("Al-Fatihah", substring = true)
        assertReaderAt(1)
        click(str(R.string.reader_more_modes))
        click(str(R.string.hifz_start_setup))

        waitText(str(R.string.hifz_active_surah, "الفاتحة"))
        fun count(n: Int) = waitText(str(R.string.hifz_selected_count, n))
        // One tapped ayah gives 1. The range 3 to 5 adds three more for 4. Select all gives 7, the
        // whole surah. Clear returns to 0.
        click(ayah2)
        count(1)
        onNode(hasSetTextAction() and hasText(str(R.string.hifz_from_ayah))).performTextInput("3")
        onNode(hasSetTextAction() and hasText(str(R.string.hifz_to_ayah))).performTextInput("5")
        click(str(R.string.hifz_add_range))
        count(4)
        click(str(R.string.hifz_select_all))
        count(7)
        click(str(R.string.hifz_clear_surah))
        count(0)
        // With nothing selected the session cannot start.
        onNodeWithText(str(R.string.hifz_start_session)).assertIsNotEnabled()
        click(ayah1)
        click(ayah2)
        count(2)
        // Read before the decrease, so r is one less than this. For example, 3 stored gives 2
        // repeats, and that new value must be saved.
        val repeats = AppPrefs(activity).hifzRepeats
        onNode(hasContentDescription(str(R.string.cd_decrease_repeats))).performClick()
        click(str(R.string.hifz_start_session))

        val r = repeats - 1
        // The progress arguments are ayah 1 of 2 and repeat 1 of r.
        waitText(str(R.string.hifz_progress, 1, 2, 1, r))
        assertEquals(r, AppPrefs(activity).hifzRepeats)
        click(str(R.string.hifz_tap_to_reveal))
        waitText(ayah1)
        click(str(R.string.hifz_hide_again))
        waitText(str(R.string.hifz_tap_to_reveal))
        // r - 1 presses of next-repeat reach repeat r, after which next-ayah moves on. With r = 2
        // that is one press.
        repeat(r - 1) { click(str(R.string.hifz_next_repeat)) }
        click(str(R.string.hifz_next_ayah))
        waitText(str(R.string.hifz_progress, 2, 2, 1, r))
        click(str(R.string.hifz_tap_to_reveal))
        waitText(ayah2)
        repeat(r - 1) { click(str(R.string.hifz_next_repeat)) }
        // On the last ayah the final button is finish instead of next-ayah.
        click(str(R.string.hifz_finish))
        waitText(str(R.string.hifz_session_done))

        // Back leaves the session and lands on the reader the setup was opened from.
        click(str(R.string.hifz_back))
        waitText(str(R.string.reader_more_modes))
        // The reader is back on page 1, the page the setup started from.
        waitText(str(R.string.index_page_title, 1))
    }
}
