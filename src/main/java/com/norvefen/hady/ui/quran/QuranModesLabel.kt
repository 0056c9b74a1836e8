package com.norvefen.hady.ui.quran

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norvefen.hady.R

@Composable
internal fun RowScope.QuranModesLabel(
    reading: com.norvefen.hady.ui.theme.ReadingColors,
    showMoreModes: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The label names the action that a tap would take, which is the opposite of the current
    // state.
    Text(
        if (showMoreModes.value) stringResource(R.string.reader_hide_modes) else stringResource(R.string.reader_more_modes),
        color = reading.ayahText,
    )
}
