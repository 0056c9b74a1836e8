/*
 * Maps each reciter, surah and ayah to an MP3 file in app-private storage and works out download
 * status by checking those files. Counts and completeness are read from disk on every call, with
 * nothing cached. A file counts only if it is a regular file larger than 1024 bytes, so empty or
 * truncated files are treated as missing.
 */
package com.norvefen.hady.audio

import android.content.Context
import com.norvefen.hady.quran.Surah
import java.io.File
import java.util.Locale

/**
 * Stores downloaded ayah MP3s under [filesDir]/audio_packs/{reciterId}/{surah3}{ayah3}.mp3.
 */
class OfflineAudioStore(context: Context) {

    private val root = File(context.filesDir, "audio_packs").apply { mkdirs() }

    fun ayahFile(reciterId: String, surahId: Int, ayahId: Int): File {
        // Creates the reciter directory even for read-only checks such as hasAyah.
        val dir = File(root, reciterId).apply { mkdirs() }
        // Zero-padded to three digits, e.g. surah 2 ayah 255 becomes "002255.mp3" (Latin digits in
        // every locale).
        val name = String.format(Locale.US, "%03d%03d.mp3", surahId, ayahId)
        return File(dir, name)
    }

    fun hasAyah(reciterId: String, surahId: Int, ayahId: Int): Boolean {
        val f = ayahFile(reciterId, surahId, ayahId)
        // The 1 KiB threshold counts zero-length or cut-off files as not downloaded.
        return f.isFile && f.length() > 1024L
    }

    fun countDownloaded(reciterId: String, surahId: Int, totalAyahs: Int): Int {
        var count = 0
        // Ayahs are numbered from 1; a totalAyahs of 0 gives an empty range and a count of 0.
        for (ayah in 1..totalAyahs) {
            if (hasAyah(reciterId, surahId, ayah)) count++
        }
        return count
    }

    fun countAllDownloaded(reciterId: String, surahs: List<Surah>): Int =
        surahs.sumOf { countDownloaded(reciterId, it.id, it.totalVerses) }

    fun totalAyahs(surahs: List<Surah>): Int = surahs.sumOf { it.totalVerses }

    /**
     * With totalAyahs 0 this returns true (0 >= 0).
     */
    fun isSurahComplete(reciterId: String, surahId: Int, totalAyahs: Int): Boolean =
        countDownloaded(reciterId, surahId, totalAyahs) >= totalAyahs

    fun isFullQuranComplete(reciterId: String, surahs: List<Surah>): Boolean {
        val total = totalAyahs(surahs)
        // Unlike isSurahComplete, an empty surah list (total 0) is never complete.
        return total > 0 && countAllDownloaded(reciterId, surahs) >= total
    }

    /**
     * Sums every file in the reciter folder, including small files that hasAyah rejects; returns 0
     * when the folder does not exist.
     */
    fun packBytes(reciterId: String): Long {
        val dir = File(root, reciterId)
        if (!dir.isDirectory) return 0L
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    fun deletePack(reciterId: String) {
        File(root, reciterId).deleteRecursively()
    }
}
