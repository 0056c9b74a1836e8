/*
 * Persists a reciter's full-download progress in one private SharedPreferences file so any
 * component can read it back through snapshot. setRunning, update and finish each record the
 * reciter id and running flag in a single edit; update also stores counts and the current surah,
 * and finish stores a result message.
 */
package com.norvefen.hady.audio

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** Persisted progress of a reciter's full download. */
object FullDownloadProgress {
    private const val PREFS = "hady_full_download"
    private const val KEY_RECITER = "reciter_id"
    private const val KEY_DONE = "done"
    private const val KEY_TOTAL = "total"
    private const val KEY_SURAH = "surah"
    private const val KEY_RUNNING = "running"
    private const val KEY_MESSAGE = "message"

    /**
     * Stopping blanks the message but keeps done, total and surah, so the last counts stay
     * readable.
     */
    fun setRunning(context: Context, reciterId: String, running: Boolean) {
        prefs(context).edit {
            putString(KEY_RECITER, reciterId)
            putBoolean(KEY_RUNNING, running)
            if (!running) putString(KEY_MESSAGE, "")
        }
    }

    /**
     * Marks running true, so an update arriving after finish shows the download as running again.
     */
    fun update(context: Context, reciterId: String, done: Int, total: Int, surahId: Int) {
        prefs(context).edit {
            putString(KEY_RECITER, reciterId)
            putInt(KEY_DONE, done)
            putInt(KEY_TOTAL, total)
            putInt(KEY_SURAH, surahId)
            putBoolean(KEY_RUNNING, true)
        }
    }

    fun finish(context: Context, reciterId: String, message: String) {
        prefs(context).edit {
            putString(KEY_RECITER, reciterId)
            putBoolean(KEY_RUNNING, false)
            putString(KEY_MESSAGE, message)
        }
    }

    /**
     * Afterwards snapshot returns the defaults: null reciter, zero counts, not running, empty
     * message.
     */
    fun clear(context: Context) {
        prefs(context).edit { clear() }
    }

    fun snapshot(context: Context): Snapshot {
        val p = prefs(context)
        return Snapshot(
            reciterId = p.getString(KEY_RECITER, null),
            done = p.getInt(KEY_DONE, 0),
            total = p.getInt(KEY_TOTAL, 0),
            surahId = p.getInt(KEY_SURAH, 0),
            running = p.getBoolean(KEY_RUNNING, false),
            message = p.getString(KEY_MESSAGE, "") ?: "",
        )
    }

    data class Snapshot(
        val reciterId: String?,
        val done: Int,
        val total: Int,
        val surahId: Int,
        val running: Boolean,
        val message: String,
    )

    /**
     * Uses the application context, so any caller's context opens the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
