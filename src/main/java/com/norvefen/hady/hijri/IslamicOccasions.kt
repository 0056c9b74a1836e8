package com.norvefen.hady.hijri

import kotlin.math.roundToInt

/** An occasion's next occurrence, [daysUntil] days from today (0 = today). */
data class UpcomingOccasion(val occasion: IslamicOccasion, val daysUntil: Int)

/** The fixed yearly Islamic occasions, by Hijri (Umm al-Qura) month and day. */
object IslamicOccasions {

    val all: List<IslamicOccasion> = listOf(
        IslamicOccasion("hijri_new_year", "رأس السنة الهجرية", 1, 1, "أول أيام العام الهجري الجديد"),
        IslamicOccasion("ashura", "يوم عاشوراء", 1, 10, "يُستحب صيامه مع يوم قبله"),
        IslamicOccasion("isra_miraj", "الإسراء والمعراج", 7, 27, "على المشهور في تاريخها"),
        IslamicOccasion("mid_shaban", "النصف من شعبان", 8, 15),
        IslamicOccasion("ramadan_start", "بداية شهر رمضان", 9, 1, "أول أيام الصيام"),
        IslamicOccasion("laylat_al_qadr", "ليلة السابع والعشرين", 9, 27, "تُرجى فيها ليلة القدر"),
        IslamicOccasion("eid_al_fitr", "عيد الفطر", 10, 1),
        IslamicOccasion("tarwiyah", "يوم التروية", 12, 8, "بدء أعمال الحج"),
        IslamicOccasion("arafah", "يوم عرفة", 12, 9, "يُستحب صيامه لغير الحاج"),
        IslamicOccasion("eid_al_adha", "عيد الأضحى", 12, 10),
    )

    /** Occasions shown as countdowns on Home. */
    private val countdownIds = setOf("ramadan_start", "eid_al_fitr", "arafah", "eid_al_adha")

    fun todayOccasions(today: HijriDate): List<IslamicOccasion> =
        all.filter { it.month == today.month && it.day == today.day }

    /** Each occasion's next occurrence (today's counts as 0), nearest first. */
    fun upcoming(today: HijriDate, limit: Int): List<UpcomingOccasion> {
        val todayMillis = HijriCalendar.millisAt(today.year, today.month, today.day)
        return all.map { occ ->
            val passed = occ.month < today.month || (occ.month == today.month && occ.day < today.day)
            val year = if (passed) today.year + 1 else today.year
            val millis = HijriCalendar.millisAt(year, occ.month, occ.day)
            // Noon to noon; rounding absorbs a daylight-saving hour.
            UpcomingOccasion(occ, ((millis - todayMillis) / DAY_MS.toDouble()).roundToInt())
        }.sortedBy { it.daysUntil }.take(limit)
    }

    /** Countdowns to the key occasions still ahead (not today's), nearest first. */
    fun countdownTargets(today: HijriDate): List<UpcomingOccasion> =
        upcoming(today, all.size).filter { it.occasion.id in countdownIds && it.daysUntil > 0 }

    private const val DAY_MS = 24L * 60 * 60 * 1000
}
