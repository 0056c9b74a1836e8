/*
 * Tests the Quran reader on the four-page bundled sample. It covers page turning, the saved
 * position and daily wird count, colouring of the divine name, and the jump dialog. It also covers
 * tafsir, sharing, the quick bookmark, font size and day/night pages, full screen, and the mushaf
 * modes, including hifz hiding. Expected texts come from the bundled assets through verse and
 * brief, so the tests follow whatever the sample holds. Most checks wait on AppPrefs values the
 * reader saves as it moves, using the shared AppRule helpers.
 */
package com.norvefen.hady.quran

import android.content.Intent
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.BookmarkStore
import com.norvefen.hady.data.MushafMode
import com.norvefen.hady.data.MushafPageStyle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Ayah text of the bundled sample. */
private fun AppRule.verse(s: Int, a: Int): String {
    // The asset is an array of surahs, each with an id and a verses array of id and text. first()
    // throws if the surah or ayah is absent.
    val surahs = JSONArray(activity.assets.open("quran/quran.json").reader().readText())
    val verses = (0 until surahs.length()).map { surahs.getJSONObject(it) }.first { it.getInt("id") == s }
        .getJSONArray("verses")
    return (0 until verses.length()).map { verses.getJSONObject(it) }.first { it.getInt("id") == a }.getString("text")
}

/** Brief tafsir of the bundled sample. */
private fun AppRule.brief(s: Int, a: Int): String {
    // The tafsir asset is an object whose items carry s, a and t. The first item matching surah
    // and ayah supplies the text.
    val items = JSONObject(activity.assets.open("tafsir/brief.json").reader().readText()).getJSONArray("items")
    return (0 until items.length()).map { items.getJSONObject(it) }
        .first { it.getInt("s") == s && it.getInt("a") == a }.getString("t")
}

/**
 * Opens the surah whose index entry contains the transliteration and waits until the reader is on
 * page.
 */
private fun AppRule.openReader(transliteration: String, page: Int) {
    openQuranTab()
    click(transliteration, substring = true)
    assertReaderAt(page)
}

/** Swipes the shown page (found by its footer "n / count") to the next or previous one. */
private fun AppRule.turnPage(from: Int, next: Boolean) {
    // The direction depends on layout direction. In RTL, next swipes right. In LTR, next swipes
    // left and previous swipes right.
    val rtl = activity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    // The footer reads "n / 4" for the four-page sample and is matched as a substring.
    onNodeWithText("$from / 4", substring = true).performTouchInput { if (next == rtl) swipeRight() else swipeLeft() }
    // Waits until the saved page moves by one, e.g. from 2 with next = true it waits for 3.
    waitUntil(5_000) { AppPrefs(activity).lastPage == if (next) from + 1 else from - 1 }
}

/**
 * True when one or more nodes carry the resource's content description.
 */
private fun AppRule.hasIcon(description: Int) =
    onAllNodes(hasContentDescription(str(description))).fetchSemanticsNodes().isNotEmpty()

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ReaderTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pagesTurnAndSavePositionWirdAndTitle() = with(rule) {
        openReader("Al-Baqarah", 2)
        val prefs = AppPrefs(activity)
        // The one-time integrity notice closed by assertReaderAt is recorded as seen.
        assertTrue(prefs.seenMushafIntegrity113)
        waitText("البقرة")
        // Page 2 begins at 2:1.
        assertEquals(2 to 1, prefs.lastSurahId to prefs.lastAyahId)

        turnPage(2, next = true)
        // Page 3 begins at 2:6 and still shows the surah's name.
        assertEquals(2 to 6, prefs.lastSurahId to prefs.lastAyahId)
        onNodeWithText("البقرة").assertExists()
        turnPage(3, next = false)
        turnPage(2, next = false)
        waitText("الفاتحة")
        // Back on page 1, the position returns to 1:1.
        assertEquals(1 to 1, prefs.lastSurahId to prefs.lastAyahId)
        // Pages 2, 3 and 1 were read today.
        assertEquals(3, prefs.wirdPagesDone())
    }

    @Test
    fun divineNameIsColouredAlsoWithTheLamPrefixAndNoAlif() = with(rule) {
        openReader("Al-Fatihah", 1)
        // Finds the page's text node by the first 8 characters of 1:2 and reads its
        // AnnotatedString.
        val text = onAllNodes(hasText(verse(1, 2).take(8), substring = true)).onFirst()
            .fetchSemanticsNode().config[SemanticsProperties.Text].first()
        // Takes the colour of the last span style covering the first index of the word in the page
        // text.
        fun colour(word: String) = text.spanStyles.last { text.text.indexOf(word) in it.start until it.end }.item.color
        // «ٱللَّهِ» in 1:1, then «لِلَّهِ» and «رَبِّ» in 1:2.
        val allah = colour(verse(1, 1).split(' ')[1])
        // The second and third words of 1:2.
        val (lillah, rabb) = verse(1, 2).split(' ').drop(1)
        assertEquals(allah, colour(lillah))
        assertNotEquals(allah, colour(rabb))
    }

    @Test
    fun jumpsToSurahPageAndJuz() = with(rule) {
        openReader("Al-Fatihah", 1)
        val prefs = AppPrefs(activity)
        clickIcon(str(R.string.jump_action))
        click("Al-Baqarah", substring = true)
        // Jumping by surah lands on Al-Baqarah's page, 2.
        waitUntil(5_000) { prefs.lastPage == 2 }

        clickIcon(str(R.string.jump_action))
        click(str(R.string.index_tab_pages))
        // Replaces the field's contents, so the value is exactly 4.
        onNode(hasSetTextAction()).performTextReplacement("4")
        click(str(R.string.jump_go))
        waitUntil(5_000) { prefs.lastPage == 4 }

        clickIcon(str(R.string.jump_action))
        click(str(R.string.index_tab_juz))
        // "1" is looked up only inside the dialog, so numbers on the page behind it do not match.
        onNode(hasText("1") and hasAnyAncestor(isDialog())).performClick()
        waitUntil(5_000) { prefs.lastPage == 1 }
    }

    @Test
    fun tafsirOfCurrentAyahOrMissingText() = with(rule) {
        // Opened from a search hit at 1:3, which stays the current ayah.
        openQuranTab()
        click(str(R.string.index_tab_search))
        onNode(hasSetTextAction()).performTextInput("الرحمن")
        click(str(R.string.search_ayah_result, "الفاتحة", 3, 1))
        assertReaderAt(1)
        clickIcon(str(R.string.tafsir_action))
        // The brief tafsir of 1:3 is shown, then the dialog is closed with the cancel label.
        waitText(brief(1, 3))
        click(str(R.string.hifz_cancel))

        turnPage(1, next = true)
        clickIcon(str(R.string.tafsir_action))
        // On page 2 the tafsir dialog shows the missing-text message instead.
        waitText(str(R.string.tafsir_missing))
    }

    @Test
    fun shareAndQuickBookmarkUseTheCurrentAyah() = with(rule) {
        openReader("Al-Baqarah", 2)
        clickIcon(str(R.string.share_ayah))
        val app = shadowOf(activity.application)
        // Robolectric records started activities instead of launching them, so the test polls for
        // the chooser and then takes it.
        waitUntil(5_000) { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The wrapped send intent's text is built from the share template with the surah name,
        // ayah 1 and the text of 2:1.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(str(R.string.share_ayah_body, "البقرة", 1, verse(2, 1)), send.getStringExtra(Intent.EXTRA_TEXT))

        clickIcon(str(R.string.bookmark_quick))
        waitText(str(R.string.bookmark_added_quick))
        // Only 2:1 is in the store, since each test starts with fresh app data.
        assertEquals(listOf(2 to 1), BookmarkStore(activity).all().map { it.surahId to it.ayahId })
    }

    @Test
    fun fontDayNightAndFullScreenPersist() = with(rule) {
        openReader("Al-Fatihah", 1)
        val prefs = AppPrefs(activity)
        val font = prefs.quranFontSp
        onNodeWithText("+").performScrollTo().performClick()
        // One press of "+" raises the stored size by 2 sp.
        waitUntil(5_000) { prefs.quranFontSp == font + 2 }
        clickIcon(str(R.string.mushaf_page_night))
        waitUntil(5_000) { prefs.mushafPageStyle == MushafPageStyle.NIGHT }

        clickIcon(str(R.string.fullscreen_enter))
        waitText(str(R.string.fullscreen_tap_top))
        // Full screen hides the top bar, share icon included. Tapping the top hint brings it back.
        assertTrue(!hasIcon(R.string.share_ayah))
        click(str(R.string.fullscreen_tap_top))
        assertTrue(hasIcon(R.string.share_ayah))

        // Reopened, the reader shows the saved size and the night page (its toggle offers day).
        readerBack()
        click("Al-Fatihah", substring = true)
        assertReaderAt(1)
        // The reopened reader shows the size stored earlier.
        waitText((font + 2).toString())
        // The toggle offering day means the night page is active.
        assertTrue(hasIcon(R.string.mushaf_page_day))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun modesSaveAndHifzHidesAyahsUntilTapped() = with(rule) {
        openReader("Al-Fatihah", 1)
        val prefs = AppPrefs(activity)
        // Each mode is saved before the next one is clicked, ending in hifz.
        listOf(R.string.mode_tilawa to MushafMode.TILAWA, R.string.mode_tajweed to MushafMode.TAJWEED,
            R.string.mode_hifz to MushafMode.HIFZ).forEach { (label, mode) ->
            click(str(label))
            waitUntil(5_000) { prefs.mushafMode == mode }
        }
        val hidden = str(R.string.hifz_tap_to_reveal)
        val first = verse(1, 1)
        // In hifz mode the reveal hint replaces the ayahs, so the text of 1:1 is nowhere on
        // screen.
        waitText(hidden, substring = true)
        assertTrue(onAllNodes(hasText(first, substring = true)).fetchSemanticsNodes().isEmpty())
        // The page is one right-aligned Arabic text; its first line starts with ayah 1.
        onNode(hasText(hidden, substring = true)).performTouchInput { click(topRight + Offset(-8f, 8f)) }
        waitText(first, substring = true)

        click(str(R.string.mode_reading))
        waitUntil(5_000) { prefs.mushafMode == MushafMode.READING }
        // Reading mode shows the whole page again, through 1:7.
        waitText(verse(1, 7), substring = true)
    }
}
