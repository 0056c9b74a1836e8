/*
 * Covers the reciter packs screen: counts and sizes read from files already in filesDir, the three
 * ways to reach the screen, and per-surah downloads against a local server. Rows are matched by
 * the reciter's name together with the audio_surah_progress text for done out of 7, al-Fatiha's
 * ayah count. Each download test keeps one CdnStandIn open for the whole test, so every click
 * happens while its delay slows each answer.
 */
package com.norvefen.hady.audio

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Locale

/** The reciter packs screen, its counts, and per-surah downloads. */
@RunWith(AndroidJUnit4::class)
class ReciterPacksTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun surahRow(reciterId: String, done: Int) =
        rule.row(reciterId) and hasText(str(R.string.audio_surah_progress, done, 7))

    @Test
    fun packsScreenOpensFromHomeIndexAndReaderWithCountsAndSize() {
        // Three ayahs of al-Fatiha already in alafasy's pack: 3 of 7, 6 KB.
        (1..3).forEach { packFile("alafasy", 1, it).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2000)) }
        // A lambda, so each await builds a fresh matcher, and row() scrolls again on whichever
        // screen is open then.
        val counted = { surahRow("alafasy", 3) and hasText(str(R.string.audio_pack_size, "6 KB")) }

        rule.openPacksFromHome()
        rule.await(counted())
        rule.onNodeWithContentDescription(str(R.string.hifz_back)).performClick()

        // The mushaf index has its own entry.
        rule.onNodeWithText(str(R.string.home_open_mushaf)).performScrollTo().performClick()
        // The mushaf index shows the audio_packs_home label; onNodeWithText needs exactly one such
        // node.
        rule.onNodeWithText(str(R.string.audio_packs_home)).performClick()
        rule.await(counted())
        rule.onNodeWithContentDescription(str(R.string.hifz_back)).performClick()

        // Back on the index, al-Fatiha opens the reader, whose top bar opens the screen too.
        AppPrefs(ctx).seenMushafIntegrity113 = true
        rule.onAllNodesWithText("الفاتحة", substring = true).onFirst().performClick()
        // Waits for the reader's top bar, whose button is found by the packs title used as content
        // description.
        rule.await(hasContentDescription(str(R.string.audio_packs_title)))
        rule.onNodeWithContentDescription(str(R.string.audio_packs_title)).performScrollTo().performClick()
        rule.await(counted())
    }

    @Test
    fun surahDownloadShowsProgressCompletesCancelsFailsAndDeletes() = CdnStandIn("alafasy,husary", delayMs = 150).use {
        rule.openPacksFromHome()

        rule.clickInRow("alafasy", R.string.audio_download_surah)
        rule.await(progressMidway)
        rule.await(hasText(str(R.string.audio_download_done)))
        assertTrue((1..7).all { packFile("alafasy", 1, it).length() > 1024 })
        rule.await(surahRow("alafasy", 7))

        // Cancel midway: the finished ayahs stay, the rest are not fetched.
        rule.clickInRow("husary", R.string.audio_download_surah)
        // Waiting for ayah 2 ensures that at least two files exist before the cancel.
        rule.waitUntil(10_000) { packFile("husary", 1, 2).exists() }
        rule.clickInRow("husary", R.string.audio_download_cancel)
        rule.await(hasText(str(R.string.audio_download_cancelled)))
        // Between 2 and 6 of 7: the cancel came after ayah 2 and before the last ayah.
        assertTrue((1..7).count { packFile("husary", 1, it).exists() } in 2..6)

        // The stand-in has nothing for shaatree: its 404 is shown.
        rule.clickInRow("shaatree", R.string.audio_download_surah)
        // The error shown includes the HTTP status 404.
        rule.await(hasText("404", substring = true))
        // A failed fetch leaves no file behind.
        assertFalse(packFile("shaatree", 1, 1).exists())

        rule.clickInRow("alafasy", R.string.audio_delete_pack)
        // Deleting the pack brings the row back to 0 of 7.
        rule.await(surahRow("alafasy", 0))
        assertEquals(0, (1..7).count { packFile("alafasy", 1, it).exists() })
    }

    @Test
    fun anotherRowsDownloadTakesOverAndCancelsUnderArabicDigits() {
        // In this locale String.format writes Arabic digits; ayah URLs and file names keep Latin ones.
        val locale = Locale.getDefault()
        // The default locale is swapped for this test only and restored in finally, even if a
        // check fails.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            CdnStandIn("alafasy,minshawi", delayMs = 300).use {
                rule.openPacksFromHome()
                rule.clickInRow("alafasy", R.string.audio_download_surah)
                // alafasy's first ayah lands before minshawi starts, so alafasy keeps at least one
                // file.
                rule.waitUntil(10_000) { packFile("alafasy", 1, 1).exists() }
                rule.clickInRow("minshawi", R.string.audio_download_surah)
                // By the second ayah the replaced alafasy job has ended; minshawi's row keeps its cancel.
                rule.waitUntil(10_000) { packFile("minshawi", 1, 2).exists() }
                rule.clickInRow("minshawi", R.string.audio_download_cancel)
                rule.await(hasText(str(R.string.audio_download_cancelled)))
                // minshawi keeps 2 to 6 files, since ayah 2 was there before the cancel.
                assertTrue((1..7).count { packFile("minshawi", 1, it).exists() } in 2..6)
                // alafasy keeps 1 to 6 files: its first ayah stays, and the takeover ended its
                // download before the seventh.
                assertTrue((1..7).count { packFile("alafasy", 1, it).exists() } in 1..6)
            }
        } finally {
            Locale.setDefault(locale)
        }
    }
}
