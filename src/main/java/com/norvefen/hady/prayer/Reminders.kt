package com.norvefen.hady.prayer

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import java.util.Calendar

/** Alarm and notification plumbing shared by the four reminder schedulers and their receivers. */
internal object Reminders {

    /**
     * The broadcast an alarm delivers. Extras do not take part in PendingIntent matching, so the
     * same request code always names the same alarm and cancel finds it whatever extras it held.
     */
    fun alarmIntent(
        context: Context,
        receiver: Class<*>,
        requestCode: Int,
        extras: Intent.() -> Unit = {},
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        requestCode,
        Intent(context, receiver).apply(extras),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun cancel(context: Context, operation: PendingIntent) {
        context.getSystemService(AlarmManager::class.java).cancel(operation)
    }

    /** Exact where the app may schedule exact alarms (always below API 31), otherwise inexact. */
    fun setAlarm(context: Context, at: Long, operation: PendingIntent) {
        val am = context.getSystemService(AlarmManager::class.java)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
        }
    }

    /** Local time [hour]:[minute] on the day [daysAhead] days after the day of [now]. */
    fun atTime(now: Long, daysAhead: Int, hour: Int, minute: Int = 0): Long =
        Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_MONTH, daysAhead)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /** The first [hour]:[minute] strictly after [now]: today's, or tomorrow's once it has passed. */
    fun nextDaily(now: Long, hour: Int, minute: Int = 0): Long {
        val today = atTime(now, 0, hour, minute)
        return if (today > now) today else atTime(now, 1, hour, minute)
    }

    /**
     * Posts on [channel]; a tap opens MainActivity, with the "open" extra when [open] is given.
     * MainActivity reads that extra only when it is created, so the tap starts a fresh task.
     */
    fun post(
        context: Context,
        channel: String,
        id: Int,
        title: String,
        body: String,
        open: String? = null,
        silent: Boolean = false,
    ) {
        val launch = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (open != null) launch.putExtra("open", open)
        val tap = PendingIntent.getActivity(
            context, id, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setSilent(silent)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(id, notification)
    }
}
