/*
 * Runs a memorization drill over the verses held in HifzSessionStore. The verse list and repeat
 * target are read when the screen enters composition. Four pieces of local state then decide what
 * is shown: verse index, current repeat, whether the text is revealed, and whether the session is
 * finished. Each verse starts hidden, and tapping the card toggles it. The main button steps
 * through repeats, then verses, then the done view, and both exit buttons clear the store before
 * calling onBack.
 */
package com.norvefen.hady.ui.quran

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.hifz.HifzAyahRef
import com.norvefen.hady.hifz.HifzSessionStore
import com.norvefen.hady.ui.theme.LocalReadingColors

/** Focused hidden-verse recall: tap to reveal, advance verse by verse with repeat counts. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HifzSessionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { AppPrefs(context) }
    val reading = LocalReadingColors.current
    // Both store values are remembered, so recompositions keep reading the same list and target
    // for the whole session.
    val ayahs: List<HifzAyahRef> = remember { HifzSessionStore.ayahs }
    val repeatsTarget = remember { HifzSessionStore.repeatsPerAyah }
    // Unlike the store values, the font size is read from prefs again on every recomposition.
    val fontSp = prefs.quranFontSp

    var index by remember { mutableIntStateOf(0) }
    // The repeat count is one-based; it counts which pass over the current verse is in progress,
    // from 1 up to repeatsTarget.
    var repeatNow by remember { mutableIntStateOf(1) }
    var revealed by remember { mutableStateOf(false) }
    // An empty list starts finished, so the done view appears at once instead of a verse card with
    // nothing to show.
    var finished by remember { mutableStateOf(ayahs.isEmpty()) }

    // getOrNull yields null when index is out of range, such as index 0 of an empty list, and that
    // null also routes to the done view below.
    val current = ayahs.getOrNull(index)

    Column(Modifier.fillMaxSize().background(reading.page)) {
        TopAppBar(
            title = { Text(stringResource(R.string.hifz_session_title)) },
            navigationIcon = {
                IconButton(onClick = { HifzSessionStore.clear(); onBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.hifz_back), tint = reading.ayahText)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = reading.bar,
                navigationIconContentColor = reading.ayahText,
                titleContentColor = reading.bismillah,
            ),
        )

        if (finished || current == null) {
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.hifz_session_done),
                    color = reading.bismillah,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = { HifzSessionStore.clear(); onBack() }) { Text(stringResource(R.string.hifz_back)) }
            }
            // Returning from the Column lambda skips the progress text, card and buttons, leaving
            // only the bar and the done message.
            return@Column
        }

        // index is zero-based, so one is added for display; the second verse of five on its first
        // of three repeats passes 2, 5, 1, 3.
        Text(
            stringResource(
                R.string.hifz_progress,
                index + 1,
                ayahs.size,
                repeatNow,
                repeatsTarget,
            ),
            Modifier.fillMaxWidth().padding(16.dp),
            color = reading.ayahNumber,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )

        Text(
            stringResource(R.string.hifz_ayah_label, current.surahName, current.ayahId),
            Modifier.fillMaxWidth(),
            color = reading.bismillah,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(24.dp))

        // weight(1f) lets the card take the height left between the label and the buttons. Because
        // clickable sits between the two paddings, the tap area matches the rounded background,
        // and the inner padding only insets the text.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .background(reading.bar, RoundedCornerShape(16.dp))
                .clickable { revealed = !revealed }
                .padding(24.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (revealed) current.text else stringResource(R.string.hifz_tap_to_reveal),
                modifier = Modifier.fillMaxWidth(),
                color = if (revealed) reading.ayahText else reading.ayahNumber,
                fontSize = if (revealed) fontSp.sp else (fontSp * 0.75f).sp,
                lineHeight = (fontSp * 1.85f).sp,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(16.dp))

        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Repeats are exhausted before moving on. With a target of 3 and two verses, clicks go
            // (verse 1, repeat 2), (1, 3), (2, 1), (2, 2), (2, 3), then finished, and each step
            // hides the text again.
            Button(
                onClick = {
                    if (repeatNow < repeatsTarget) {
                        repeatNow++
                        revealed = false
                    } else if (index < ayahs.lastIndex) {
                        index++
                        repeatNow = 1
                        revealed = false
                    } else {
                        // index stays on the last verse; only the finished flag switches the
                        // screen to the done view.
                        finished = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label checks the same conditions in the same order as onClick, so it names
                // what the next click will do.
                Text(
                    when {
                        repeatNow < repeatsTarget -> stringResource(R.string.hifz_next_repeat)
                        index < ayahs.lastIndex -> stringResource(R.string.hifz_next_ayah)
                        else -> stringResource(R.string.hifz_finish)
                    },
                )
            }
            // Enabled only while the text is shown, since hiding an already hidden card changes
            // nothing.
            OutlinedButton(onClick = { revealed = false }, modifier = Modifier.fillMaxWidth(), enabled = revealed) {
                Text(stringResource(R.string.hifz_hide_again))
            }
        }
    }
}
