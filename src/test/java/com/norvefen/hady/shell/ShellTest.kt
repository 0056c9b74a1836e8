/*
 * Launches MainActivity through ActivityScenario in a fixed 411×891 dp window and checks the app
 * shell. The tests cover Home's content and links, the bottom bar, Settings' theme and switches,
 * and start-up jumps driven by saved preferences or an "open" extra. await and awaitGone poll up
 * to ten seconds for a match to appear or vanish. click waits for a clickable match before
 * pressing it, and clickHome reveals Home's "more" links when needed. Tests write AppPrefs before
 * start() or read it after changing the UI, so the order of those calls matters.
 */
package com.norvefen.hady.shell

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.adhkar.AdhkarRepository
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.ThemePreference
import com.norvefen.hady.hadith.HadithRepository
import com.norvefen.hady.hijri.HijriCalendar
import com.norvefen.hady.prayer.PrayerCalculator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

/** The app's start, its Home links, bottom bar, Settings and the start-up jumps. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Tests write these preferences before start() to shape the launch, and read them after UI
     * changes to confirm what was stored.
     */
    private val prefs = AppPrefs(ctx)
    /**
     * Assigned only by start(), so every helper that touches scenario needs start() first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)

    private fun start(open: String? = null) {
        val intent = Intent(ctx, MainActivity::class.java)
        // The "open" extra asks the activity to jump straight to a screen;
        // openExtraOpensHijriOrAdhkar checks the two values used.
        if (open != null) intent.putExtra("open", open)
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Counts matching nodes, so a missing node gives false instead of an assertion error.
     */
    private fun exists(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws once ten seconds pass without a match.
     */
    private fun await(m: SemanticsMatcher) = rule.waitUntil(10_000) { exists(m) }
    private fun awaitText(text: String) = await(hasText(text))
    private fun awaitGone(text: String) = rule.waitUntil(10_000) { !exists(hasText(text)) }

    private fun click(text: String, scroll: Boolean = false, substring: Boolean = false) {
        // Requiring a click action picks the pressable node when the same text also shows as plain
        // text. substring lets a label match by part, as the continue-reading link needs.
        val m = hasText(text, substring) and hasClickAction()
        await(m)
        rule.onNode(m).apply { if (scroll) performScrollTo() }.performClick()
        rule.waitForIdle()
    }

    /** A Home link; the "more" ones show only after the more button. */
    private fun clickHome(text: String, substring: Boolean = false) {
        awaitText(str(R.string.home_today))
        // Presses "more" only when the link is not yet in the tree; links already visible skip it.
        if (!exists(hasText(text, substring))) click(str(R.string.home_more), scroll = true)
        click(text, scroll = true, substring = substring)
        // Waiting for Home's today text to disappear confirms the link left Home before the caller
        // checks the new screen.
        awaitGone(str(R.string.home_today))
    }

    private fun back() {
        // Runs on the activity's thread through the dispatcher, so registered back handlers act as
        // on a real back press.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Settings' first switches, in screen order (their labels are siblings of every switch). */
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index]
    private val hideFab = 0
    private val eyeComfort = 1
    private val autoOpenLast = 2

    /** The colour at the left edge halfway down: the screen's background there. */
    private fun backgroundColour(): Int {
        // Waits for recomposition so the pixel reflects the latest theme.
        rule.waitForIdle()
        var colour = 0
        scenario.onActivity {
            val v = it.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // Read inside onActivity and carried out through the captured var, as an ARGB int
            // comparable with the constants in the colour test.
            colour = bmp.getPixel(2, v.height / 2)
        }
        return colour
    }

    @Test
    fun startsToHomeWhoseLinksOpenEveryScreen() {
        start()
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // The four notification channels must already exist right after start, before any reminder
        // fires.
        listOf("adhan_channel_v3", "wird_channel", "occasion_channel", "adhkar_channel")
            .forEach { assertNotNull(it, nm.getNotificationChannel(it)) }

        awaitText(HijriCalendar.today().formatted())
        // Computed from the saved coordinates at the current time; Home's next-prayer line must
        // match it exactly.
        val next = PrayerCalculator.forLocation(prefs.latitude, prefs.longitude).next!!
        awaitText("${next.name.arabic} — ${PrayerCalculator.formatTime(next.time)}")
        awaitText(str(R.string.wird_progress_value, 0, prefs.wirdPagesPerDay))
        // The items of the day, picked by day of year as Home does.
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val (dhikr, hadith) = runBlocking {
            val adhkar = AdhkarRepository(ctx).let { it.collection(it.suggestedCollectionId())!! }
            // Falls back to the first book when none has the id nawawi.
            val book = HadithRepository(ctx).getCatalog().books.let { b -> b.firstOrNull { it.id == "nawawi" } ?: b.first() }
            adhkar.items[day % adhkar.items.size].text to book.hadiths[day % book.hadiths.size].text
        }
        awaitText(str(R.string.dhikr_of_day))
        awaitText(dhikr)
        awaitText(str(R.string.hadith_of_day))
        awaitText(hadith)

        // Each link: its label on Home, then a text only its screen shows.
        val links = listOf(
            R.string.adhkar_title to hasText(str(R.string.adhkar_title)),
            R.string.qibla_title to hasText(str(R.string.qibla_title)),
            R.string.tasbih_title to hasText(str(R.string.tasbih_title)),
            R.string.hijri_title to hasText(str(R.string.hijri_title)),
            R.string.home_open_mushaf to (hasText(str(R.string.nav_quran)) and isSelected()),
            R.string.prayer_times_title to (hasText(str(R.string.nav_prayer)) and isSelected()),
            R.string.hadith_title to hasText(str(R.string.hadith_title)),
            R.string.bookmarks_title to hasText(str(R.string.bookmarks_empty)),
            R.string.audio_packs_home to hasText(str(R.string.audio_packs_title)),
            R.string.settings_title to hasText(str(R.string.settings_theme)),
        )
        // Each link is a round trip: back() returns to Home, so the next clickHome starts there.
        for ((label, screen) in links) {
            clickHome(str(label))
            await(screen)
            back()
        }
        // The saved ayah (1:1 by default) opens on its mushaf page.
        clickHome(str(R.string.continue_reading), substring = true)
        awaitText(str(R.string.index_page_title, 1))
        back()
        awaitText(str(R.string.home_today))
    }

    @Test
    fun bottomBarMovesBetweenHomeQuranAndPrayer() {
        start()
        awaitText(str(R.string.home_today))
        // nav_quran is clicked as a bottom-bar item; isSelected on the same text then confirms the
        // tab switched.
        click(str(R.string.nav_quran))
        await(hasText(str(R.string.nav_quran)) and isSelected())
        awaitGone(str(R.string.home_today))
        click(str(R.string.nav_prayer))
        await(hasText(str(R.string.nav_prayer)) and isSelected())
        awaitText(str(R.string.prayer_times_title))
        click(str(R.string.nav_home))
        awaitText(str(R.string.home_today))
        await(hasText(str(R.string.nav_home)) and isSelected())
    }

    /**
     * Native graphics mode lets decorView.draw produce real pixels for backgroundColour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsChangeColoursAtOnceAndPersistAcrossARestart() {
        // The Material background (Home, Settings) and the reading page (Bookmarks), from Theme.kt.
        val lightBackground = 0xFFEDE4D4.toInt()
        val darkBackground = 0xFF141816.toInt()
        val comfortLightPage = 0xFFE8DFCF.toInt()
        // The same value as darkBackground, so in the dark theme the Bookmarks page must match
        // Home's background.
        val darkPage = 0xFF141816.toInt()

        start()
        awaitText(str(R.string.home_today))
        assertEquals(lightBackground, backgroundColour())
        clickHome(str(R.string.bookmarks_title))
        awaitText(str(R.string.bookmarks_empty))
        // Before any change, eye comfort is on and the theme is light, which gives the comfort
        // page colour.
        assertEquals(comfortLightPage, backgroundColour())
        back()

        clickHome(str(R.string.settings_title))
        click(str(R.string.theme_dark))
        assertEquals(darkBackground, backgroundColour())
        // Each switch flips from its default, eye comfort on to off and hide FAB off to on, as the
        // checks after the restart confirm.
        switch(eyeComfort).performClick()
        switch(hideFab).performClick()
        back()
        clickHome(str(R.string.bookmarks_title))
        awaitText(str(R.string.bookmarks_empty))
        assertEquals(darkPage, backgroundColour())

        // A new start reads the saved choices.
        scenario.close()
        start()
        awaitText(str(R.string.home_today))
        assertEquals(darkBackground, backgroundColour())
        clickHome(str(R.string.settings_title))
        switch(eyeComfort).assertIsOff()
        switch(hideFab).assertIsOn()
        // Read straight from AppPrefs, to show the switches' states were stored as well as drawn.
        assertEquals(false, prefs.eyeComfort)
        assertEquals(true, prefs.hideReaderFab)

        click(str(R.string.theme_system))
        // The system choice must give the light background under the test device's configuration.
        assertEquals(lightBackground, backgroundColour())
        assertEquals(ThemePreference.SYSTEM, prefs.themePreference)
        click(str(R.string.theme_light))
        assertEquals(lightBackground, backgroundColour())
        assertEquals(ThemePreference.LIGHT, prefs.themePreference)
        switch(autoOpenLast).performClick()
        assertEquals(true, prefs.autoOpenLastReading)

        // Sources sits far down Settings, so it is scrolled into view; hifz_back then returns to
        // Settings.
        click(str(R.string.sources_title), scroll = true)
        awaitText(str(R.string.sources_body))
        click(str(R.string.hifz_back))
        awaitText(str(R.string.settings_theme))
    }

    @Test
    fun startWithAutoOpenLastOpensTheReaderAtTheSavedPage() {
        // Written before start() so the launch finds the saved reading position.
        prefs.autoOpenLastReading = true
        prefs.lastPage = 3
        prefs.lastSurahId = 2
        prefs.lastAyahId = 8
        start()
        await(hasText(str(R.string.index_page_title, 3)))
        rule.onNode(hasText(str(R.string.nav_quran)) and isSelected()).assertExists()
        // A rotation restores the back stack and opens nothing again: one Back returns Home.
        scenario.recreate()
        await(hasText(str(R.string.index_page_title, 3)))
        back()
        awaitText(str(R.string.home_today))
    }

    @Test
    fun openExtraOpensHijriOrAdhkar() {
        start(open = "hijri")
        awaitText(str(R.string.hijri_title))
        // Home's today text must vanish, showing the extra jumped past Home instead of stacking
        // the screen over it.
        awaitGone(str(R.string.home_today))
        scenario.close()
        // A fresh launch, since the extra only applies at start-up.
        start(open = "adhkar")
        awaitText(str(R.string.adhkar_title))
        awaitGone(str(R.string.home_today))
    }
}
