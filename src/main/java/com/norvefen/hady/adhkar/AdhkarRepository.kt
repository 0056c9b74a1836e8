/*
 * Reads the bundled adhkar JSON asset on the IO dispatcher and maps its parsed transfer objects
 * into the catalog model. It keeps the result in memory for later calls. Collection lookups and a
 * clock-based morning or evening suggestion build on that catalog.
 */
package com.norvefen.hady.adhkar

import android.content.Context
import com.google.gson.Gson
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdhkarRepository(private val context: Context) {

    /**
     * Stored after the first load that succeeds and never cleared; if load throws, the cache stays
     * null and the next call tries again.
     */
    @Volatile private var cache: AdhkarCatalog? = null

    suspend fun getCatalog(): AdhkarCatalog = withContext(Dispatchers.IO) {
        cache ?: load().also { cache = it }
    }

    /**
     * Null when no collection has this id; with duplicate ids the first one wins.
     */
    suspend fun collection(id: String): AdhkarCollection? =
        getCatalog().collections.firstOrNull { it.id == id }

    /** "morning" between 04:00-15:00, otherwise "evening". */
    fun suggestedCollectionId(): String {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Uses device local time: 14:59 gives morning, 15:00 gives evening.
        return if (hour in 4..14) "morning" else "evening"
    }

    private fun load(): AdhkarCatalog {
        val json = context.assets.open("adhkar/adhkar.json").bufferedReader().use {
            it.readText()
        }
        val dto = Gson().fromJson(json, RootDto::class.java)
        // Counts below 1 are raised to 1, so every item needs at least one repetition.
        return AdhkarCatalog(
            note = dto.note,
            collections = dto.collections.map { c ->
                AdhkarCollection(
                    id = c.id,
                    name = c.name,
                    items = c.items.map { AdhkarItem(it.t, it.c.coerceAtLeast(1), it.s) })
            }
        )
    }
}
