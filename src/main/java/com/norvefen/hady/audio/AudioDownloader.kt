/*
 * Downloads per-ayah recitation audio into the files that OfflineAudioStore gives for each
 * reciter, surah and ayah. ensureAyah is the single unit of work: it returns a cached file or
 * fetches one over HTTP. downloadSurah and downloadFullQuran loop over it, check for cancellation
 * before each ayah and report progress after it. remoteUrl builds the address in the path layout
 * of the reciter's CDN, and cdnBase can swap in another host from a system property.
 */
package com.norvefen.hady.audio

import com.norvefen.hady.quran.Surah
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Downloads per-ayah Quran audio into the offline audio store.
 */
class AudioDownloader(private val store: OfflineAudioStore) {

    suspend fun ensureAyah(
        reciter: Reciter,
        surahId: Int,
        ayahId: Int,
        absoluteAyah: Int
    ): File = withContext(Dispatchers.IO) {
        val dest = store.ayahFile(reciter.id, surahId, ayahId)
        // Any existing file over 1024 bytes counts as complete, which matches the size check after
        // download.
        if (dest.isFile && dest.length() > 1024) return@withContext dest
        val url = remoteUrl(reciter, surahId, ayahId, absoluteAyah)
        // Writing to a ".part" sibling means a partial transfer is never left at dest.
        val tmp = File(dest.absolutePath + ".part")
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                requestMethod = "GET"
                setRequestProperty("User-Agent", "HadyQuranSunnah/1.0 (Android; offline-cache)")
            }
            val code = conn.responseCode
            // Any non-2xx status, after redirects are followed, is raised as an
            // IllegalStateException through error.
            if (code !in 200..299) {
                conn.disconnect()
                error("تعذر التحميل ($code)")
            }
            conn.inputStream.use { input ->
                tmp.outputStream().use { out -> input.copyTo(out) }
            }
            conn.disconnect()
            if (tmp.length() < 1024) {
                tmp.delete()
                error("ملف الصوت قصير جداً")
            }
            if (dest.exists()) dest.delete()
            // If the rename fails, the bytes are copied over instead.
            if (!tmp.renameTo(dest)) {
                tmp.copyTo(dest, overwrite = true)
                tmp.delete()
            }
            dest
        } catch (e: Exception) {
            tmp.delete()
            throw e
        }
    }

    suspend fun downloadSurah(
        reciter: Reciter,
        surahId: Int,
        ayahCount: Int,
        absoluteOf: (Int) -> Int,
        onProgress: (Int, Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        // If ayahCount is 0, nothing is fetched and no progress is reported.
        for (ayah in 1..ayahCount) {
            coroutineContext.ensureActive()
            val abs = absoluteOf(ayah)
            ensureAyah(reciter, surahId, ayah, abs)
            onProgress(ayah, ayahCount)
        }
    }

    suspend fun downloadFullQuran(
        reciter: Reciter,
        surahs: List<Surah>,
        onProgress: suspend (done: Int, total: Int, surahId: Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        val ordered = surahs.sortedBy { it.id }
        // The minimum of 1 gives a total of 1 for an empty list, though onProgress is then never
        // called.
        val total = ordered.sumOf { it.totalVerses }.coerceAtLeast(1)
        var done = 0
        for (surah in ordered) {
            for (ayah in 1..surah.totalVerses) {
                coroutineContext.ensureActive()
                // Ayahs that are already stored are skipped but still counted in done, so progress
                // reaches total on a resumed run.
                if (!store.hasAyah(reciter.id, surah.id, ayah)) {
                    val abs = AyahIndex.absolute(surah.id, ayah)
                    ensureAyah(reciter, surah.id, ayah, abs)
                }
                done++
                onProgress(done, total, surah.id)
            }
        }
    }

    companion object {
        /**
         * The JVM system property "hady.cdn.base" (e.g. http://127.0.0.1:8765), when set, replaces
         * the CDN's scheme and host; the path stays the real one, so a local stand-in serves it.
         */
        fun cdnBase(realHost: String): String =
            System.getProperty("hady.cdn.base")?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: realHost

        fun remoteUrl(
            reciter: Reciter,
            surahId: Int,
            ayahId: Int,
            absoluteAyah: Int
        ): String = when (reciter.cdn) {
            // This layout is keyed by the ayah's absolute number and the reciter's bitrate.
            AudioCdn.ISLAMIC_NETWORK ->
                "${cdnBase("https://cdn.islamic.network")}/quran/audio/${reciter.bitrate}/${reciter.path}/$absoluteAyah.mp3"
            // The file name is surah and ayah, each zero-padded to three digits: surah 2, ayah 255
            // gives "002255.mp3".
            AudioCdn.EVERY_AYAH ->
                "${cdnBase("https://everyayah.com")}/data/${reciter.path}/" +
                    String.format(Locale.US, "%03d%03d.mp3", surahId, ayahId)
        }
    }
}
