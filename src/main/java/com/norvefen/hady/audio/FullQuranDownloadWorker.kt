/*
 * Downloads every ayah for one reciter as a WorkManager job that runs in the foreground with a
 * progress notification. enqueue starts it as unique work, and cancel stops it. doWork reads the
 * reciter id from the input data, loads the surah list and marks FullDownloadProgress as running.
 * It then passes AudioDownloader a callback that updates both the shared progress record and the
 * notification after each step. Success, cancellation and other exceptions inside the try each end
 * by calling FullDownloadProgress.finish with a message.
 */
package com.norvefen.hady.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.norvefen.hady.R
import com.norvefen.hady.quran.QuranRepository
import java.util.concurrent.CancellationException

/**
 * Background worker that downloads the entire Quran for a reciter.
 * Runs as a foreground service so the large download survives backgrounding.
 */
class FullQuranDownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A request without a reciter id fails at once and is not retried.
        val reciterId = inputData.getString(KEY_RECITER) ?: return Result.failure()
        val reciter = ReciterCatalog.byId(reciterId)
        val store = OfflineAudioStore(applicationContext)
        val downloader = AudioDownloader(store)
        val surahs = QuranRepository(applicationContext).getSurahs()
        AyahIndex.ensure(surahs)
        FullDownloadProgress.setRunning(applicationContext, reciterId, true)
        val reciterName = reciter.nameAr

        return try {
            // Starts at 0 of 1 so the job is promoted to the foreground before the first file
            // arrives; a total of 0 would show an indeterminate bar.
            setForeground(buildForeground(0, 1, reciterName))
            downloader.downloadFullQuran(reciter, surahs) { downloaded, total, surahId ->
                FullDownloadProgress.update(applicationContext, reciterId, downloaded, total, surahId)
                // CoroutineWorker.setForeground is a suspend API.
                setForeground(buildForeground(downloaded, total, reciterName))
            }
            val done = applicationContext.getString(R.string.audio_download_full_done)
            FullDownloadProgress.finish(applicationContext, reciterId, done)
            notifyDone(done)
            Result.success()
        } catch (e: CancellationException) {
            val cancelled = applicationContext.getString(R.string.audio_download_cancelled)
            FullDownloadProgress.finish(applicationContext, reciterId, cancelled)
            Result.success()
        } catch (e: Exception) {
            val failed = e.message ?: applicationContext.getString(R.string.audio_download_fail)
            FullDownloadProgress.finish(applicationContext, reciterId, failed)
            Result.retry()
        }
    }

    /**
     * Expedited work runs as a foreground service before API 31, and WorkManager asks for this
     * notification before doWork starts.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        buildForeground(0, 1, ReciterCatalog.byId(inputData.getString(KEY_RECITER).orEmpty()).nameAr)

    /**
     * percent uses integer division: 3120 of 6236 gives 312000 / 6236 = 50. When total is 0 or
     * less, percent is 0 and the bar is indeterminate.
     */
    private fun buildForeground(downloaded: Int, total: Int, reciterName: String): ForegroundInfo {
        ensureChannel()
        val percent = if (total > 0) (downloaded * 100 / total) else 0
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(applicationContext.getString(R.string.audio_download_notif_title))
            .setContentText(
                applicationContext.getString(
                    R.string.audio_download_notif_body,
                    reciterName,
                    downloaded,
                    total,
                ),
            )
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, percent, total <= 0)
            .build()
        // The dataSync foreground-service type can only be passed from API 29; older versions use
        // the two-argument constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIF_ID, notification)
        }
    }

    /**
     * Uses its own ID so the final message does not overwrite the ongoing progress notification.
     * Auto-cancel removes it when tapped.
     */
    private fun notifyDone(message: String) {
        ensureChannel()
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(applicationContext.getString(R.string.audio_download_notif_title))
            .setContentText(message)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .build()
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_DONE_ID, notification)
    }

    /**
     * Runs before every notification is built. Creating a channel whose ID already exists only
     * updates its name and description; the importance stays as first set.
     */
    private fun ensureChannel() {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            applicationContext.getString(R.string.channel_download_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = applicationContext.getString(R.string.channel_download_desc)
        }
        nm.createNotificationChannel(channel)
    }

    companion object {
        const val KEY_RECITER = "reciter_id"
        const val UNIQUE_WORK = "hady_full_quran_download"
        private const val CHANNEL_ID = "hady_audio_download"
        private const val NOTIF_ID = 4201
        private const val NOTIF_DONE_ID = 4202

        /**
         * REPLACE cancels any unique work already running, so starting another reciter stops the
         * current download. If the expedited quota is used up, the request runs as normal work.
         */
        fun enqueue(context: Context, reciterId: String) {
            val request = OneTimeWorkRequestBuilder<FullQuranDownloadWorker>()
                .setInputData(workDataOf(KEY_RECITER to reciterId))
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

        /**
         * Cancelling work is asynchronous, so the progress record is finished here at once to show
         * the cancelled state. The worker's cancellation handler may write the same message again.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK)
            val p = FullDownloadProgress.snapshot(context)
            if (p.reciterId != null) {
                FullDownloadProgress.finish(
                    context,
                    p.reciterId,
                    context.getString(R.string.audio_download_cancelled),
                )
            }
        }
    }
}
