package com.norvefen.hady.ui.quran

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import com.norvefen.hady.quran.AyahRef
import com.norvefen.hady.ui.theme.LocalReadingColors
import kotlin.Pair

// Accessors for the state that MadaniPageContent keeps: the text layout, the loaded verses
// and the load error.
internal fun readTextLayout(state: MutableState<TextLayoutResult?>): TextLayoutResult? = state.value

/**
 * Assigning the value makes composables that read this state recompose, so a new layout reaches
 * every reader on the next frame.
 */
private fun writeTextLayout(
    state: MutableState<TextLayoutResult?>,
    result: TextLayoutResult?,
) {
    state.value = result
}

private fun readVerses(state: MutableState<List<Pair<AyahRef, String>>>): List<Pair<AyahRef, String>> = state.value

private fun writeVerses(
    state: MutableState<List<Pair<AyahRef, String>>>,
    list: List<Pair<AyahRef, String>>,
) {
    state.value = list
}

private fun readLoadError(state: MutableState<String?>): String? = state.value

private fun writeLoadError(
    state: MutableState<String?>,
    s: String?,
) {
    state.value = s
}

@Composable
private fun ModeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalReadingColors.current
    // Selected chips get a 25% tint of the bismillah colour behind full-strength label text in
    // that same colour, so selection stands out without adding another hue.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors =
            FilterChipDefaults.filterChipColors(
                selectedContainerColor = colors.bismillah.copy(alpha = 0.25f),
                selectedLabelColor = colors.bismillah,
            ),
    )
}
