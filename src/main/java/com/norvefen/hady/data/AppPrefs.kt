/*
 * Wraps the private "hady_prefs" SharedPreferences file in typed properties, each reading its key
 * with a default and writing through apply(), so the write is queued to disk while later reads in
 * the same process see it at once. Numeric settings are clamped on both read and write, so a value
 * stored out of range still comes back inside its bounds. Enum settings are stored by name and
 * fall back to a default when the name no longer parses. The mushaf mode lives in two keys, a name
 * string and an older hifz boolean, which the setter updates together. Daily wird progress is a
 * comma-separated set of page numbers tied to a date key, and both wirdPagesDone and markWirdPage
 * call ensureWirdDay first so a new calendar day clears it.
 */
package com.norvefen.hady.data

import android.content.Context
import android.content.SharedPreferences
import com.norvefen.hady.audio.ReciterCatalog
import com.norvefen.hady.audio.ReciterStyle
import com.norvefen.hady.hifz.HifzSessionStore
import java.util.Calendar

/**
 * Several instances can exist, and they share state, because getSharedPreferences returns the same
 * underlying object for the same file name within a process.
 */
class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("hady_prefs", Context.MODE_PRIVATE)

    var lastSurahId: Int
        get() = prefs.getInt(KEY_LAST_SURAH, 1)
        set(value) = prefs.edit().putInt(KEY_LAST_SURAH, value).apply()

    var lastAyahId: Int
        get() = prefs.getInt(KEY_LAST_AYAH, 1)
        set(value) = prefs.edit().putInt(KEY_LAST_AYAH, value).apply()

    /**
     * Clamped to 1..604 on both sides: setting 700 saves 604, and a stored 0 reads back as 1.
     */
    var lastPage: Int
        get() = prefs.getInt(KEY_LAST_PAGE, 1).coerceIn(1, 604)
        set(value) = prefs.edit().putInt(KEY_LAST_PAGE, value.coerceIn(1, 604)).apply()

    var adhanEnabled: Boolean
        get() = prefs.getBoolean(KEY_ADHAN, true)
        set(value) = prefs.edit().putBoolean(KEY_ADHAN, value).apply()

    /** Play the adhan sound. */
    var adhanSoundEnabled: Boolean
        get() = prefs.getBoolean(KEY_ADHAN_SOUND, true)
        set(value) = prefs.edit().putBoolean(KEY_ADHAN_SOUND, value).apply()

    var cityName: String
        get() = prefs.getString(KEY_CITY, "مكة المكرمة") ?: "مكة المكرمة"
        set(value) = prefs.edit().putString(KEY_CITY, value).apply()

    /**
     * SharedPreferences has no double type, so the coordinate is kept as the Long holding its IEEE
     * 754 bits, which avoids the precision a float would lose; the default is encoded the same
     * way, so an absent key decodes to exactly that value.
     */
    var latitude: Double
        get() = Double.fromBits(prefs.getLong(KEY_LAT, 21.4225.toRawBits()))
        set(value) = prefs.edit().putLong(KEY_LAT, value.toRawBits()).apply()

    var longitude: Double
        get() = Double.fromBits(prefs.getLong(KEY_LNG, 39.8262.toRawBits()))
        set(value) = prefs.edit().putLong(KEY_LNG, value.toRawBits()).apply()

    /**
     * Bounded by the companion's MIN_FONT_SP..MAX_FONT_SP, so 50 is saved as 42 and 10 as 18.
     */
    var quranFontSp: Int
        get() = prefs.getInt(KEY_FONT_SP, DEFAULT_FONT_SP).coerceIn(MIN_FONT_SP, MAX_FONT_SP)
        set(value) = prefs.edit().putInt(KEY_FONT_SP, value.coerceIn(MIN_FONT_SP, MAX_FONT_SP)).apply()

    /**
     * The legacy hifz boolean gives the mode when the key is absent or the stored string is not a
     * valid MushafMode name.
     */
    var mushafMode: MushafMode
        get() {
            // With no mushaf_mode key, getString returns fromLegacy.name, so a store holding only
            // hifz_mode = true reads as HIFZ. A stored name that matches no constant makes valueOf
            // throw, and runCatching turns that into the same legacy-derived mode.
            val legacyHifz = prefs.getBoolean(KEY_HIFZ_MODE, false)
            val fromLegacy = if (legacyHifz) MushafMode.HIFZ else MushafMode.READING
            return runCatching {
                MushafMode.valueOf(prefs.getString(KEY_MUSHAF_MODE, fromLegacy.name)!!)
            }.getOrDefault(fromLegacy)
        }
        set(value) = prefs.edit()
            .putString(KEY_MUSHAF_MODE, value.name)
            .putBoolean(KEY_HIFZ_MODE, value == MushafMode.HIFZ)
            .apply()

    /**
     * Has no key of its own and is derived from mushafMode. Setting false always yields READING,
     * so a TAJWEED mode also becomes READING. Both directions go through mushafMode's setter,
     * which writes mushaf_mode and hifz_mode in one edit so the two keys stay in step.
     */
    var hifzMode: Boolean
        get() = mushafMode == MushafMode.HIFZ
        set(value) {
            mushafMode = if (value) MushafMode.HIFZ else MushafMode.READING
        }

    /**
     * The bounds come from HifzSessionStore, so changing them there also re-clamps already stored
     * values on the next read.
     */
    var hifzRepeats: Int
        get() = prefs.getInt(KEY_HIFZ_REPEATS, HifzSessionStore.DEFAULT_REPEATS).coerceIn(HifzSessionStore.MIN_REPEATS, HifzSessionStore.MAX_REPEATS)
        set(value) = prefs.edit().putInt(KEY_HIFZ_REPEATS, value.coerceIn(HifzSessionStore.MIN_REPEATS, HifzSessionStore.MAX_REPEATS)).apply()

    /**
     * Falls back to ReciterCatalog's TILAWA default when nothing is stored, and the elvis repeats
     * that fallback for a null returned by getString. The id is not checked against the catalog
     * here.
     */
    var tilawaReciterId: String
        get() = prefs.getString(KEY_TILAWA_RECITER, ReciterCatalog.defaultFor(ReciterStyle.TILAWA).id)
            ?: ReciterCatalog.defaultFor(ReciterStyle.TILAWA).id
        set(value) = prefs.edit().putString(KEY_TILAWA_RECITER, value).apply()

    var tajweedReciterId: String
        get() = prefs.getString(KEY_TAJWEED_RECITER, ReciterCatalog.defaultFor(ReciterStyle.TAJWEED).id)
            ?: ReciterCatalog.defaultFor(ReciterStyle.TAJWEED).id
        set(value) = prefs.edit().putString(KEY_TAJWEED_RECITER, value).apply()

    /**
     * A missing or unrecognised stored name yields SYSTEM instead of throwing.
     */
    var themePreference: ThemePreference
        get() = runCatching {
            ThemePreference.valueOf(prefs.getString(KEY_THEME, ThemePreference.SYSTEM.name)!!)
        }.getOrDefault(ThemePreference.SYSTEM)
        set(value) = prefs.edit().putString(KEY_THEME, value.name).apply()

    /**
     * An unrecognised stored name yields DAY.
     */
    var mushafPageStyle: MushafPageStyle
        get() = runCatching {
            MushafPageStyle.valueOf(prefs.getString(KEY_MUSHAF_PAGE, MushafPageStyle.DAY.name)!!)
        }.getOrDefault(MushafPageStyle.DAY)
        set(value) = prefs.edit().putString(KEY_MUSHAF_PAGE, value.name).apply()

    var hideReaderFab: Boolean
        get() = prefs.getBoolean(KEY_HIDE_FAB, false)
        set(value) = prefs.edit().putBoolean(KEY_HIDE_FAB, value).apply()

    var eyeComfort: Boolean
        get() = prefs.getBoolean(KEY_EYE_COMFORT, true)
        set(value) = prefs.edit().putBoolean(KEY_EYE_COMFORT, value).apply()

    var wirdEnabled: Boolean
        get() = prefs.getBoolean(KEY_WIRD_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_WIRD_ENABLED, value).apply()

    var wirdPagesPerDay: Int
        get() = prefs.getInt(KEY_WIRD_PAGES, 4).coerceIn(1, 40)
        set(value) = prefs.edit().putInt(KEY_WIRD_PAGES, value.coerceIn(1, 40)).apply()

    /**
     * Hour and minute are separate keys, clamped to 0..23 and 0..59, with a default of 21:00.
     */
    var wirdHour: Int
        get() = prefs.getInt(KEY_WIRD_HOUR, 21).coerceIn(0, 23)
        set(value) = prefs.edit().putInt(KEY_WIRD_HOUR, value.coerceIn(0, 23)).apply()

    var wirdMinute: Int
        get() = prefs.getInt(KEY_WIRD_MINUTE, 0).coerceIn(0, 59)
        set(value) = prefs.edit().putInt(KEY_WIRD_MINUTE, value.coerceIn(0, 59)).apply()

    /** Playback speed for audio (0.75x – 1.25x). */
    var playbackSpeed: Float
        get() = prefs.getFloat(KEY_PLAYBACK_SPEED, 1f).coerceIn(0.75f, 1.25f)
        set(value) = prefs.edit().putFloat(KEY_PLAYBACK_SPEED, value.coerceIn(0.75f, 1.25f)).apply()

    /** Repeat count in muallim mode (1 – 5). */
    var muallimRepeats: Int
        get() = prefs.getInt(KEY_MUALLIM_REPEATS, 2).coerceIn(1, 5)
        set(value) = prefs.edit().putInt(KEY_MUALLIM_REPEATS, value.coerceIn(1, 5)).apply()

    var muallimMode: Boolean
        get() = prefs.getBoolean(KEY_MUALLIM, false)
        set(value) = prefs.edit().putBoolean(KEY_MUALLIM, value).apply()

    /** Open the app to the last read page on launch. */
    var autoOpenLastReading: Boolean
        get() = prefs.getBoolean(KEY_AUTO_OPEN_LAST, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_OPEN_LAST, value).apply()

    /** Notify occasion greetings. */
    var occasionNotifyEnabled: Boolean
        get() = prefs.getBoolean(KEY_OCCASION_NOTIFY, true)
        set(value) = prefs.edit().putBoolean(KEY_OCCASION_NOTIFY, value).apply()

    var occasionNotifyHour: Int
        get() = prefs.getInt(KEY_OCCASION_HOUR, 9).coerceIn(0, 23)
        set(value) = prefs.edit().putInt(KEY_OCCASION_HOUR, value.coerceIn(0, 23)).apply()

    /** Daily morning/evening adhkar reminder. */
    var adhkarNotifyEnabled: Boolean
        get() = prefs.getBoolean(KEY_ADHKAR_NOTIFY, false)
        set(value) = prefs.edit().putBoolean(KEY_ADHKAR_NOTIFY, value).apply()

    var adhkarMorningHour: Int
        get() = prefs.getInt(KEY_ADHKAR_MORNING, 7).coerceIn(0, 23)
        set(value) = prefs.edit().putInt(KEY_ADHKAR_MORNING, value.coerceIn(0, 23)).apply()

    var adhkarEveningHour: Int
        get() = prefs.getInt(KEY_ADHKAR_EVENING, 18).coerceIn(0, 23)
        set(value) = prefs.edit().putInt(KEY_ADHKAR_EVENING, value.coerceIn(0, 23)).apply()

    /** Whether the mushaf integrity notice at 113 has been seen. */
    var seenMushafIntegrity113: Boolean
        get() = prefs.getBoolean(KEY_SEEN_MUSHAF_INTEGRITY_113, false)
        set(value) = prefs.edit().putBoolean(KEY_SEEN_MUSHAF_INTEGRITY_113, value).apply()

    /**
     * TAJWEED has its own reciter, and every other mode, HIFZ included, uses the tilawa reciter.
     */
    fun reciterIdFor(mode: MushafMode): String = when (mode) {
        MushafMode.TAJWEED -> tajweedReciterId
        else -> tilawaReciterId
    }

    /**
     * Builds a zero-padded year-month-day string from the device's default calendar and time zone.
     * Calendar.MONTH is zero-based, hence the +1, so month index 3 prints as 04.
     */
    fun todayKey(): String {
        val c = Calendar.getInstance()
        return "%04d-%02d-%02d".format(
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH),
        )
    }

    /** Reset daily wird set when the calendar day changes. */
    fun ensureWirdDay() {
        val today = todayKey()
        // The day and the emptied page set go in one edit, so the set is never kept under a stale
        // day.
        if (prefs.getString(KEY_WIRD_DAY, "") != today) {
            prefs.edit().putString(KEY_WIRD_DAY, today).putString(KEY_WIRD_PAGES_SET, "").apply()
        }
    }

    fun wirdPagesDone(): Int {
        ensureWirdDay()
        val set = prefs.getString(KEY_WIRD_PAGES_SET, "") ?: ""
        // Counts non-blank entries, so "3,7" gives 2. The blank check comes first because
        // splitting an empty string yields one blank piece.
        return if (set.isBlank()) 0 else set.split(',').count { it.isNotBlank() }
    }

    fun markWirdPage(page: Int): Boolean {
        ensureWirdDay()
        // Pages are clamped like lastPage, so 0 is recorded as page 1.
        val p = page.coerceIn(1, 604)
        val pages = (prefs.getString(KEY_WIRD_PAGES_SET, "") ?: "")
            .split(',').filter { it.isNotBlank() }.toMutableSet()
        // A page already done today returns false and writes nothing. With "3,7", marking 7
        // returns false, while marking 9 saves "3,7,9" and returns true, because toMutableSet
        // keeps insertion order.
        if (pages.contains(p.toString())) return false
        pages.add(p.toString())
        prefs.edit().putString(KEY_WIRD_PAGES_SET, pages.joinToString(",")).apply()
        return true
    }

    /**
     * Key strings are private, and renaming one orphans any value saved under the old name. The
     * font limits are public, unlike the keys.
     */
    companion object {
        private const val KEY_LAST_SURAH = "last_surah"
        private const val KEY_LAST_AYAH = "last_ayah"
        private const val KEY_LAST_PAGE = "last_page"
        private const val KEY_ADHAN = "adhan_enabled"
        private const val KEY_ADHAN_SOUND = "adhan_sound"
        private const val KEY_CITY = "city_name"
        private const val KEY_LAT = "latitude"
        private const val KEY_LNG = "longitude"
        private const val KEY_FONT_SP = "quran_font_sp"
        private const val KEY_HIFZ_MODE = "hifz_mode"
        private const val KEY_MUSHAF_MODE = "mushaf_mode"
        private const val KEY_HIFZ_REPEATS = "hifz_repeats"
        private const val KEY_TILAWA_RECITER = "tilawa_reciter"
        private const val KEY_TAJWEED_RECITER = "tajweed_reciter"
        private const val KEY_THEME = "theme_pref"
        private const val KEY_MUSHAF_PAGE = "mushaf_page_style"
        private const val KEY_HIDE_FAB = "hide_reader_fab"
        private const val KEY_EYE_COMFORT = "eye_comfort"
        private const val KEY_WIRD_ENABLED = "wird_enabled"
        private const val KEY_SEEN_MUSHAF_INTEGRITY_113 = "seen_mushaf_integrity_113"
        private const val KEY_WIRD_PAGES = "wird_pages"
        private const val KEY_WIRD_HOUR = "wird_hour"
        private const val KEY_WIRD_MINUTE = "wird_minute"
        private const val KEY_WIRD_DAY = "wird_day"
        private const val KEY_WIRD_PAGES_SET = "wird_pages_set"
        private const val KEY_PLAYBACK_SPEED = "playback_speed"
        private const val KEY_MUALLIM = "muallim_mode"
        private const val KEY_MUALLIM_REPEATS = "muallim_repeats"
        private const val KEY_AUTO_OPEN_LAST = "auto_open_last_reading"
        private const val KEY_OCCASION_NOTIFY = "occasion_notify"
        private const val KEY_OCCASION_HOUR = "occasion_notify_hour"
        private const val KEY_ADHKAR_NOTIFY = "adhkar_notify"
        private const val KEY_ADHKAR_MORNING = "adhkar_morning_hour"
        private const val KEY_ADHKAR_EVENING = "adhkar_evening_hour"
        const val MIN_FONT_SP = 18
        const val MAX_FONT_SP = 42
        const val DEFAULT_FONT_SP = 28
        const val FONT_STEP = 2
    }
}
