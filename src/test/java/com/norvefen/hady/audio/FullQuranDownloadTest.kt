/*
 * Downloads every ayah of the sample Quran for alafasy through the background worker, cancels
 * midway, then resumes against a second server. It checks work states, file modification times and
 * the posted notification. The first CdnStandIn answers each request after 40 ms so that progress
 * can be seen midway. Its close ends that server before the resume starts another.
 */
package com.norvefen.hady.audio

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import com.norvefen.hady.quran.QuranRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The whole (sample) Quran for one reciter, in the background through WorkManager. */
@RunWith(AndroidJUnit4::class)
class FullQuranDownloadTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun testWorkManager() {
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread; this setup
        // initializes WorkManager with that configuration before the test clicks anything.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /**
     * Unique work keeps one WorkInfo under UNIQUE_WORK; single() fails if there is none or there
     * are several.
     */
    private fun workState() = WorkManager.getInstance(ctx)
        .getWorkInfosForUniqueWork(FullQuranDownloadWorker.UNIQUE_WORK).get().single().state

    @Test
    fun fullDownloadShowsProgressCancelsResumesAndNotifiesWhenDone() {
        val surahs = runBlocking { QuranRepository(ctx).getSurahs() }
        // One expected file per ayah, across all surahs the repository lists.
        val all = surahs.flatMap { s -> (1..s.totalVerses).map { packFile("alafasy", s.id, it) } }
        rule.openPacksFromHome()

        val kept = CdnStandIn("alafasy", delayMs = 40).use {
            rule.clickInRow("alafasy", R.string.audio_download_full_bg)
            rule.await(progressMidway)
            rule.await(hasText(str(R.string.audio_download_bg_hint)))
            rule.clickInRow("alafasy", R.string.audio_download_cancel)
            rule.await(hasText(str(R.string.audio_download_cancelled)))
            rule.waitUntil(5_000) { workState() == WorkInfo.State.CANCELLED }
            // Taken inside use, so these are the files on disk when the cancel landed, each keyed
            // to its modification time.
            all.filter { it.exists() }.associateWith { it.lastModified() }
        }
        // Some files came down and some did not: at least one, and fewer than all.
        assertTrue(kept.size in 1 until all.size)

        // Resume fetches only what is missing, then posts the done notification.
        CdnStandIn("alafasy").use {
            rule.clickInRow("alafasy", R.string.audio_download_full_resume)
            rule.await(rule.row("alafasy") and hasText(str(R.string.audio_full_complete)), 60_000)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workState())
        assertTrue(all.all { it.length() > 1024 })
        // Unchanged modification times show that the resume skipped the kept files.
        kept.forEach { (f, time) -> assertEquals(f.name, time, f.lastModified()) }
        val done = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TEXT) == str(R.string.audio_download_full_done) }
        assertEquals("hady_audio_download", done.channelId)
    }
}
