package com.norvefen.hady.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs

/**
 * Adhan at the next of Fajr, Dhuhr, Asr, Maghrib and Isha for the saved location while
 * adhanEnabled. Each alarm's receiver posts the adhan and sets the alarm for the prayer after it.
 */
object AdhanScheduler {
    private const val REQUEST = 1
    internal const val NOTIFICATION_ID = 1001
    internal const val EXTRA_PRAYER = "prayer"

    fun reschedule(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = AppPrefs(context)
        Reminders.cancel(context, Reminders.alarmIntent(context, AdhanReceiver::class.java, REQUEST))
        if (!prefs.adhanEnabled) return
        val next = PrayerCalculator.forLocation(prefs.latitude, prefs.longitude, now).next ?: return
        val operation = Reminders.alarmIntent(context, AdhanReceiver::class.java, REQUEST) {
            putExtra(EXTRA_PRAYER, next.name.name)
        }
        Reminders.setAlarm(context, next.time, operation)
    }
}

class AdhanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = AppPrefs(context)
        val prayer = intent.getStringExtra(AdhanScheduler.EXTRA_PRAYER)
            ?.let { name -> Prayer.entries.firstOrNull { it.name == name } }
        if (prayer != null) {
            // The channel's sound is fixed once the channel exists, so a silent adhan is posted
            // silent on the same channel.
            Reminders.post(
                context, "adhan_channel_v3", AdhanScheduler.NOTIFICATION_ID,
                context.getString(R.string.adhan_notification_title, prayer.arabic),
                context.getString(R.string.adhan_notification_body, prefs.cityName),
                silent = !prefs.adhanSoundEnabled,
            )
        }
        AdhanScheduler.reschedule(context)
    }
}
