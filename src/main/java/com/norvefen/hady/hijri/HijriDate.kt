package com.norvefen.hady.hijri

/** A calendar date in the Hijri (Umm al-Qura) calendar. */
data class HijriDate(val day: Int, val month: Int, val year: Int) {
    /**
     * Months outside 1..12 show the nearest end's name, never "?".
     */
    fun formatted(): String = "$day ${HijriCalendar.monthName(month)} $year هـ"
}
