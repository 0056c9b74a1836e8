/*
 * Keeps surah/ayah bookmarks as one JSON string in private shared preferences. Each change reads
 * the full list through all(), edits a copy and writes it all back through save(); nothing is
 * cached between calls.
 */
package com.norvefen.hady.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores bookmarks as JSON in shared preferences.
 */
class BookmarkStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun all(): List<Bookmark> {
        // A missing key, unparseable JSON or a JSON null each yield an empty list; otherwise
        // entries come back sorted newest first by createdAt.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching {
            val type = object : TypeToken<List<Bookmark>>() {}.type
            val list: List<Bookmark>? = gson.fromJson(raw, type)
            list.orEmpty().sortedByDescending { it.createdAt }
        }.getOrDefault(emptyList())
    }

    fun isBookmarked(surahId: Int, ayahId: Int): Boolean =
        all().any { it.surahId == surahId && it.ayahId == ayahId }

    /** Toggles and returns the new bookmarked state. */
    fun toggle(surahId: Int, ayahId: Int): Boolean {
        val current = all().toMutableList()
        val idx = current.indexOfFirst { it.surahId == surahId && it.ayahId == ayahId }
        // An existing match is removed and false returned; otherwise a new bookmark goes to the
        // front and true is returned.
        return if (idx >= 0) {
            current.removeAt(idx)
            save(current)
            false
        } else {
            current.add(0, Bookmark(surahId, ayahId))
            save(current)
            true
        }
    }

    fun add(surahId: Int, ayahId: Int) {
        if (isBookmarked(surahId, ayahId)) return
        val current = all().toMutableList()
        current.add(0, Bookmark(surahId, ayahId))
        save(current)
    }

    fun remove(surahId: Int, ayahId: Int) {
        val updated = all().filterNot { it.surahId == surahId && it.ayahId == ayahId }
        save(updated)
    }

    private fun save(list: List<Bookmark>) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY, gson.toJson(list)).apply()
    }

    companion object {
        private const val PREFS = "hady_bookmarks"
        private const val KEY = "bookmarks_json"
    }
}
