/*
 * Drives the reminder settings through the Compose UI and checks the alarms and notifications they
 * produce on Robolectric's shadows. setUp fixes the clock and time zone, and each test then flips
 * a switch or moves an hour slider. alarmFor reads the one scheduled alarm for a receiver class.
 * fire moves SystemClock to that alarm's trigger time, delivers its saved broadcast, idles the
 * main looper and returns the notification posted on a channel. After that, the alarm the receiver
 * set next is checked. tearDown closes any launched activity and restores the default zone.
 */
package com.norvefen.hady.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.prayer.AdhanReceiver
import com.norvefen.hady.prayer.AdhkarNotifyReceiver
import com.norvefen.hady.prayer.OccasionReceiver
import com.norvefen.hady.prayer.Prayer
import com.norvefen.hady.prayer.PrayerCalculator
import com.norvefen.hady.prayer.WirdReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar
import java.util.TimeZone

/**
 * The four reminders from the app's start, on Robolectric's alarm and notification shadows. The
 * clock starts on Sunday 1 June 2025, 10:00 in Makkah (5 Dhu al-Hijjah 1446, Umm al-Qura); the
 * prayer package is instrumented so that its System.currentTimeMillis() follows SystemClock.
 */
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.norvefen.hady.prayer"])
class RemindersTest {
    /**
     * Created empty because each test launches MainActivity itself through ActivityScenario, so
     * the rule only finds and drives the Compose nodes of whatever activity is running.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter rather than a stored value, so each use asks the application for the service
     * afresh.
     */
    private val alarms get() = app.getSystemService(AlarmManager::class.java)
    private val riyadh = TimeZone.getTimeZone("Asia/Riyadh")
    /**
     * Captured when the test instance is built, before setUp replaces the default, so tearDown can
     * put the original zone back for later tests.
     */
    private val savedZone = TimeZone.getDefault()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // Set before the clock so that default-zone calendars agree with the Riyadh calendars that
        // at() builds.
        TimeZone.setDefault(riyadh)
        // Every expected alarm time below follows from this 10:00 start on 1 June. For example, a
        // 21:00 reminder lands the same day, while a 06:00 one moves to the next day.
        SystemClock.setCurrentTimeMillis(at(1, 10))
        // With notifications allowed and exact alarms permitted, reminders are expected as exact
        // alarms; bootSetsTheEnabledAlarmsAgain withdraws the exact-alarm permission to reach the
        // inexact path.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @After fun tearDown() {
        // Null when a test never launched the activity, hence the safe call.
        scenario?.close()
        TimeZone.setDefault(savedZone)
    }

    @Test fun wirdReminderTurnsOnMovesFiresAndTurnsOff() {
        openSettings()
        switchFor(R.string.wird_enabled).performClick()
        // The slider starts at 21, so turning the reminder on gives 21:00 on 1 June, still ahead
        // of the 10:00 clock.
        assertEquals(at(1, 21), alarmFor(WirdReceiver::class.java)!!.triggerAtTime)
        // 06:00 has passed today, so the reminder moves to tomorrow.
        slider(21f).performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        // Read again after the slider change. Because alarmFor allows only a single alarm per
        // receiver, a moved reminder must replace the old alarm rather than add a second one.
        val alarm = alarmFor(WirdReceiver::class.java)!!
        assertEquals(at(2, 6), alarm.triggerAtTime)
        // WINDOW_EXACT shows the alarm was set as an exact alarm, which setUp's permission allows.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)

        val n = fire(alarm, "wird_channel")
        assertEquals(app.getString(R.string.wird_notification_title), n.title)
        assertEquals(app.getString(R.string.wird_notification_body, 4), n.text)
        assertEquals(R.drawable.ic_notification, n.smallIcon.resId)
        // Having fired at 06:00 on 2 June, the receiver is expected to set 06:00 on 3 June.
        assertEquals(at(3, 6), alarmFor(WirdReceiver::class.java)!!.triggerAtTime)

        switchFor(R.string.wird_enabled).performClick()
        // Switching off again must leave no wird alarm at all, not just a moved one.
        assertNull(alarmFor(WirdReceiver::class.java))
    }

    @Test fun adhanFromPrayerScreenFollowsPrayerTimesAndSoundSwitch() {
        launch()
        rule.onNodeWithText(app.getString(R.string.nav_prayer)).performClick()
        // On by default: off cancels; on sets the next prayer, which at 10:00 is Dhuhr.
        switchFor(R.string.adhan_enabled).performClick()
        // The adhan switch starts on, so this first click turns it off and must cancel the alarm.
        assertNull(alarmFor(AdhanReceiver::class.java))
        switchFor(R.string.adhan_enabled).performClick()
        // Expected times come from the same calculator, at the test's start moment and the same
        // coordinates, keyed by prayer.
        val times = PrayerCalculator.forLocation(21.4225, 39.8262, at(1, 10)).times
            .associate { it.name to it.time }
        // The adhan library's times carry the milliseconds of the moment they were computed.
        val dhuhr = alarmFor(AdhanReceiver::class.java)!!
        // Compared as doubles with a 1000 ms tolerance, so differing milliseconds in the scheduled
        // time do not fail the check.
        assertEquals(times[Prayer.DHUHR]!!.toDouble(), dhuhr.triggerAtTime.toDouble(), 1000.0)
        // A separate check that the Dhuhr alarm falls in the 12 o'clock hour, Riyadh time.
        assertEquals(12, Calendar.getInstance(riyadh).apply { timeInMillis = dhuhr.triggerAtTime }.get(Calendar.HOUR_OF_DAY))

        // Turns the adhan sound off before Dhuhr fires, so that notification is the silent one.
        switchFor(R.string.adhan_sound_enabled).performClick()
        val silent = fire(dhuhr, "adhan_channel_v3")
        assertEquals(app.getString(R.string.adhan_notification_title, Prayer.DHUHR.arabic), silent.title)
        assertEquals(app.getString(R.string.adhan_notification_body, "مكة المكرمة"), silent.text)
        // The silent notification alerts only through its group summary; the loud one below
        // carries GROUP_ALERT_ALL instead.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, silent.groupAlertBehavior)
        // Firing Dhuhr must chain the next adhan alarm to Asr.
        val asr = alarmFor(AdhanReceiver::class.java)!!
        assertEquals(times[Prayer.ASR]!!.toDouble(), asr.triggerAtTime.toDouble(), 1000.0)

        // Sound turned back on before Asr fires, so its notification is the loud one.
        switchFor(R.string.adhan_sound_enabled).performClick()
        val loud = fire(asr, "adhan_channel_v3")
        assertEquals(app.getString(R.string.adhan_notification_title, Prayer.ASR.arabic), loud.title)
        assertEquals(Notification.GROUP_ALERT_ALL, loud.groupAlertBehavior)
    }

    @Test fun occasionReminderOnEveAndDayOpensHijriCalendar() {
        openSettings()
        // On by default: off cancels, on sets the eve of Tarwiyah (8 Dhu al-Hijjah = 4 June).
        switchFor(R.string.occasion_notify_enabled).performClick()
        assertNull(alarmFor(OccasionReceiver::class.java))
        switchFor(R.string.occasion_notify_enabled).performClick()
        // With the slider's starting hour of 9, the eve alarm is 09:00 on 3 June, the day before 4
        // June.
        assertEquals(at(3, 9), alarmFor(OccasionReceiver::class.java)!!.triggerAtTime)
        // slider(9f) finds this slider by its current value; moving it to 8 reschedules the eve to
        // 08:00.
        slider(9f).performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        val eve = alarmFor(OccasionReceiver::class.java)!!
        assertEquals(at(3, 8), eve.triggerAtTime)

        val n = fire(eve, "occasion_channel")
        assertEquals(app.getString(R.string.occasion_notif_eve_title, "يوم التروية"), n.title)
        assertEquals(app.getString(R.string.occasion_notif_eve_body, "يوم التروية"), n.text)
        // Tarwiyah's day is also Arafah's eve; the day's reminder comes first.
        val day = alarmFor(OccasionReceiver::class.java)!!
        // Firing the eve at 08:00 on 3 June must set the same occasion's day reminder for 08:00 on
        // 4 June.
        assertEquals(at(4, 8), day.triggerAtTime)
        assertEquals(app.getString(R.string.occasion_notif_day_title, "يوم التروية"), fire(day, "occasion_channel").title)
        // After the day reminder fires, the next occasion alarm is 08:00 on 5 June.
        assertEquals(at(5, 8), alarmFor(OccasionReceiver::class.java)!!.triggerAtTime)

        // Taps the eve notification kept from earlier. Its content intent must land on the Hijri
        // calendar, whose occasions heading is scrolled into view.
        tap(n)
        rule.onNodeWithText(app.getString(R.string.hijri_month_occasions)).performScrollTo().assertIsDisplayed()
    }

    @Test fun adhkarReminderMorningAndEveningOpensAdhkar() {
        openSettings()
        switchFor(R.string.adhkar_notify_enabled).performClick()
        // The adhkar slider starts at 18, so switching on gives 18:00 on 1 June.
        assertEquals(at(1, 18), alarmFor(AdhkarNotifyReceiver::class.java)!!.triggerAtTime)
        slider(18f).performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        val evening = alarmFor(AdhkarNotifyReceiver::class.java)!!
        assertEquals(at(1, 20), evening.triggerAtTime)

        val n = fire(evening, "adhkar_channel")
        assertEquals(app.getString(R.string.adhkar_notif_evening_title), n.title)
        assertEquals(app.getString(R.string.adhkar_notif_evening_body), n.text)
        val morning = alarmFor(AdhkarNotifyReceiver::class.java)!!
        // After the evening reminder, the morning one is expected at 07:00 on 2 June, an hour the
        // slider never set.
        assertEquals(at(2, 7), morning.triggerAtTime)
        assertEquals(app.getString(R.string.adhkar_notif_morning_title), fire(morning, "adhkar_channel").title)

        tap(n)
        // The adhkar title together with a back control shows the tap opened the adhkar screen,
        // not Home.
        rule.onNodeWithText(app.getString(R.string.adhkar_title)).assertIsDisplayed()
        rule.onNodeWithContentDescription(app.getString(R.string.hifz_back)).assertIsDisplayed()
    }

    @Test fun bootSetsTheEnabledAlarmsAgain() {
        openSettings()
        switchFor(R.string.wird_enabled).performClick()
        // A reboot clears every alarm; without the exact-alarm permission they come back inexact.
        shadowOf(alarms).scheduledAlarms.forEach { alarms.cancel(it.operation) }
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is queued on the main looper, so idling is what runs the boot handling.
        shadowOf(Looper.getMainLooper()).idle()

        val set = shadowOf(alarms).scheduledAlarms
        // The adhan and occasion reminders are on by default and wird was just switched on, while
        // the adhkar reminder is never enabled. So exactly these three receivers must come back.
        assertEquals(
            setOf(AdhanReceiver::class.java.name, WirdReceiver::class.java.name, OccasionReceiver::class.java.name),
            set.map { shadowOf(it.operation).savedIntent.component!!.className }.toSet(),
        )
        // distinct() leaving one element means every restored alarm is heuristic, i.e. inexact.
        assertEquals(listOf(ShadowAlarmManager.WINDOW_HEURISTIC), set.map { it.windowLengthMs }.distinct())
        // The clock is still 10:00 on 1 June, so wird returns for 21:00 that day.
        assertEquals(at(1, 21), alarmFor(WirdReceiver::class.java)!!.triggerAtTime)
    }

    /** [hour]:00 in Makkah on [day] June 2025. */
    private fun at(day: Int, hour: Int): Long =
        Calendar.getInstance(riyadh).apply { clear(); set(2025, Calendar.JUNE, day, hour, 0) }.timeInMillis

    /**
     * Closes any running activity first, so only one MainActivity is live when the rule looks for
     * nodes.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario?.close()
        scenario = ActivityScenario.launch(intent)
    }

    /** Home's Settings link shows under its "more" button. */
    private fun openSettings() {
        launch()
        rule.onNodeWithText(app.getString(R.string.home_more)).performScrollTo().performClick()
        rule.onNodeWithText(app.getString(R.string.settings_title)).performScrollTo().performClick()
    }

    /** The switch drawn after [label] (the Row around both adds no semantics node of its own). */
    private fun switchFor(label: Int): SemanticsNodeInteraction {
        // performScrollTo brings the label on screen before its semantics node is fetched.
        val text = rule.onNodeWithText(app.getString(label)).performScrollTo().fetchSemanticsNode()
        val siblings = text.parent!!.children
        // Searches the parent's children from the label's own position onward and takes the first
        // toggleable node. The result is the switch after this label, not an earlier row's switch.
        val switch = siblings.drop(siblings.indexOfFirst { it.id == text.id })
            .first { SemanticsProperties.ToggleableState in it.config }
        // Matching by semantics id keeps later interactions on exactly that switch after its state
        // changes.
        return rule.onNode(SemanticsMatcher("switch after $label") { it.id == switch.id })
    }

    /** Each reminder hour slider starts on a different value, which tells them apart. */
    private fun slider(value: Float) =
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(value, 0f..23f, 22)))

    /**
     * singleOrNull gives null both when no alarm targets the receiver and when more than one does,
     * so a caller's !! also fails on duplicates.
     */
    private fun alarmFor(receiver: Class<*>) = shadowOf(alarms).scheduledAlarms
        .singleOrNull { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /** Moves the clock to the alarm, delivers its broadcast and returns what it posted on [channel]. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm, channel: String): Notification {
        // The clock moves first, so the receiver computes its next alarm from the trigger time
        // rather than from 10:00.
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime)
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // single() requires exactly one notification on the channel at this point.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == channel }
    }

    /** Starts MainActivity as the notification's tap would. */
    private fun tap(n: Notification) {
        // Launches the Intent saved inside the notification's PendingIntent in a new scenario.
        launch(shadowOf(n.contentIntent).savedIntent)
        rule.waitForIdle()
    }

    /**
     * A missing extra becomes the text "null" through Kotlin's nullable toString, so the
     * comparison fails instead of throwing.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
}
