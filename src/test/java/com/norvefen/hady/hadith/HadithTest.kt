/*
 * Runs hadith tasks from the app's home screen under Robolectric: listing built-in books and
 * downloadable packs, search, sharing, and downloading, reading, cancelling and deleting packs.
 * The download tests start cdn_server.py through startCdn. That method records the process in
 * server, sends its stderr to cdnLog and publishes its URL in hady.cdn.base. tearDown stops the
 * server and clears the property. Pack files are checked through OfflineHadithStore, and the
 * number of download buttons shows how many pack rows are idle.
 */
package com.norvefen.hady.hadith

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Hadith jobs, each from the app's start: Home → "more" → hadith. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HadithTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private var server: Process? = null
    /**
     * The server's stderr goes here, and one test reads it to see which pack paths were requested.
     */
    private val cdnLog = File.createTempFile("cdn", ".log")

    @After
    fun tearDown() {
        server?.destroy()
        System.clearProperty("hady.cdn.base")
    }

    private fun s(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    /**
     * Number of nodes whose text equals the given text, or contains it when substring is true.
     */
    private fun count(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { count(text, substring) > 0 }

    private fun openHadithHome() {
        rule.onNodeWithText(s(R.string.home_more)).performScrollTo().performClick()
        rule.onNodeWithText(s(R.string.hadith_title)).performScrollTo().performClick()
        waitFor(s(R.string.hadith_section_builtin))
    }

    private fun search(query: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        // Advances the Compose clock 300 ms after typing, before the results are checked.
        rule.mainClock.advanceTimeBy(300)
    }

    /** Starts stubs/cdn_server.py on a free port over [root] and points the app at it. */
    private fun startCdn(root: File, vararg extra: String) {
        // With --port 0 the server picks the port itself and reports it.
        val p = ProcessBuilder(listOf("python3", "stubs/cdn_server.py", "--port", "0", "--root", root.path) + extra)
            .redirectError(cdnLog).start()
        server = p
        val base = Regex("serving (http://\\S+)").find(p.inputStream.bufferedReader().readLine())!!.groupValues[1]
        System.setProperty("hady.cdn.base", base)
    }

    /**
     * A getter, so every read asks OfflineHadithStore again for Bukhari's pack file.
     */
    private val packFile get() = OfflineHadithStore(rule.activity).packFile(OfflineHadithStore.BUKHARI)

    @Test
    fun homeListsBooksAndPacks_bookOpensNumbered() {
        openHadithHome()
        for (name in listOf("الأربعون النووية", "صحيح البخاري — مختارات", "صحيح مسلم — مختارات",
            OfflineHadithStore.displayName("bukhari"), OfflineHadithStore.displayName("muslim"))) {
            rule.onNodeWithText(name).assertExists()
        }
        // One download button per pack, Bukhari and Muslim.
        assertEquals(2, count(s(R.string.hadith_pack_download)))
        rule.onNodeWithText("الأربعون النووية").performClick()
        // Opening the book shows numbered entries.
        waitFor("#1")
        rule.onNodeWithText("#5").assertExists()
        rule.onNodeWithText("إنما الأعمال بالنيات", substring = true).assertExists()
    }

    @Test
    fun searchFindsIgnoresOneLetterAndShowsEmpty() {
        openHadithHome()
        // "الاسلام" without hamza finds "الإسلام": the query and the text are normalized alike.
        search("الاسلام على خمس")
        waitFor("صحيح البخاري — مختارات 8")
        assertEquals(0, count(s(R.string.hadith_search_empty)))
        // A one-letter query leaves the home list as it was and shows no empty message.
        search("ت")
        rule.onNodeWithText(s(R.string.hadith_section_builtin)).assertExists()
        assertEquals(0, count(s(R.string.hadith_search_empty)))
        search("لا يوجد هذا النص")
        waitFor(s(R.string.hadith_search_empty))
    }

    @Test
    fun shareCarriesTextAndReference() {
        openHadithHome()
        rule.onNodeWithText("الأربعون النووية").performClick()
        waitFor("#1")
        rule.onAllNodesWithText(s(R.string.share_hadith))[0].performClick()
        // The share goes out as a chooser wrapping an ACTION_SEND intent.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = runBlockingBook("nawawi").hadiths[0].text
        val body = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body is share_hadith_body filled with the book name, the number 1 and the first
        // hadith's text.
        assertEquals(s(R.string.share_hadith_body, "الأربعون النووية", 1, text), body)
        assertTrue(body, body.contains("إنما الأعمال بالنيات") && body.contains("الأربعون النووية"))
    }

    @Test
    fun downloadBukhari_readOffline_delete() {
        val root = Files.createTempDirectory("cdn").toFile()
        // make_hadith_packs.py must exit with 0 after writing the packs into root.
        assertEquals(0, ProcessBuilder("python3", "stubs/make_hadith_packs.py", "--root", root.path).inheritIO().start().waitFor())
        startCdn(root)
        openHadithHome()
        rule.onAllNodesWithText(s(R.string.hadith_pack_download))[0].performClick()
        waitFor(s(R.string.hadith_pack_done))
        // A file over 50,000 bytes shows that the whole pack was written.
        assertTrue(packFile.length() > 50_000)
        // With the server stopped, opening the book can only use the saved file.
        server!!.destroy()
        // The downloaded edition replaced the starter book in the list; it opens from the file alone.
        val full = OfflineHadithStore.displayName("bukhari")
        // The full edition's name appears on two nodes once the download is in, and the second one
        // is opened.
        rule.waitUntil(5_000) { count(full) == 2 }
        assertEquals(0, count("صحيح البخاري — مختارات"))
        rule.onAllNodesWithText(full)[1].performClick()
        waitFor("#1")
        rule.onNodeWithText("#2").assertExists()
        rule.onNodeWithText(s(R.string.hifz_back)).performClick()
        waitFor(s(R.string.hadith_pack_delete))
        rule.onNodeWithText(s(R.string.hadith_pack_delete)).performClick()
        waitFor(s(R.string.hadith_pack_deleted))
        // After the delete, the starter selection is listed again and the file is gone.
        waitFor("صحيح البخاري — مختارات")
        assertFalse(packFile.exists())
    }

    @Test
    fun cancelMidway_thenFailingServerShowsFailure() {
        // An empty folder answers 404, each answer after 2 s.
        startCdn(Files.createTempDirectory("cdn").toFile(), "--delay", "2000")
        openHadithHome()
        rule.onAllNodesWithText(s(R.string.hadith_pack_download))[0].performClick()
        // The cancel button appears while the 2 s answer is pending.
        waitFor(s(R.string.audio_download_cancel))
        rule.onNodeWithText(s(R.string.audio_download_cancel)).performClick()
        waitFor(s(R.string.hadith_pack_cancelled))
        // The retry waits 2 s and gets a 404 from the empty folder, which shows the failure text.
        rule.onAllNodesWithText(s(R.string.hadith_pack_download))[0].performClick()
        waitFor(s(R.string.hadith_pack_fail))
        assertFalse(packFile.exists())
        // Both rows are back to their download buttons.
        assertEquals(2, count(s(R.string.hadith_pack_download)))
    }

    @Test
    fun secondPackStartedDuringTheFirstTakesOverItsRowAndCancel() {
        val root = Files.createTempDirectory("cdn").toFile()
        assertEquals(0, ProcessBuilder("python3", "stubs/make_hadith_packs.py", "--root", root.path).inheritIO().start().waitFor())
        startCdn(root, "--delay", "3000")
        openHadithHome()
        rule.onAllNodesWithText(s(R.string.hadith_pack_download))[0].performClick()
        waitFor(s(R.string.audio_download_cancel))
        // Lets Bukhari's request reach the server and wait on its 3000 ms delay.
        Thread.sleep(1500)
        // Muslim's download replaces Bukhari's, which ends once the stand-in answers it.
        rule.onNodeWithText(s(R.string.hadith_pack_download)).performClick()
        // Bukhari's row shows cancel by then, so the click above hit the one download button left,
        // which is Muslim's. This line waits until cdnLog mentions ara-bukhari.
        rule.waitUntil(10_000) { cdnLog.readText().contains("ara-bukhari") }
        Thread.sleep(300)
        rule.waitForIdle()
        // The replaced Bukhari download ends without the cancelled message.
        assertEquals(0, count(s(R.string.hadith_pack_cancelled)))
        // The single cancel button is now Muslim's.
        rule.onNodeWithText(s(R.string.audio_download_cancel)).performClick()
        waitFor(s(R.string.hadith_pack_cancelled))
        // Muslim's pack was never saved.
        assertFalse(OfflineHadithStore(rule.activity).hasPack(OfflineHadithStore.MUSLIM))
        assertEquals(2, count(s(R.string.hadith_pack_download)))
    }

    private fun runBlockingBook(id: String): HadithBook =
        kotlinx.coroutines.runBlocking { HadithRepository(rule.activity).getBook(id)!! }
}
