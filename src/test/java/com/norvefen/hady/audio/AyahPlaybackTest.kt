/*
 * Drives MainActivity through the Compose rule and checks audio playback through RecordingShadow.
 * The create listener appends each new player's shadow to played, so a player's index is its
 * creation order. Every media item lasts 3000 ms, so playFor(3100) ends one ayah and lets the app
 * create the next player. Ayahs are tapped where the page's text layout puts them, and awaitPlayer
 * idles the main looper until the expected player exists and has started.
 */
package com.norvefen.hady.audio

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.MushafMode
import com.norvefen.hady.quran.QuranRepository
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

/** The chosen reciters, and playback in the reader on the MediaPlayer shadow. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AyahPlaybackTest.RecordingShadow::class], qualifiers = "w411dp-h891dp")
class AyahPlaybackTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The stock shadow, keeping the file path it was given and the speed. Like a device, a non-zero
     * speed set while paused starts playback.
     */
    @Implements(MediaPlayer::class)
    class RecordingShadow : ShadowMediaPlayer() {
        var path = ""
        var speed = 1f

        @Implementation
        override fun setDataSource(path: String) { this.path = path; super.setDataSource(path) }

        @Implementation
        protected fun setPlaybackParams(params: PlaybackParams) {
            speed = params.speed
            // Only a paused player with a positive speed is started; in other states the speed is
            // just recorded.
            if (state == State.PAUSED && speed > 0f) start()
        }
    }

    /**
     * Filled in creation order by the create listener; tests index it, so sources()[2] is the
     * third player made.
     */
    private val played = mutableListOf<RecordingShadow>()
    /**
     * Started when the test instance is built, serving three reciters, and closed in stopCdn.
     */
    private val cdn = CdnStandIn("alafasy,husary,husary_mujawwad")

    @Before
    fun mediaPlayer() {
        // Every data source reports a 3000 ms duration with no preparation delay; playFor(3100)
        // steps past that to end one ayah.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> played += shadow as RecordingShadow }
    }

    @After
    fun stopCdn() = cdn.close()

    /** The pack file each MediaPlayer was given, with the stand-in path it was fetched from. */
    private fun sources() = played.map { p ->
        p.path.substringAfter("audio_packs/") + " <- " + File(p.path).readBytes().decodeToString().substringAfterLast('\u0000')
    }

    private fun playFor(ms: Long) {
        // The player shadow's events run on the main looper and Compose work runs on the rule's
        // clock, so both move by the same ms before waiting for idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(ms)
        rule.waitForIdle()
    }

    /**
     * Blocks on the repository; the !! operators fail the test if the surah or the verse text is
     * missing.
     */
    private fun verse(s: Int, a: Int) = runBlocking { QuranRepository(ctx).getSurah(s)!!.verses.first { it.id == a }.text!! }

    private fun pageText(): SemanticsNodeInteraction =
        rule.onAllNodes(hasText(verse(1, 2).take(8), substring = true)).onFirst()

    /** Taps ayah [s]:[a] in the mushaf page text, where the text layout puts it. */
    private fun tapAyah(s: Int, a: Int, wait: Boolean = true) {
        rule.waitForIdle()
        val node = pageText()
        val layouts = mutableListOf<TextLayoutResult>()
        node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val text = verse(s, a)
        // Finds the verse inside the laid-out text and taps the box of its middle character, so
        // the tap lands within that ayah.
        val at = layouts[0].layoutInput.text.text.indexOf(text)
        val box: Rect = layouts[0].getBoundingBox(at + text.length / 2)
        node.performTouchInput { click(box.center) }
        // Expects exactly one new player; callers pass wait = false when the tap should not make
        // one yet.
        if (wait) awaitPlayer(played.size + 1)
    }

    /** Waits for the [n]th MediaPlayer to start; the player is made on the main looper. */
    private fun awaitPlayer(n: Int) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        // True only when the count is exactly n, so a player made beyond n keeps this waiting.
        played.size == n && played.last().state == ShadowMediaPlayer.State.STARTED
    }

    private fun openReader() {
        AppPrefs(ctx).seenMushafIntegrity113 = true
        rule.onNodeWithText(str(R.string.home_open_mushaf)).performScrollTo().performClick()
        rule.onAllNodesWithText("الفاتحة", substring = true).onFirst().performClick()
        rule.await(hasText(verse(1, 2).take(8), substring = true))
    }

    @Test
    fun chosenRecitersPlayTappedAyahAndPlayToEndTurnsPage() {
        rule.openPacksFromHome()
        rule.onNode(rule.row("husary")).performClick()
        rule.onNode(rule.row("husary_mujawwad")).performClick()
        val prefs = AppPrefs(ctx)
        assertEquals("husary" to "husary_mujawwad", prefs.tilawaReciterId to prefs.tajweedReciterId)
        assertEquals(MushafMode.TAJWEED, prefs.mushafMode)
        rule.onNodeWithContentDescription(str(R.string.hifz_back)).performClick()
        openReader()

        tapAyah(1, 1)
        // sources() gives the part of the pack path after audio_packs/ and, after the arrow, the
        // text following the file's last NUL character, which is the path it was fetched from. In
        // TAJWEED mode the tap plays the tajweed reciter.
        assertEquals("husary_mujawwad/001001.mp3 <- data/Husary_Mujawwad_64kbps/001001.mp3", sources().last())

        // Tilawa plays the tilawa reciter; play-to-end crosses into surah 2 on page 2.
        rule.onNodeWithText(str(R.string.mode_tilawa)).performClick()
        tapAyah(1, 7)
        rule.onNodeWithText(str(R.string.reader_more_modes)).performClick()
        rule.onNodeWithText(str(R.string.audio_play_to_end)).performScrollTo().performClick()
        awaitPlayer(3)
        assertEquals("husary/001007.mp3 <- quran/audio/128/ar.husary/7.mp3", sources()[2])
        playFor(3100)
        awaitPlayer(4)
        // 1:7 is the last ayah of al-Fatiha, so the next is 2:1, the eighth ayah overall, hence
        // ar.husary/8.mp3.
        assertEquals("husary/002001.mp3 <- quran/audio/128/ar.husary/8.mp3", sources()[3])
        rule.await(hasText(verse(2, 2).take(8), substring = true))
        assertEquals(2 to 1, prefs.lastSurahId to prefs.lastAyahId)
    }

    @Test
    fun muallimRepeatsAyahAtChosenSpeedAndHighlightsTheWord() {
        AppPrefs(ctx).mushafMode = MushafMode.TILAWA
        openReader()
        rule.onNodeWithText(str(R.string.reader_more_modes)).performClick()
        rule.onNodeWithText("1.25×").performScrollTo().performClick()
        rule.onNodeWithText(str(R.string.muallim_toggle)).performScrollTo()
        // onNode needs exactly one toggleable on screen; that is the muallim switch scrolled to
        // just above.
        rule.onNode(androidx.compose.ui.test.isToggleable()).performClick()

        tapAyah(1, 2)
        assertEquals(1.25f, played.last().speed)
        // The word under the player's position is marked, and moves on as the ayah plays.
        fun highlight(): String {
            val text = pageText().fetchSemanticsNode().config[SemanticsProperties.Text].first()
            // Only spans with a background alpha between 0.3 and 0.4 count as the marked word;
            // their texts are joined and trimmed.
            return text.spanStyles.filter { it.item.background.alpha in 0.3f..0.4f }
                .joinToString("") { text.text.substring(it.start, it.end) }.trim()
        }
        // Marking starts once the ayah's word timings are read, off the main thread.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); highlight().isNotEmpty() }
        // Reads the mark at 600 ms and again at 2400 ms into the 3000 ms ayah.
        val highlighted = listOf(600L, 1800L).map { ms -> playFor(ms); highlight() }
        assertTrue(highlighted.toString(), highlighted.all { it.isNotEmpty() && ' ' !in it && it in verse(1, 2) })
        assertNotEquals(highlighted[0], highlighted[1])

        // Two repeats (the default), then the next ayah.
        playFor(700)
        awaitPlayer(2)
        playFor(3100)
        awaitPlayer(3)
        // Each source begins with reciter/, so the six characters after the slash are surah and
        // ayah, such as "001002".
        assertEquals(listOf("001002", "001002", "001003"), sources().map { it.substringAfter('/').take(6) })

        // A new speed chosen while paused waits for the resume.
        val fab = rule.onNodeWithContentDescription(str(R.string.audio_now_playing))
        fab.performClick()
        rule.onNodeWithText("1.0×").performScrollTo().performClick()
        // Choosing 1.0× while paused leaves the player paused; RecordingShadow would start it if
        // the speed were applied at this point.
        assertEquals(ShadowMediaPlayer.State.PAUSED, played.last().state)
        fab.performClick()
        assertEquals(1f to ShadowMediaPlayer.State.STARTED, played.last().speed to played.last().state)
    }

    @Test
    fun tappingAnotherAyahWhileOneDownloadsPlaysItWithoutAnError() = CdnStandIn("alafasy", delayMs = 1500).use {
        AppPrefs(ctx).mushafMode = MushafMode.TILAWA
        val reciter = AppPrefs(ctx).tilawaReciterId
        // 1:7 is already on disk as 2000 bytes, so it needs no download.
        packFile(reciter, 1, 7).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2000))
        openReader()
        // No player is expected for 1:2 while it downloads, hence wait = false.
        tapAyah(1, 2, wait = false)
        rule.await(hasText(str(R.string.audio_loading)))
        // Gives the request for 1:2 time to reach the server before the second tap.
        Thread.sleep(300)
        tapAyah(1, 7)
        // The cancelled download of 1:2 ends when the stand-in answers; 1:7 plays on, with no error.
        Thread.sleep(2500)
        playFor(100)
        rule.onNodeWithContentDescription(str(R.string.audio_now_playing)).assertExists()
        assertEquals(ShadowMediaPlayer.State.STARTED, played.single().state)
    }
}
