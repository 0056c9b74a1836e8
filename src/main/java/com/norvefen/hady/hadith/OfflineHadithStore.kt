package com.norvefen.hady.hadith

import android.content.Context
import com.norvefen.hady.audio.AudioDownloader
import java.io.File

/**
 * Offline full Sahihs (Bukhari / Muslim). The Arabic text comes as one minified JSON
 * per book from [remoteUrl] and is stored locally for offline reading.
 */
class OfflineHadithStore(context: Context) {

    private val root = File(context.filesDir, "hadith_packs").apply { mkdirs() }

    fun packFile(editionId: String): File = File(root, "$editionId.json")

    fun hasPack(editionId: String): Boolean {
        val f = packFile(editionId)
        // Files of 50,000 bytes or fewer do not count as a pack, so a short or partial file reads
        // as missing.
        return f.isFile && f.length() > MIN_PACK_BYTES
    }

    /**
     * Returns 0 when no file exists and, unlike hasPack, applies no size floor.
     */
    fun packBytes(editionId: String): Long = packFile(editionId).let { if (it.isFile) it.length() else 0 }

    fun deletePack(editionId: String) {
        packFile(editionId).delete()
    }

    companion object {
        const val BUKHARI = "bukhari"
        const val MUSLIM = "muslim"

        /** A pack file must be larger than this to count as a pack. */
        const val MIN_PACK_BYTES = 50_000L

        /**
         * Unknown ids throw IllegalStateException, while displayName falls back to the raw id. The
         * "hady.cdn.base" property points the host at a stand-in (AudioDownloader.cdnBase).
         */
        fun remoteUrl(editionId: String): String = when (editionId) {
            BUKHARI -> "${AudioDownloader.cdnBase("https://cdn.jsdelivr.net")}/gh/fawazahmed0/hadith-api@1/editions/ara-bukhari.min.json"
            MUSLIM -> "${AudioDownloader.cdnBase("https://cdn.jsdelivr.net")}/gh/fawazahmed0/hadith-api@1/editions/ara-muslim.min.json"
            else -> error("unknown edition")
        }

        fun displayName(editionId: String): String = when (editionId) {
            BUKHARI -> "صحيح البخاري — كامل"
            MUSLIM -> "صحيح مسلم — كامل"
            else -> editionId
        }
    }
}
