package com.norvefen.hady.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.hijri.HijriCalendar
import com.norvefen.hady.hijri.IslamicOccasions
import java.util.Date

/**
 * Reminders on the eve and on the day of each coming occasion, at occasionNotifyHour:00 while
 * occasionNotifyEnabled. One alarm is kept, for the first of them still ahead.
 */
object OccasionScheduler {
    private const val REQUEST = 3
    internal const val NOTIFICATION_ID = 1003
    internal const val EXTRA_NAME = "occasion"
    internal const val EXTRA_EVE = "eve"

    fun reschedule(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = AppPrefs(context)
        Reminders.cancel(context, Reminders.alarmIntent(context, OccasionReceiver::class.java, REQUEST))
        if (!prefs.occasionNotifyEnabled) return
        val hour = prefs.occasionNotifyHour
        // Hijri and Gregorian days turn together at local midnight here, so an occasion daysUntil
        // days away falls daysUntil Gregorian days after today. Three occasions cover the case where
        // today's reminders and the next occasion's are all past. Where one occasion's day is the
        // next one's eve (Tarwiyah, Arafah, Eid al-Adha), minBy keeps the first listed: the day.
        val next = IslamicOccasions.upcoming(HijriCalendar.fromGregorian(Date(now)), limit = 3)
            .flatMap { u ->
                listOf(
                    Reminder(Reminders.atTime(now, u.daysUntil - 1, hour), u.occasion.name, eve = true),
                    Reminder(Reminders.atTime(now, u.daysUntil, hour), u.occasion.name, eve = false),
                )
            }
            .filter { it.at > now }
            .minByOrNull { it.at } ?: return
        val operation = Reminders.alarmIntent(context, OccasionReceiver::class.java, REQUEST) {
            putExtra(EXTRA_NAME, next.name)
            putExtra(EXTRA_EVE, next.eve)
        }
        Reminders.setAlarm(context, next.at, operation)
    }

    private data class Reminder(val at: Long, val name: String, val eve: Boolean)
}

class OccasionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val name = intent.getStringExtra(OccasionScheduler.EXTRA_NAME)
        if (name != null) {
            val eve = intent.getBooleanExtra(OccasionScheduler.EXTRA_EVE, false)
            Reminders.post(
                context, "occasion_channel", OccasionScheduler.NOTIFICATION_ID,
                context.getString(if (eve) R.string.occasion_notif_eve_title else R.string.occasion_notif_day_title, name),
                context.getString(if (eve) R.string.occasion_notif_eve_body else R.string.occasion_notif_day_body, name),
                open = "hijri",
            )
        }
        OccasionScheduler.reschedule(context)
    }
}
