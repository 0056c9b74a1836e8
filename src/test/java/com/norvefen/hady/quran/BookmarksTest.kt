/*
 * Tests the bookmark flow in the Quran reader. A long press on page text and the quick-bookmark
 * icon each add an entry to BookmarkStore. The bookmarks list opens an entry in the reader, and
 * its remove buttons empty the store. After each UI action the test reads the store directly, so
 * it checks both what is saved and what is shown, using the AppRule helpers shared with the other
 * Quran tests.
 */
package com.norvefen.hady.quran

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.data.BookmarkStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class BookmarksTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun longPressAndQuickBookmarkAreListedOpenedAndRemoved() = with(rule) {
        // Built on the same activity, this store reads what the UI writes.
        val store = BookmarkStore(activity)
        openQuranTab()
        click("Al-Fatihah", substring = true)
        assertReaderAt(1)
        // Long-press on the page text bookmarks the ayah under the finger.
        waitText("ٱلۡحَمۡدُ", substring = true)
        onNode(hasText("ٱلۡحَمۡدُ", substring = true)).performTouchInput { longClick(center) }
        // The save follows the gesture asynchronously, so the store is polled for up to 5 seconds.
        waitUntil(5_000) { store.all().size == 1 }
        val pressed = store.all().single()
        assertEquals(1, pressed.surahId)
        readerBack()

        click("Al-Baqarah", substring = true)
        assertReaderAt(2)
        clickIcon(str(R.string.bookmark_quick))
        waitText(str(R.string.bookmark_added_quick))
        // The newest bookmark comes first: 2:1 from the icon, then the ayah long-pressed earlier.
        assertEquals(listOf(2 to 1, 1 to pressed.ayahId), store.all().map { it.surahId to it.ayahId })

        clickIcon(str(R.string.bookmarks_title))
        waitText(str(R.string.bookmark_ayah, "البقرة", 1))
        click(str(R.string.bookmark_ayah, "الفاتحة", pressed.ayahId))
        assertReaderAt(1)

        clickIcon(str(R.string.bookmarks_title))
        val remove = hasContentDescription(str(R.string.bookmark_remove))
        waitText(str(R.string.bookmark_ayah, "البقرة", 1))
        // Each pass removes whatever row is first, because the list shrinks after every removal.
        repeat(2) {
            onAllNodes(remove)[0].performClick()
            waitForIdle()
        }
        waitText(str(R.string.bookmarks_empty))
        assertEquals(0, store.all().size)
    }
}
