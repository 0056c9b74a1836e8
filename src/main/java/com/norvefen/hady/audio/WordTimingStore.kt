package com.norvefen.hady.audio

import android.content.Context
import com.google.gson.Gson

/**
 * Loads a reciter's bundled `timing/<asset>.json` and resolves per-word start
 * offsets (ms), keyed `"surah:ayah"`, in word order.
 *
 * Returns null when a reciter has no timing asset; a missing or unreadable asset
 * yields no timings.
 */
class WordTimingStore(private val context: Context) {

    private val gson = Gson()
    private val cache = HashMap<String, Map<String, List<Int>>>() // assetId -> ayah -> starts

    /** True if [reciterId] has a bundled timing asset. */
    fun hasTiming(reciterId: String): Boolean = timingAssetId(reciterId) != null

    /** Per-word start offsets (ms) for [surahId]:[ayahId], in word order, or null. */
    fun startsMs(reciterId: String, surahId: Int, ayahId: Int): List<Int>? {
        val asset = timingAssetId(reciterId) ?: return null
        // A failed load is cached as an empty map, so a broken asset is not reread for the life of
        // this store.
        val map = cache.getOrPut(asset) { load(asset) }
        return map["$surahId:$ayahId"]
    }

    /**
     * Several reciter ids can map to one asset id. The cache is keyed by asset, so those reciters
     * share one loaded map.
     */
    private fun timingAssetId(reciterId: String): String? = when (reciterId) {
        "minshawi" -> "minshawi"
        "husary_mujawwad" -> "husary_mujawwad"
        "husary" -> "husary"
        "alafasy" -> "alafasy"
        "shaatree" -> "shaatree"
        // Shares the husary_mujawwad timing
        "husary_mujawwad_hq" -> "husary_mujawwad"
        else -> null
    }

    private data class TimingRoot(val v: Int = 1, val words: Map<String, List<Int>>? = null)

    private fun load(assetId: String): Map<String, List<Int>> = runCatching {
        val json = context.assets.open("timing/$assetId.json").bufferedReader().use { it.readText() }
        // A file without a "words" field gives no timings. The version field is never checked.
        gson.fromJson(json, TimingRoot::class.java).words ?: emptyMap()
    }.getOrDefault(emptyMap())
}
