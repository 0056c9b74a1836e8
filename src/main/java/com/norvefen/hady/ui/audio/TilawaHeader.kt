/*
 * Shows the mode_tilawa string as a titleLarge heading with 8dp vertical padding, tinted with the
 * bismillah color of the given ReadingColors.
 */
package com.norvefen.hady.ui.audio

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R
import com.norvefen.hady.ui.theme.ReadingColors

@Composable
internal fun TilawaHeader(reading: ReadingColors) {
    // Only the string resource differs from the heading for the other mode.
    Text(text = stringResource(R.string.mode_tilawa),
        modifier = Modifier.padding(vertical = 8.dp),
        color = reading.bismillah, style = MaterialTheme.typography.titleLarge)
}
