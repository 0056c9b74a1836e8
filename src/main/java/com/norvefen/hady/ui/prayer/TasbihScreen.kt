/*
 * Counts dhikr taps for a chosen phrase. Three phrases count in cycles of 33; the free entry
 * counts without limit and with no cycles. Phrase, count and cycles are remembered state only, so
 * all of them reset when the screen leaves composition. A chip pick starts a fresh count for the
 * new phrase. The reset button clears the count but keeps the chosen phrase.
 */
package com.norvefen.hady.ui.prayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R

/** Tasbih phrases; [R.string.tasbih_free] counts without cycles. */
private val phrases = listOf(
    R.string.tasbih_subhanallah,
    R.string.tasbih_alhamdulillah,
    R.string.tasbih_allahu_akbar,
    R.string.tasbih_free,
)

/**
 * This is both the point where the count wraps and the point where a cycle is credited.
 */
private const val CYCLE = 33

/** A dhikr counter kept in memory only: taps count, each 33 of a phrase completes a cycle. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasbihScreen(onBack: () -> Unit) {
    // The phrase is held as its string resource id. The id serves both as the chip's identity and
    // as the label shown in the circle.
    var phrase by remember { mutableIntStateOf(phrases.first()) }
    var count by remember { mutableIntStateOf(0) }
    var cycles by remember { mutableIntStateOf(0) }
    // Recomputed on each recomposition from the current phrase; it switches off the wrap, the
    // cycle count and the phrase label.
    val free = phrase == R.string.tasbih_free

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(stringResource(R.string.tasbih_title)) }, navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        })
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                stringResource(R.string.tasbih_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Since every chip pick zeroes the count, a cycled phrase never starts above 33,
                // even after counting freely.
                phrases.forEach { p ->
                    FilterChip(
                        selected = p == phrase,
                        // A new phrase starts its own count.
                        onClick = { phrase = p; count = 0; cycles = 0 },
                        label = { Text(stringResource(p)) }
                    )
                }
            }
            Box(
                Modifier
                    .size(220.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer, CircleShape)
                    .clickable {
                        // After a completed cycle the next tap starts again at 1.
                        count = if (!free && count == CYCLE) 1 else count + 1
                        // Read after the new count is set. From 32, a tap gives 33 and cycles goes
                        // up by one; the next tap sees 33, sets the count to 1 and leaves cycles
                        // alone. In free mode the count just keeps rising.
                        if (!free && count == CYCLE) cycles++
                    },
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // In free mode there is no phrase to recite, so only the number is shown.
                    if (!free) Text(stringResource(phrase), style = MaterialTheme.typography.titleMedium)
                    Text(
                        count.toString(),
                        style = MaterialTheme.typography.displayLarge,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                    Text(stringResource(R.string.tasbih_tap_hint), style = MaterialTheme.typography.bodySmall)
                }
            }
            // The cycle count appears only for the three cycled phrases.
            if (!free) Text(stringResource(R.string.tasbih_cycles, cycles), style = MaterialTheme.typography.titleMedium)
            // Clears the count and the cycles but keeps the chosen phrase.
            OutlinedButton(onClick = { count = 0; cycles = 0 }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.tasbih_reset))
            }
        }
    }
}
