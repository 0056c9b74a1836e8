/*
 * Reads the bundled tafsir JSON asset once into an in-memory map keyed "surah:ayah", then answers
 * the note and per-ayah lookups from it on the IO dispatcher.
 */
package com.norvefen.hady.tafsir

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads brief tafsir notes from assets/tafsir/brief.json.
 */
class TafsirRepository(private val context: Context) {

    @Volatile
    private var map: Map<String, String>? = null

    @Volatile
    private var note: String = ""

    suspend fun note(): String = withContext(Dispatchers.IO) {
        ensureLoaded()
        note
    }

    suspend fun brief(surahId: Int, ayahId: Int): String? = withContext(Dispatchers.IO) {
        ensureLoaded()
        // The key must match the format built in ensureLoaded, so surah 2, ayah 255 looks up
        // "2:255"; an ayah with no entry yields null.
        map!!["$surahId:$ayahId"]
    }

    private fun ensureLoaded() {
        if (map != null) return
        val json = context.assets.open("tafsir/brief.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = Gson().fromJson(json, TafsirRootDto::class.java)
        // The note is assigned before the map, so a non-null map means the note is already filled.
        note = root.note
        map = root.items.associate { "${it.s}:${it.a}" to it.t }
    }
}
