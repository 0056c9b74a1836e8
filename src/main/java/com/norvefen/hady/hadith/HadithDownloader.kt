package com.norvefen.hady.hadith

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Downloads a full hadith edition from [OfflineHadithStore.remoteUrl] into [OfflineHadithStore.packFile].
 */
class HadithDownloader(private val store: OfflineHadithStore) {

    /**
     * Fetches the edition, reporting (bytes so far, total bytes) whenever the server sent a length.
     * Cancellation is checked between reads. A failure throws an IOException with no message (the
     * cause attached), so the caller shows its own failure text; only a complete download replaces
     * the pack file.
     */
    suspend fun ensureEdition(editionId: String, onProgress: (Long, Long) -> Unit) = withContext(Dispatchers.IO) {
        val dest = store.packFile(editionId)
        // The download goes to a ".part" file first, so dest never holds a partial pack.
        val tmp = File(dest.absolutePath + ".part")
        try {
            val conn = (URL(OfflineHadithStore.remoteUrl(editionId)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "HadyQuranSunnah/1.0 (Android; offline-cache)")
            }
            var total = -1L
            try {
                if (conn.responseCode !in 200..299) throw IOException()
                total = conn.contentLengthLong
                var done = 0L
                conn.inputStream.use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buf)
                            if (read < 0) break
                            out.write(buf, 0, read)
                            done += read
                            if (total > 0) onProgress(done, total)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            // A body that is cut short, or too small to be a pack, does not count as downloaded.
            if ((total > 0 && tmp.length() != total) || tmp.length() <= OfflineHadithStore.MIN_PACK_BYTES) throw IOException()
            if (!tmp.renameTo(dest)) {
                tmp.copyTo(dest, overwrite = true)
                tmp.delete()
            }
        } catch (e: Exception) {
            // Any failure removes the partial file; a failure after a cancel is reported as the cancel.
            tmp.delete()
            coroutineContext.ensureActive()
            throw IOException(null, e)
        }
    }
}
