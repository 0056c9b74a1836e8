package com.norvefen.hady.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs

/**
 * Morning and evening adhkar reminders at adhkarMorningHour:00 and adhkarEveningHour:00 while
 * adhkarNotifyEnabled. One alarm is kept, for whichever of the two comes first.
 */
object AdhkarNotifyScheduler {
    private const val REQUEST = 4
    internal const val NOTIFICATION_ID = 1004
    internal const val EXTRA_EVENING = "evening"

    fun reschedule(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = AppPrefs(context)
        Reminders.cancel(context, Reminders.alarmIntent(context, AdhkarNotifyReceiver::class.java, REQUEST))
        if (!prefs.adhkarNotifyEnabled) return
        val morning = Reminders.nextDaily(now, prefs.adhkarMorningHour)
        val evening = Reminders.nextDaily(now, prefs.adhkarEveningHour)
        val isEvening = evening < morning
        val operation = Reminders.alarmIntent(context, AdhkarNotifyReceiver::class.java, REQUEST) {
            putExtra(EXTRA_EVENING, isEvening)
        }
        Reminders.setAlarm(context, if (isEvening) evening else morning, operation)
    }
}

class AdhkarNotifyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val evening = intent.getBooleanExtra(AdhkarNotifyScheduler.EXTRA_EVENING, false)
        Reminders.post(
            context, "adhkar_channel", AdhkarNotifyScheduler.NOTIFICATION_ID,
            context.getString(if (evening) R.string.adhkar_notif_evening_title else R.string.adhkar_notif_morning_title),
            context.getString(if (evening) R.string.adhkar_notif_evening_body else R.string.adhkar_notif_morning_body),
            open = "adhkar",
        )
        AdhkarNotifyScheduler.reschedule(context)
    }
}
