/*
 * Keeps a verse list and a per-verse repeat count in a process-wide singleton, set by prepare and
 * reset to an empty list and the default count by clear.
 */
package com.norvefen.hady.hifz

/**
 * In-memory hand-off of a parsed Hifz session to the player.
 */
object HifzSessionStore {
    const val MIN_REPEATS = 1
    const val MAX_REPEATS = 20
    const val DEFAULT_REPEATS = 3

    @Volatile
    var ayahs: List<HifzAyahRef> = emptyList()
        private set

    @Volatile
    var repeatsPerAyah: Int = DEFAULT_REPEATS
        private set

    fun prepare(ayahs: List<HifzAyahRef>, repeatsPerAyah: Int) {
        this.ayahs = ayahs
        // Out-of-range counts are clamped rather than rejected, so 0 becomes 1 and 50 becomes 20.
        this.repeatsPerAyah = repeatsPerAyah.coerceIn(MIN_REPEATS, MAX_REPEATS)
    }

    fun clear() {
        ayahs = emptyList()
        repeatsPerAyah = DEFAULT_REPEATS
    }
}
