package com.norvefen.hady.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Alarms do not survive a reboot and are set by the old clock, so all four are set again. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED -> {
                AdhanScheduler.reschedule(context)
                WirdScheduler.reschedule(context)
                OccasionScheduler.reschedule(context)
                AdhkarNotifyScheduler.reschedule(context)
            }
        }
    }
}
