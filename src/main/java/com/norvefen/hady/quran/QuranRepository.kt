package com.norvefen.hady.quran

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline Quran data read from the bundled assets:
 *
 *  1. `quran/quran.json` – every surah with its verses.
 *  2. `quran/mushaf_index.json` – Madani mushaf layout: `pages` = page → ayahs,
 *     `juzs` = juz boundaries, `surahs` = surah → page/juz spans + type.
 *
 * Exposes surahs/ayahs, a Madani page→ayahs map, juz/surah boundaries and search. Verse text
 * is keyed by surah:ayah so pages can reference it without re-parsing per surah. All parsing
 * is lazy and runs on Dispatchers.IO.
 */
class QuranRepository(private val context: Context) {

    @Volatile private var cache: List<Surah>? = null
    @Volatile private var indexCache: MushafIndex? = null
    @Volatile private var verseText: Map<String, String>? = null // "surah:ayah" -> text

    suspend fun getSurahs(): List<Surah> = withContext(Dispatchers.IO) {
        ensureTextLoaded()
        // This is non-null because ensureTextLoaded has just assigned it on this call path.
        cache!!
    }

    suspend fun getSurah(id: Int): Surah? = getSurahs().firstOrNull { it.id == id }

    /** Madani mushaf layout index (pages/Juz/surah spans). */
    suspend fun getIndex(): MushafIndex = withContext(Dispatchers.IO) {
        indexCache ?: loadIndex().also { indexCache = it }
    }

    /** Verse text for a surah:ayah, or null if absent. */
    suspend fun verseText(surahId: Int, ayahId: Int): String? = withContext(Dispatchers.IO) {
        ensureTextLoaded()
        verseText!!["$surahId:$ayahId"]
    }

    /**
     * A Madani mushaf page's ayahs with their [AyahRef] preserved in mushaf reading order,
     * each paired with its text. Returns an empty list for an unknown page.
     */
    suspend fun pageVerses(pageNumber: Int): List<Pair<AyahRef, String>> =
        withContext(Dispatchers.IO) {
            ensureTextLoaded()
            // The index is loaded lazily here as in getIndex, so pages work even if getIndex was
            // never called.
            val index = indexCache ?: loadIndex().also { indexCache = it }
            val page = index.page(pageNumber) ?: return@withContext emptyList()
            page.ayahs.map { ref ->
                // A layout ref with no text is a corrupt dataset: dropping it would shift every
                // later verse in reading order, so fail loud naming the ref and page.
                val text = verseText!!["${ref.surahId}:${ref.ayahId}"]
                    ?: throw MissingAyahException(ref.surahId, ref.ayahId, pageNumber)
                ref to text
            }
        }

    /** One search hit: a surah:ayah whose text contains a match, with its page. */
    data class AyahHit(
        val surahId: Int, val ayahId: Int, val surahName: String, val text: String, val page: Int,
    )

    /**
     * Finds ayahs containing [query] (diacritic/alif-normalised substring, so typing
     * "بسم" matches the vowelled "بِسْمِ"). Scans the bundled text and returns up to [limit]
     * hits in mushaf order; queries shorter than two characters return nothing.
     */
    suspend fun searchAyahs(query: String, limit: Int = 80): List<AyahHit> =
        withContext(Dispatchers.IO) {
            val q = normalizeArabic(query.trim())
            // The length check runs after normalisation, so a query of only diacritics or tatweel
            // returns nothing.
            if (q.length < 2) return@withContext emptyList()
            ensureTextLoaded()
            val index = indexCache ?: loadIndex().also { indexCache = it }
            val nameById = index.surahs.associate { it.id to it.name }
            val hits = ArrayList<AyahHit>(limit)
            for (s in cache!!) {
                for (v in s.verses) {
                    // Both sides go through normalizeArabic, so "أ" in the text matches "ا" in the
                    // query. Each verse is re-normalised on every search.
                    if (normalizeArabic(v.text).contains(q)) {
                        // Prefers the index's surah name and falls back to the one in quran.json.
                        hits += AyahHit(s.id, v.id, nameById[s.id] ?: s.name, v.text,
                            index.pageOf(s.id, v.id))
                        // Returns as soon as the cap is reached, so later surahs are not scanned.
                        if (hits.size >= limit) return@withContext hits
                    }
                }
            }
            hits
        }

    private fun ensureTextLoaded() {
        // Both caches must be set to skip loading; cache is written before verseText, so a reader
        // that sees only cache reloads. Concurrent first calls may each parse the asset and
        // overwrite with equal data.
        if (cache != null && verseText != null) return
        val surahs = loadSurahs()
        cache = surahs
        verseText = buildMap {
            // Keys use the same "surah:ayah" format as the lookups; a duplicate verse id within a
            // surah keeps the last text.
            for (s in surahs) for (v in s.verses) put("${s.id}:${v.id}", v.text)
        }
    }

    companion object {
        // Arabic marks to strip for search (harakat, tanween, shadda/sukun/maddah,
        // superscript alef, quranic annotation signs).
        private val diacritics = Regex("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]")

        /**
         * Maps أ/إ/آ/ٱ to ا, ة to ه, ى to ي, and drops tatweel and marks. For example, "بِسْمِ"
         * becomes "بسم" and the Uthmani "ٱلرَّحۡمَٰنِ" becomes "الرحمن".
         */
        fun normalizeArabic(input: String): String = input
            .replace(diacritics, "")
            .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627')
            .replace('\u0671', '\u0627')
            .replace('\u0629', '\u0647').replace('\u0649', '\u064a')
            .replace("\u0640", "")
            .trim()
    }

    private fun loadSurahs(): List<Surah> {
        val json = context.assets.open("quran/quran.json").bufferedReader().use { it.readText() }
        // A TypeToken keeps the List element type, which erasure would otherwise lose to Gson.
        val type = object : TypeToken<List<SurahDto>>() {}.type
        val dtos: List<SurahDto> = Gson().fromJson(json, type)
        return dtos.map { dto ->
            Surah(
                id = dto.id,
                name = dto.name,
                transliteration = dto.transliteration,
                type = dto.type,
                totalVerses = dto.totalVerses,
                verses = dto.verses.map { Verse(it.id, it.text) },
            )
        }
    }

    private fun loadIndex(): MushafIndex {
        val json = context.assets.open("quran/mushaf_index.json").bufferedReader().use { it.readText() }
        val dto = Gson().fromJson(json, MushafIndexDto::class.java)
        return MushafIndex(
            pageCount = dto.pageCount,
            juzCount = dto.juzCount,
            pages = dto.pages.map { p ->
                MadaniPage(p.page, p.ayahs.map { AyahRef(it.s, it.a) })
            },
            juzs = dto.juzs.map { j ->
                JuzInfo(j.juz, AyahRef(j.start.s, j.start.a), AyahRef(j.end.s, j.end.a),
                    j.pageStart, j.pageEnd, j.ayahCount)
            },
            surahs = dto.surahs.map { s ->
                SurahIndexInfo(s.id, s.name, s.transliteration, s.type, s.totalVerses,
                    s.pageStart, s.pageEnd, s.juzStart, s.juzEnd)
            },
        )
    }
}
