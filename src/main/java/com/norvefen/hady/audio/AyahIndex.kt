package com.norvefen.hady.audio

import com.norvefen.hady.quran.Surah

/**
 * Maps a (surahId, ayahId) pair to a single flat ayah index, built from the
 * cumulative verse counts of the surahs ordered by id.
 */
object AyahIndex {

    @Volatile private var offsets: IntArray? = null

    /** Build the cumulative offsets once from the surah metadata. */
    fun ensure(surahs: List<Surah>) {
        if (offsets != null) return
        val arr = IntArray(surahs.size + 1)
        var sum = 0
        surahs.sortedBy { it.id }.forEach { s ->
            arr[s.id] = sum
            sum += s.totalVerses
        }
        offsets = arr
    }

    /** Absolute index, or [ayahId] unchanged if offsets are missing or the surah is unknown. */
    fun absolute(surahId: Int, ayahId: Int): Int {
        val off = offsets ?: return ayahId
        if (surahId !in 1 until off.size) return ayahId
        // Offsets start at 0, so (1, 1) gives 1; if surah 1 had 7 verses, (2, 5) would give 12.
        return off[surahId] + ayahId   // surah.id 1-based contiguous
    }
}
