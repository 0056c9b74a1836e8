package com.norvefen.hady.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs

/** Daily wird reminder at wirdHour:wirdMinute while wirdEnabled. */
object WirdScheduler {
    private const val REQUEST = 2
    internal const val NOTIFICATION_ID = 1002

    fun reschedule(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = AppPrefs(context)
        val operation = Reminders.alarmIntent(context, WirdReceiver::class.java, REQUEST)
        Reminders.cancel(context, operation)
        if (!prefs.wirdEnabled) return
        Reminders.setAlarm(context, Reminders.nextDaily(now, prefs.wirdHour, prefs.wirdMinute), operation)
    }
}

class WirdReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = AppPrefs(context)
        Reminders.post(
            context, "wird_channel", WirdScheduler.NOTIFICATION_ID,
            context.getString(R.string.wird_notification_title),
            context.getString(R.string.wird_notification_body, prefs.wirdPagesPerDay),
        )
        WirdScheduler.reschedule(context)
    }
}
