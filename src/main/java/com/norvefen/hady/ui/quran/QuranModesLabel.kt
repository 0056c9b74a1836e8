/*
 * Shows the reader's modes toggle label, picking the hide or more text from showMoreModes and
 * using the reading ayah-text colour.
 */
package com.norvefen.hady.ui.quran

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.norvefen.hady.R
import com.norvefen.hady.ui.theme.ReadingColors

@Composable
internal fun RowScope.QuranModesLabel(
    reading: ReadingColors,
    showMoreModes: MutableState<Boolean>,
) {
    // Reading showMoreModes.value here makes the label recompose whenever the flag flips.
    Text(
        if (showMoreModes.value) stringResource(R.string.reader_hide_modes) else stringResource(R.string.reader_more_modes),
        color = reading.ayahText,
    )
}
