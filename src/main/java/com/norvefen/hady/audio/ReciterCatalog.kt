/*
 * Holds a fixed, ordered reciter list and resolves reciters by id or style. Lookups fall back to
 * the first entry, so callers always get a reciter, never null.
 */
package com.norvefen.hady.audio

/** Curated reciter catalog. */
object ReciterCatalog {

    /**
     * Order matters: the first entry is the global fallback, and the first entry of each style is
     * that style's default.
     */
    val all: List<Reciter> = listOf(
        // Plain murattal (ترتيل)
        Reciter("alafasy",     "مشاري العفاسي",   ReciterStyle.TILAWA,  AudioCdn.ISLAMIC_NETWORK, "ar.alafasy"),
        Reciter("husary",      "محمود خليل الحصري", ReciterStyle.TILAWA,  AudioCdn.ISLAMIC_NETWORK, "ar.husary"),
        Reciter("minshawi",    "محمد صديق المنشاوي", ReciterStyle.TILAWA,  AudioCdn.EVERY_AYAH,     "Minshawy_Murattal_128kbps"),
        Reciter("muaiqly",     "ماهر المعيقلي",    ReciterStyle.TILAWA,  AudioCdn.EVERY_AYAH,     "Maher_AlMuaiqly_64kbps"),
        Reciter("sudais",      "عبد الرحمن السديس", ReciterStyle.TILAWA,  AudioCdn.EVERY_AYAH,     "Abdurrahmaan_As-Sudais_192kbps"),
        Reciter("shaatree",    "أبو بكر الشاطري",  ReciterStyle.TILAWA,  AudioCdn.ISLAMIC_NETWORK, "ar.shaatree"),
        Reciter("ajamy",       "أحمد العجمي",      ReciterStyle.TILAWA,  AudioCdn.ISLAMIC_NETWORK, "ar.ahmedajamy"),

        // Mujawwad (مجوّد)
        Reciter("husary_mujawwad",    "الحصري — مجوّد",        ReciterStyle.TAJWEED, AudioCdn.EVERY_AYAH,     "Husary_Mujawwad_64kbps"),
        Reciter("husary_mujawwad_hq", "الحصري — مجوّد (جودة أعلى)", ReciterStyle.TAJWEED, AudioCdn.ISLAMIC_NETWORK, "ar.husarymujawwad"),
    )

    /**
     * An unknown id, such as "x", returns the first entry (alafasy). If ids were duplicated, the
     * earliest match would win.
     */
    fun byId(id: String): Reciter = all.firstOrNull { it.id == id } ?: all.first()

    /**
     * Keeps catalog order and returns an empty list for a style with no entries.
     */
    fun byStyle(style: ReciterStyle): List<Reciter> = all.filter { it.style == style }

    /**
     * For example, TAJWEED yields husary_mujawwad, its first entry.
     */
    fun defaultFor(style: ReciterStyle): Reciter = byStyle(style).firstOrNull() ?: all.first()
}
