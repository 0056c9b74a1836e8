/*
 * Builds an in-memory hadith catalog from a bundled JSON asset, replacing or appending books with
 * downloaded full editions that OfflineHadithStore reports, and serves book lookup and text search
 * from it. getCatalog, getBook and search all read one volatile cache and fill it on first use on
 * the IO dispatcher. invalidate clears it so the next call rebuilds. Queries and hadith text both
 * pass through the companion normalize before comparison.
 */
package com.norvefen.hady.hadith

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the bundled hadith catalog from assets, swapping in downloaded full
 * editions where they are present on the device.
 */
class HadithRepository(private val context: Context) {

    /**
     * Null means not yet loaded. Two callers arriving together may both run load, and the last
     * assignment wins.
     */
    @Volatile
    private var cache: HadithCatalog? = null

    private val store = OfflineHadithStore(context)

    /**
     * Packs are only read inside load, so a pack downloaded after the cache is filled appears only
     * after this is called.
     */
    fun invalidate() {
        cache = null
    }

    fun packStore(): OfflineHadithStore = store

    suspend fun getCatalog(): HadithCatalog = withContext(Dispatchers.IO) {
        cache ?: load().also { cache = it }
    }

    suspend fun getBook(id: String): HadithBook? =
        getCatalog().books.firstOrNull { it.id == id }

    /**
     * Full-text search over normalized hadith text. Returns up to [limit]
     * (book, hadith) pairs.
     */
    suspend fun search(query: String, limit: Int = 80): List<Pair<HadithBook, HadithItem>> =
        withContext(Dispatchers.IO) {
            val norm = normalize(query.trim())
            // A one-letter query, or one made only of diacritics, normalizes to under two
            // characters and returns nothing rather than matching almost everything.
            if (norm.length < 2) return@withContext emptyList()
            val catalog = cache ?: load().also { cache = it }
            val out = ArrayList<Pair<HadithBook, HadithItem>>(limit)
            for (book in catalog.books) {
                for (item in book.hadiths) {
                    // Each hadith is normalized again on every search, so the cost grows with the
                    // whole catalog.
                    if (normalize(item.text).contains(norm)) {
                        out.add(book to item)
                        // Results keep book order, then hadith order, and the scan stops as soon
                        // as limit matches are found.
                        if (out.size >= limit) return@withContext out
                    }
                }
            }
            out
        }

    private fun load(): HadithCatalog {
        val json = context.assets
            .open("hadith/hadith.json")
            .bufferedReader()
            .use { it.readText() }
        val root = Gson().fromJson(json, HadithRootDto::class.java)
        val bookList = root.books.map { mapBook(it) }.toMutableList()
        replaceIfPack(bookList, OfflineHadithStore.BUKHARI, "صحيح البخاري — كامل", "النسخة الكاملة المحمّلة على الجهاز")
        replaceIfPack(bookList, OfflineHadithStore.MUSLIM, "صحيح مسلم — كامل", "النسخة الكاملة المحمّلة على الجهاز")
        return HadithCatalog(
            source = root.source,
            disclaimer = root.disclaimer,
            books = bookList,
        )
    }

    /**
     * Swap a downloaded full edition into the catalog in place of the
     * starter book (or append it if the JSON doesn't have that id).
     */
    private fun replaceIfPack(
        books: MutableList<HadithBook>,
        id: String,
        name: String,
        note: String,
    ) {
        if (!store.hasPack(id)) return
        val book = loadFawazEdition(id, name, note) ?: return
        val idx = books.indexOfFirst { it.id == id }
        // Replacing at the same index keeps the starter book's position in the list.
        if (idx >= 0) books[idx] = book else books.add(book)
    }

    /** Parses a downloaded edition file into a [HadithBook]; null if missing or unreadable. */
    private fun loadFawazEdition(id: String, name: String, note: String): HadithBook? {
        val file = store.packFile(id)
        if (!file.isFile) return null
        return runCatching {
            val root = JsonParser.parseString(file.readText()).asJsonObject
            val arr = root.getAsJsonArray("hadiths")
            val list = ArrayList<HadithItem>(arr.size())
            for (el in arr) {
                val o = el.asJsonObject
                val text = o["text"]?.asString?.trim().orEmpty()
                // Because short entries are skipped, the list.size + 1 fallback numbers only the
                // kept entries.
                if (text.length < 20) continue // drop empty/stub entries
                // Prefers arabicnumber, read as a float and truncated, so "12.5" gives 12. If it
                // does not parse, hadithnumber is used, then the position.
                val n = if (o.has("arabicnumber") && !o["arabicnumber"].isJsonNull)
                    o["arabicnumber"].asString.toFloatOrNull()?.toInt()
                        ?: o["hadithnumber"]?.asInt ?: list.size + 1
                else if (o.has("hadithnumber")) o["hadithnumber"].asInt else list.size + 1
                val ref = o.getAsJsonObject("reference")
                list.add(
                    HadithItem(
                        number = n,
                        text = text.replace("\u200F", "").replace("\u200E", "")
                            .replace("\u202B", "").replace("\u202C", ""),
                        book = ref?.get("book")?.asInt,
                        hadith = ref?.get("hadith")?.asInt,
                    )
                )
            }
            // Any parse or cast failure inside runCatching yields null, so replaceIfPack leaves
            // the starter book in place.
            HadithBook(id = id, name = name, note = note, hadiths = list)
        }.getOrNull()
    }

    private fun mapBook(b: HadithBookDto): HadithBook =
        HadithBook(
            id = b.id,
            name = b.name,
            note = b.note.orEmpty(),
            hadiths = b.hadiths.map {
                HadithItem(
                    number = it.n,
                    text = it.text,
                    book = it.book,
                    hadith = it.hadith,
                )
            },
        )

    companion object {
        private val diacritics = Regex("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]")

        /** Strip tashkeel (incl. Quranic marks) and unify alef/ta marbuta/alef maqsura
         *  so queries match common spelling/diacritic variants. Same normalizer for contents. */
        fun normalize(input: String): String =
            diacritics.replace(input, "")
                .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
                .replace('ة', 'ه').replace('ى', 'ي')
                .trim()
    }
}
