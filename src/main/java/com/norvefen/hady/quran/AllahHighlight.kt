package com.norvefen.hady.quran

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle

/** كلمة «الله» وأشكالها مع بادئات شائعة (و، ف، ب، ك، ل، أ ...). */
object AllahHighlight {

    /**
     * The whole bare word must match, and only the listed prefix letters may come before the core;
     * «لله» (as in «لِلَّهِ») is the core with its alif elided after the lam.
     */
    private val allahBare = Regex(
        "^[وفبكلتأاءآٱ]*(?:الله|لله)(?:م)?$"
    )

    private val diacritics = Regex("""[\u064B-\u065F\u0670\u06D6-\u06ED\u0610-\u061A\u06DE\u0640]""")

    fun isAllahWord(word: String): Boolean {
        // Marks are stripped and the letter folded first, so vowelled spellings match the bare
        // pattern; a word made only of marks becomes empty and returns false.
        val bare = diacritics.replace(word, "")
            .replace('\u0671', '\u0627') // ٱ → ا
            .trim()
        if (bare.isEmpty()) return false
        return allahBare.matches(bare)
    }

    /**
     * يكتب النص مع تلوين كلمة الجلالة.
     * إن وُجدت كلمة قيد التلاوة (playingWordIndex) تُعطى خلفية ولوناً مختلفين، وتحتفظ كلمة «الله» بلونها الخاص.
     */
    fun appendStyled(
        builder: AnnotatedString.Builder,
        text: String,
        baseStyle: SpanStyle,
        allahColor: Color,
        fontFamily: FontFamily,
        playingWordIndex: Int = -1,
        playingBg: Color? = null,
        playingFg: Color? = null,
    ) {
        if (text.isEmpty()) return
        // Splitting on single spaces keeps runs of spaces: "a  b" gives [a, "", b], and
        // playingWordIndex counts the empty entry, so b is index 2.
        val words = text.split(' ')
        words.forEachIndexed { wi, word ->
            if (word.isEmpty()) {
                if (wi != words.lastIndex) builder.append(" ")
                return@forEachIndexed
            }
            val isAllah = isAllahWord(word)
            val isPlaying = playingWordIndex >= 0 && wi == playingWordIndex
            // The Allah color overrides playingFg, but the playing background still applies.
            val color = when {
                isAllah -> allahColor
                isPlaying && playingFg != null -> playingFg
                else -> baseStyle.color
            }
            val bg = when {
                isPlaying && playingBg != null -> playingBg
                else -> baseStyle.background
            }
            builder.withStyle(
                baseStyle.copy(color = color, fontFamily = fontFamily, background = bg)
            ) {
                append(word)
            }
            if (wi != words.lastIndex) builder.append(" ")
        }
    }

    fun styled(
        text: String,
        baseStyle: SpanStyle,
        allahColor: Color,
        fontFamily: FontFamily,
    ): AnnotatedString = buildAnnotatedString {
        // No word is marked as playing here.
        appendStyled(this, text, baseStyle, allahColor, fontFamily)
    }
}
