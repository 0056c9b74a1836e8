/*
 * Holds the helpers every Quran test uses on an AppRule: string lookup, waiting for text, clicking
 * with scrolling, opening the Quran tab, checking the reader's page and returning to the index. It
 * then uses them to test the index's surah, juz and page tabs and its search. Each helper waits up
 * to five seconds for text or a saved value instead of sleeping, since the reader loads and saves
 * asynchronously. The bundled sample has four pages, so the page tab is expected to list 1 to 4.
 */
package com.norvefen.hady.quran

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Any compose rule whose activity is a ComponentActivity, so the helpers accept the MainActivity
 * rules of every test class.
 */
internal typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

internal fun AppRule.str(id: Int, vararg args: Any): String = activity.getString(id, *args)

/**
 * Polls for up to 5,000 ms until one or more nodes carry the text, matched exactly or as a
 * substring. It fails with a timeout otherwise.
 */
internal fun AppRule.waitText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Clicks a text, first scrolling it into view when it sits in a scrolling row or list. */
internal fun AppRule.click(text: String, substring: Boolean = false) {
    waitText(text, substring)
    val node = onNodeWithText(text, substring)
    // performScrollTo throws when the node has no scrollable ancestor. runCatching drops that
    // error so one helper serves both fixed and scrolling content.
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** An icon button of the reader's scrolling top bar, found by its content description. */
internal fun AppRule.clickIcon(description: String): SemanticsNodeInteraction =
    onNode(hasContentDescription(description) and hasClickAction()).performScrollTo().performClick()

/** From the app's start (Home) to the Quran tab's index. */
internal fun AppRule.openQuranTab() {
    // hasClickAction picks the navigation item and not some other text with the same label.
    onNode(hasText(str(R.string.nav_quran)) and hasClickAction()).performClick()
    waitText(str(R.string.index_tab_surahs))
}

/** The reader shows [page] in its header and saved it as the last page (the one-time notice is closed). */
internal fun AppRule.assertReaderAt(page: Int) {
    waitText(str(R.string.index_page_title, page))
    val ok = str(R.string.mushaf_integrity_ok)
    // The integrity notice appears only once. It is closed when present so later lookups reach the
    // page.
    if (onAllNodes(hasText(ok)).fetchSemanticsNodes().isNotEmpty()) click(ok)
    // The page is saved after it is shown, so AppPrefs is polled until lastPage matches.
    waitUntil(5_000) { AppPrefs(activity).lastPage == page }
}

internal fun AppRule.readerBack() {
    // After the back icon, the index's surah tab label must appear again.
    clickIcon(str(R.string.reader_back_index))
    waitText(str(R.string.index_tab_surahs))
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class IndexTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachTabListsTheSampleAndOpensItsPage() = with(rule) {
        openQuranTab()
        waitText("Al-Fatihah", substring = true)
        click("Al-Baqarah", substring = true)
        assertReaderAt(2)
        readerBack()

        click(str(R.string.index_tab_juz))
        click(str(R.string.index_juz_title, 1))
        assertReaderAt(1)
        readerBack()

        click(str(R.string.index_tab_pages))
        (1..4).forEach { waitText(str(R.string.index_page_title, it)) }
        click(str(R.string.index_page_title, 3))
        assertReaderAt(3)
        // A page opens on its first ayah, 2:6.
        val prefs = AppPrefs(activity)
        // Page 3's first ayah is 2:6, and it becomes the stored position.
        assertEquals(2 to 6, prefs.lastSurahId to prefs.lastAyahId)
    }

    @Test
    fun searchFindsUthmaniTextFromPlainLettersAndOpensTheHit() = with(rule) {
        openQuranTab()
        click(str(R.string.index_tab_search))
        val fatihah1 = str(R.string.search_ayah_result, "الفاتحة", 1, 1)
        val fatihah3 = str(R.string.search_ayah_result, "الفاتحة", 3, 1)

        // A single letter shows the search hint and no result rows.
        onNode(hasSetTextAction()).performTextInput("ر")
        waitText(str(R.string.search_ayah_hint))
        assertEquals(0, onAllNodes(hasText(fatihah1)).fetchSemanticsNodes().size)

        // Plain letters without diacritics must still match the Uthmani text of 1:1 and 1:3.
        onNode(hasSetTextAction()).performTextReplacement("الرحمن")
        waitText(fatihah1)
        waitText(fatihah3)
        click(fatihah3)
        assertReaderAt(1)
        // The hit's ayah stays the current one.
        assertEquals(3, AppPrefs(activity).lastAyahId)
    }
}
