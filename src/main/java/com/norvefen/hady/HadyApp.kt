/*
 * Sets up the app process at launch by registering four notification channels, then asking the
 * wird, adhan, occasion and adhkar schedulers to reschedule. Channels are registered first, so
 * anything the schedulers post has a channel ready. This runs on every process start, and
 * registering an existing channel id again does no harm.
 */
package com.norvefen.hady

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.net.Uri
import com.norvefen.hady.prayer.AdhanScheduler
import com.norvefen.hady.prayer.AdhkarNotifyScheduler
import com.norvefen.hady.prayer.OccasionScheduler
import com.norvefen.hady.prayer.WirdScheduler

class HadyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        createAdhanChannel()
        createWirdChannel()
        createOccasionChannel()
        createAdhkarChannel()
        WirdScheduler.reschedule(this)
        AdhanScheduler.reschedule(this)
        OccasionScheduler.reschedule(this)
        AdhkarNotifyScheduler.reschedule(this)
    }

    private fun createAdhanChannel() {
        // The channel plays the bundled adhan sound through the alarm stream.
        val soundUri = Uri.parse(
            "android.resource://$packageName/${R.raw.adhan_alert}"
        )
        // USAGE_ALARM ties the adhan's loudness to the alarm volume rather than the notification
        // volume.
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Once a channel exists, Android keeps its sound, vibration and importance. Registering it
        // again with the same id updates only the name and description, so new sound settings need
        // a new id.
        val channel = NotificationChannel(
            "adhan_channel_v3",
            getString(R.string.channel_adhan_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.channel_adhan_desc)
            enableVibration(true)
            setSound(soundUri, attrs)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun createWirdChannel() {
        // Default importance gives these reminders a sound but no heads-up pop-up, unlike the
        // adhan channel's high importance.
        val channel = NotificationChannel(
            "wird_channel",
            getString(R.string.channel_wird_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.channel_wird_desc)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun createOccasionChannel() {
        val channel = NotificationChannel(
            "occasion_channel",
            getString(R.string.channel_occasion_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.channel_occasion_desc)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun createAdhkarChannel() {
        val channel = NotificationChannel(
            "adhkar_channel",
            getString(R.string.channel_adhkar_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.channel_adhkar_desc)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
