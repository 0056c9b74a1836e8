/*
 * Lays out the sources page as a column: a top app bar whose text back button calls onBack, then
 * one long text body read from sources_body.
 */
package com.norvefen.hady.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R

/** The data sources and credits, opened from Settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourcesScreen(onBack: () -> Unit) {
    // In the body's modifier chain verticalScroll comes before padding, so the 16 dp inset lies
    // inside the scrolled content and moves with the text.
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.sources_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    // The back control shows the hifz_back string as text in labelLarge style,
                    // inside an IconButton rather than as an icon.
                    Text(stringResource(R.string.hifz_back),
                        style = MaterialTheme.typography.labelLarge)
                }
            },
        )
        // Only the body scrolls, so the TopAppBar stays in place.
        Text(
            text = stringResource(R.string.sources_body),
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
