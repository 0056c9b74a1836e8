package com.norvefen.hady.audio

/**
 * Splits an ayah into displayable words and estimates which one is being
 * recited, for per-word highlighting during playback.
 */
object AyahWordSplitter {

    /**
     * U+00A0 is listed explicitly because the default JVM \s does not match a no-break space.
     */
    private val whitespace = Regex("""[\s\u00A0]+""")

    /**
     * Harakat/tashkeel and Quranic annotation marks — combining characters
     * that are not counted towards a word's length. Used only as a rough
     * relative-length weight for [wordIndex] when no real per-word timing is
     * available.
     */
    private val tashkeel = Regex("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]")

    /** Split ayah text into its words (whitespace-separated, non-empty). */
    fun words(ayahText: String): List<String> =
        ayahText.trim().split(whitespace).map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Index of the word being recited at [positionMs] within a [durationMs]
     * ayah, in a [wordCount]-word ayah, using a plain equal-time split.
     * Returns -1 if there are no words, 0 if the duration is unknown.
     */
    fun wordIndex(wordCount: Int, positionMs: Int, durationMs: Int): Int {
        if (wordCount <= 0) return -1
        if (durationMs <= 0) return 0
        val fraction = positionMs.coerceIn(0, durationMs).toFloat() / durationMs
        // The clamp keeps the end of the ayah on the last word: 5 words at 3000 of 3000 ms gives
        // 5, clamped to 4; at 1500 ms, 2.5 gives 2.
        return (wordCount * fraction).toInt().coerceIn(0, wordCount - 1)
    }

    /**
     * Length-weighted variant of [wordIndex] operating on the actual [words],
     * where each word's share of the ayah's timeline is proportional to its
     * (tashkeel-stripped) character length, with a floor of one so short
     * words still get a turn.
     *
     * If per-word start times ([startsMs]) are supplied, they are used
     * directly and [durationMs] is ignored.
     */
    fun wordIndex(
        words: List<String>,
        positionMs: Int,
        durationMs: Int,
        startsMs: List<Int>? = null,
    ): Int {
        val n = words.size
        if (n <= 0) return -1
        // Real per-word timings take precedence over the length-weighted estimate.
        if (!startsMs.isNullOrEmpty()) {
            var idx = 0
            for (k in 0 until minOf(n, startsMs.size)) {
                // The scan stops at the first start not yet reached. Positions before the first
                // start give 0, and words past the end of startsMs are never selected.
                if (positionMs >= startsMs[k]) idx = k else break
            }
            return idx.coerceIn(0, n - 1)
        }
        if (durationMs <= 0) return 0
        val weights = words.map { tashkeel.replace(it, "").length.coerceAtLeast(1).toFloat() }
        val total = weights.sum().coerceAtLeast(1f)
        val fraction = positionMs.coerceIn(0, durationMs).toFloat() / durationMs
        var acc = 0f
        // Example: weights [3, 1, 4] total 8. At half the duration the target is 4, and the
        // running sums 3 then 4 give index 1. A target exactly on a boundary goes to the earlier
        // word.
        val target = fraction * total
        for (i in weights.indices) {
            acc += weights[i]
            if (target <= acc) return i
        }
        return n - 1
    }
}
