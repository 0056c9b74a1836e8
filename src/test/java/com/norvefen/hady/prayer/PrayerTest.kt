/*
 * Runs the Prayer tab from launch and compares the times on screen with PrayerCalculator's own
 * result for the same coordinates. Most tests therefore check the link between the chosen city,
 * the stored AppPrefs and the display, not the astronomy. nextPrayer_forSetClock is the exception:
 * it pins the clock and checks the calculator alone. Choosing a city and using device location
 * both end in AppPrefs, which the tests read back after each action. The two location tests
 * prepare Robolectric's shadow permissions or location manager before pressing the GPS button: one
 * grants permission, the other refuses.
 */
package com.norvefen.hady.prayer

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Prayer tab jobs from the app's start: times per city, next prayer, device location. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PrayerTest {
    /**
     * Launches MainActivity before each test, so each test starts on Home with the default city.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)
    /**
     * True when one or more nodes show the text. Unlike onNodeWithText, it neither throws on
     * duplicates nor fails on absence.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * A getter, so each read builds a fresh AppPrefs on the current activity and sees values
     * stored by the last action.
     */
    private val prefs get() = AppPrefs(rule.activity)

    /**
     * Switches tabs through the navigation label and waits for composition to settle before any
     * lookup.
     */
    private fun openPrayerTab() {
        rule.onNodeWithText(s(R.string.nav_prayer)).performClick()
        rule.waitForIdle()
    }

    /**
     * Recomputes the schedule at the current time for the given coordinates. The schedule must
     * follow the Prayer.entries order, every formatted time must be on screen, and the next prayer
     * must appear as "arabic name — time". The !! fails the test if no next prayer is returned.
     */
    private fun assertTimesShown(lat: Double, lng: Double) {
        val day = PrayerCalculator.forLocation(lat, lng)
        assertEquals(Prayer.entries.toList(), day.times.map { it.name })
        // The prayer's enum name is the failure message, so a missing time names its prayer.
        day.times.forEach { assertTrue(it.name.name, shown(PrayerCalculator.formatTime(it.time))) }
        val next = day.next!!
        assertTrue(shown("${next.name.arabic} — ${PrayerCalculator.formatTime(next.time)}"))
    }

    @Test
    fun makkahTimes_thenCairo_andHomeAgrees() {
        openPrayerTab()
        // Before any choice, the shown city is the default entry whose coordinates are checked
        // next.
        assertTrue(shown("مكة المكرمة"))
        assertTimesShown(21.4225, 39.8262)

        // Picking the Cairo entry stores its name and coordinates in AppPrefs.
        rule.onNodeWithText("القاهرة").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("القاهرة", prefs.cityName)
        assertEquals(30.0444, prefs.latitude, 1e-9)
        assertTimesShown(30.0444, 31.2357)
        val cairoFajr = PrayerCalculator.formatTime(PrayerCalculator.forLocation(30.0444, 31.2357).times[0].time)
        val makkahFajr = PrayerCalculator.formatTime(PrayerCalculator.forLocation(21.4225, 39.8262).times[0].time)
        // The two Fajr times differ, and the old one must no longer be on screen. This shows the
        // list was replaced rather than added to.
        assertTrue(cairoFajr != makkahFajr && !shown(makkahFajr))

        rule.onNodeWithText(s(R.string.nav_home)).performClick()
        rule.waitForIdle()
        // Home's next-prayer card must use the newly stored city, not the default.
        val next = PrayerCalculator.forLocation(30.0444, 31.2357).next!!
        rule.onNodeWithText("${next.name.arabic} — ${PrayerCalculator.formatTime(next.time)}").assertExists()
    }

    @Test
    fun nextPrayer_forSetClock() {
        // The previous default zone is restored in finally, so a failing assertion cannot leave
        // Riyadh time for later tests in the same JVM.
        val tz = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"))
        try {
            // Returns epoch millis for 15 June 2024 at h:m in the default zone. clear() first
            // zeroes seconds and milliseconds, so each result is an exact minute.
            fun at(h: Int, m: Int): Long = Calendar.getInstance().apply {
                clear(); set(2024, Calendar.JUNE, 15, h, m)
            }.timeInMillis
            // The third argument fixes the moment the calculator treats as now when it picks the
            // next prayer.
            fun next(h: Int, m: Int) = PrayerCalculator.forLocation(21.4225, 39.8262, at(h, m))

            // At 03:00 no prayer has passed yet, so the next one is today's Fajr.
            val day = next(3, 0)
            // Umm al-Qura in Makkah, 15 June 2024: Fajr about 04:12, Isha 90 min after Maghrib.
            assertEquals(at(4, 12).toDouble(), day.times[0].time.toDouble(), 5 * 60_000.0)
            // Indices follow Prayer.entries: 4 is Maghrib and 5 is Isha, and the gap may be off by
            // at most one minute.
            assertEquals(90 * 60_000.0, (day.times[5].time - day.times[4].time).toDouble(), 60_000.0)
            assertEquals(day.times[0], day.next)
            // Between Fajr and sunrise the next is Dhuhr: sunrise is skipped.
            assertEquals(day.times[2], next(5, 0).next)
            // At 13:00 the next prayer is entry 3, so Dhuhr at index 2 has already passed by then.
            assertEquals(day.times[3], next(13, 0).next)
            // After Isha: tomorrow's Fajr.
            val late = next(23, 0).next!!
            assertEquals(Prayer.FAJR, late.name)
            // Tomorrow's Fajr is expected about 24 hours after today's, within 3 minutes, since
            // dawn moves only slightly from day to day.
            assertEquals((day.times[0].time + 86_400_000L).toDouble(), late.time.toDouble(), 3 * 60_000.0)
            // Comparing only the first four characters keeps a minute of slack, e.g. "04:12" is
            // cut to "04:1".
            assertEquals("04:1", PrayerCalculator.formatTime(day.times[0].time).take(4))
        } finally {
            TimeZone.setDefault(tz)
        }
    }

    @Test
    fun deviceLocation_granted_followsIt() {
        // Permissions are granted before the button is pressed, so no permission request is
        // needed.
        shadowOf(rule.activity.application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val lm = rule.activity.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.0082; longitude = 28.9784; time = System.currentTimeMillis()
        })
        openPrayerTab()
        rule.onNodeWithText(s(R.string.use_gps)).performScrollTo().performClick()
        rule.waitForIdle()
        // The stored coordinates must match the simulated fix to within 1e-6 degrees.
        assertEquals(41.0082, prefs.latitude, 1e-6)
        assertEquals(28.9784, prefs.longitude, 1e-6)
        assertTimesShown(41.0082, 28.9784)
    }

    @Test
    fun deviceLocation_denied_keepsCity() {
        openPrayerTab()
        rule.onNodeWithText(s(R.string.use_gps)).performScrollTo().performClick()
        rule.waitForIdle()
        // Robolectric records the permission request instead of showing a dialog, so the test
        // reads it back and answers it.
        val request = shadowOf(rule.activity).lastRequestedPermission!!
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Returns a denial for every requested permission, as the system would after the user
        // refuses.
        rule.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        rule.waitForIdle()
        // After refusal the permission message shows, and the city and times stay on the default
        // entry.
        rule.onNodeWithText(s(R.string.location_permission)).assertExists()
        assertEquals("مكة المكرمة", prefs.cityName)
        assertTimesShown(21.4225, 39.8262)
    }
}
