package com.norvefen.hady.hijri

import android.icu.util.Calendar
import android.icu.util.IslamicCalendar
import android.icu.util.ULocale
import java.util.Date

/**
 * Hijri (Umm al-Qura) date helpers backed by [IslamicCalendar].
 */
object HijriCalendar {

    /** Arabic month names, Muharram first. */
    private val monthNames = listOf(
        "محرّم", "صفر", "ربيع الأوّل", "ربيع الآخر",
        "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان",
        "رمضان", "شوّال", "ذو القعدة", "ذو الحجّة"
    )

    fun monthName(month1to12: Int): String =
        monthNames.getOrElse((month1to12 - 1).coerceIn(0, 11)) { "?" }

    fun today(): HijriDate = fromGregorian(Date())

    fun fromGregorian(date: Date): HijriDate {
        val cal = islamicCalendar()
        cal.time = date
        return HijriDate(
            day = cal.get(Calendar.DAY_OF_MONTH),
            month = cal.get(Calendar.MONTH) + 1,
            year = cal.get(Calendar.YEAR)
        )
    }

    /** Number of days in (year, month) — 29 or 30. */
    fun daysInMonth(year: Int, month1to12: Int): Int {
        val cal = islamicCalendar()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month1to12 - 1)
        // Day 1 stops today's day-of-month from pushing a 29-day month into the next one before
        // measuring.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /** Day-of-week index (0 = Sunday .. 6 = Saturday). */
    fun weekdayIndex(year: Int, month1to12: Int, day: Int): Int {
        val cal = islamicCalendar()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month1to12 - 1)
        cal.set(Calendar.DAY_OF_MONTH, day)
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); Tuesday 3 becomes index 2.
        return (cal.get(Calendar.DAY_OF_WEEK) - 1 + 7) % 7
    }

    /**
     * Epoch millis for a Hijri date at local noon.
     * Day is clamped to the month's real length.
     */
    fun millisAt(year: Int, month1to12: Int, day: Int): Long {
        val cal = islamicCalendar()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month1to12 - 1)
        // A day past the month's end is clamped rather than rolling into the next month, e.g. 30
        // in a 29-day month gives 29.
        cal.set(Calendar.DAY_OF_MONTH, day.coerceAtMost(daysInMonth(year, month1to12)))
        // Noon keeps the instant away from midnight edges of the local day.
        cal.set(Calendar.HOUR_OF_DAY, 12)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    fun islamicCalendar(): IslamicCalendar {
        return try {
            // Umm al-Qura selected through the locale's calendar keyword.
            IslamicCalendar(ULocale("ar_SA@calendar=islamic-umalqura"))
        } catch (e: Exception) {
            // Fallback: default IslamicCalendar switched to Umm al-Qura where supported.
            IslamicCalendar().apply {
                try {
                    setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA)
                } catch (ignored: Exception) {
                    // Keep the default calculation type.
                }
            }
        }
    }
}
