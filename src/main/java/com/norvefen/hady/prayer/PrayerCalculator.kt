package com.norvefen.hady.prayer

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The five daily prayers plus sunrise, in the order of the day. */
enum class Prayer(val arabic: String) {
    FAJR("الفجر"),
    SUNRISE("الشروق"),
    DHUHR("الظهر"),
    ASR("العصر"),
    MAGHRIB("المغرب"),
    ISHA("العشاء")
}

/** One prayer's time as epoch millis. */
data class PrayerTime(val name: Prayer, val time: Long)

/**
 * A day's six times in order, and the next prayer after the moment asked about. Sunrise is never
 * the next prayer; after Isha it is the following day's Fajr.
 */
data class DayPrayers(val times: List<PrayerTime>, val next: PrayerTime?)

/** Prayer times by the Umm al-Qura method, computed by the adhan library. */
object PrayerCalculator {

    fun forLocation(
        latitude: Double,
        longitude: Double,
        now: Long = System.currentTimeMillis()
    ): DayPrayers {
        val coordinates = Coordinates(latitude, longitude)
        val today = timesOn(coordinates, now)
        val next = today.firstOrNull { it.name != Prayer.SUNRISE && it.time > now }
            ?: timesOn(coordinates, now + DAY_MS).firstOrNull { it.name == Prayer.FAJR }
        return DayPrayers(today, next)
    }

    fun formatTime(time: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))

    /** The six times of the local calendar day holding [at], or none where they cannot be computed. */
    private fun timesOn(coordinates: Coordinates, at: Long): List<PrayerTime> {
        val pt = PrayerTimes(
            coordinates,
            DateComponents.from(Date(at)),
            CalculationMethod.UMM_AL_QURA.parameters
        )
        val dates: List<Date?> = listOf(pt.fajr, pt.sunrise, pt.dhuhr, pt.asr, pt.maghrib, pt.isha)
        // The library leaves them null where the sun never reaches an angle (far north or south).
        if (dates.any { it == null }) return emptyList()
        return Prayer.entries.zip(dates) { prayer, date -> PrayerTime(prayer, minute(date!!)) }
    }

    /**
     * The library rounds to the minute but leaves the current clock's milliseconds in its dates;
     * dropping them keeps the same time equal between calls.
     */
    private fun minute(date: Date): Long = date.time - Math.floorMod(date.time, 60_000L)

    private const val DAY_MS = 24L * 60 * 60 * 1000
}
