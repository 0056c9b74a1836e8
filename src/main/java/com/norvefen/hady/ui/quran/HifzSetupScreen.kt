/*
 * Builds a setup screen where the user picks ayahs from one or more surahs, sets a repeat count
 * and starts a memorization session. The composable keeps all its state in remembered Compose
 * state, loads the surah list once, and switches between a surah picker and the main selection
 * view. Selected ayahs live in one map keyed by "surahId:ayahId", so picks from different surahs
 * add up and picking the same ayah twice keeps one entry. The private helpers below each swap that
 * map for a new one, so Compose sees the change and redraws. Starting a session sorts the
 * selection, saves the repeat count, passes the list to HifzSessionStore.prepare and then calls
 * onStartSession.
 */
package com.norvefen.hady.ui.quran

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.hifz.HifzAyahRef
import com.norvefen.hady.hifz.HifzSessionStore
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.quran.Surah
import com.norvefen.hady.quran.Verse
import com.norvefen.hady.ui.theme.LocalReadingColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HifzSetupScreen(
    initialSurahId: Int,
    onBack: () -> Unit,
    onStartSession: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the same AppPrefs object is kept across recompositions; its stored hifzRepeats
    // value seeds the counter below.
    val prefs = remember { AppPrefs(context) }
    val reading = LocalReadingColors.current

    val allSurahs = remember { mutableStateOf<List<Surah>>(emptyList()) }
    // Only decides which surah's verses are shown and acted on; changing it leaves ayahs already
    // picked in other surahs selected.
    val activeSurahId = remember { mutableIntStateOf(initialSurahId) }
    // Each value carries the surah id and name, the ayah id and the text, so the start button can
    // build the session list from this map alone.
    val selected = remember { mutableStateOf<Map<String, HifzAyahRef>>(emptyMap()) }
    val repeats = remember { mutableIntStateOf(prefs.hifzRepeats) }
    // Both range fields hold raw text and are only parsed when the add-range button is pressed.
    val rangeFrom = remember { mutableStateOf("") }
    val rangeTo = remember { mutableStateOf("") }
    val showSurahPicker = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. Until the list arrives, activeSurah is null,
    // so "…" is shown and the selection buttons are disabled.
    LaunchedEffect(Unit) {
        allSurahs.value = QuranRepository(context).getSurahs()
    }

    // If no loaded surah has the initial id, this stays null, which disables the three selection
    // buttons and leaves an empty spacer in place of the verse list.
    val activeSurah = allSurahs.value.firstOrNull { it.id == activeSurahId.intValue }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(reading.page),
    ) {
        TopAppBar(
            title = { Text(stringResource(R.string.hifz_setup_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.hifz_back),
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = reading.bar,
                navigationIconContentColor = reading.ayahText,
                titleContentColor = reading.bismillah,
            ),
        )

        // The picker replaces the whole body while it is open.
        if (showSurahPicker.value) {
            Text(
                text = stringResource(R.string.hifz_pick_surah),
                color = reading.ayahText,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(16.dp),
            )
            // The weight gives the list the leftover height, so the cancel button below stays on
            // screen however long the list is.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(allSurahs.value, key = { it.id }) { surah ->
                    // Picking a surah makes it active, resets the range and closes the picker
                    Text(
                        text = surah.name,
                        color = reading.ayahText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The range fields are cleared because the numbers typed there
                                // referred to the previous surah's ayahs.
                                activeSurahId.intValue = surah.id
                                rangeFrom.value = ""
                                rangeTo.value = ""
                                showSurahPicker.value = false
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    )
                }
            }
            // Closes the picker without changing the active surah or the typed range.
            OutlinedButton(
                onClick = { showSurahPicker.value = false },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                Text(stringResource(R.string.hifz_cancel))
            }
            // Leaves the Column content early, so the selection controls, the verse list and the
            // start button are not composed while the picker is open.
            return@Column
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp),
        ) {
            // Counts the selected ayahs across all surahs, not only the active one.
            Text(
                text = stringResource(R.string.hifz_selected_count, selected.value.size),
                color = reading.bismillah,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(8.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = stringResource(
                        R.string.hifz_active_surah,
                        activeSurah?.name ?: "…",
                    ),
                    color = reading.ayahText,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                OutlinedButton(onClick = { showSurahPicker.value = true }) {
                    Text(stringResource(R.string.hifz_pick_surah))
                }
            }

            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.hifz_repeats_label), color = reading.ayahText)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(vertical = 8.dp),
            ) {
                // Clamps at MIN_REPEATS and disables itself once that value is reached, so the
                // count can never drop below it.
                IconButton(
                    onClick = { repeats.intValue = (repeats.intValue - 1).coerceAtLeast(HifzSessionStore.MIN_REPEATS) },
                    enabled = repeats.intValue > HifzSessionStore.MIN_REPEATS,
                ) {
                    Icon(Icons.Filled.Remove, contentDescription = stringResource(R.string.cd_decrease_repeats))
                }
                Text(
                    text = repeats.intValue.toString(),
                    color = reading.bismillah,
                    style = MaterialTheme.typography.headlineMedium,
                )
                // Mirrors the decrement button: it clamps at MAX_REPEATS and is disabled at that
                // value.
                IconButton(
                    onClick = { repeats.intValue = (repeats.intValue + 1).coerceAtMost(HifzSessionStore.MAX_REPEATS) },
                    enabled = repeats.intValue < HifzSessionStore.MAX_REPEATS,
                ) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.cd_increase_repeats))
                }
                Text(text = stringResource(R.string.hifz_repeats_unit), color = reading.ayahNumber)
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is reduced to digits and cut to three characters. For example, pasting
                // "12a34" gives "123", so selectRange only ever sees blank or non-negative
                // numbers.
                OutlinedTextField(
                    value = rangeFrom.value,
                    onValueChange = { rangeFrom.value = it.filter { c -> c.isDigit() }.take(3) },
                    label = { Text(stringResource(R.string.hifz_from_ayah)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = rangeTo.value,
                    onValueChange = { rangeTo.value = it.filter { c -> c.isDigit() }.take(3) },
                    label = { Text(stringResource(R.string.hifz_to_ayah)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
            }
            Row(modifier = Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Adds the typed range to the current selection. Empty or invalid input does
                // nothing and shows no message.
                OutlinedButton(
                    onClick = {
                        activeSurah?.let { surah -> selectRange(rangeFrom, rangeTo, selected, surah) }
                    },
                    enabled = activeSurah != null,
                ) {
                    Text(stringResource(R.string.hifz_add_range))
                }
                OutlinedButton(
                    onClick = {
                        activeSurah?.let { surah -> selectAllInSurah(selected, surah) }
                    },
                    enabled = activeSurah != null,
                ) {
                    Text(stringResource(R.string.hifz_select_all))
                }
                OutlinedButton(
                    onClick = {
                        activeSurah?.let { surah -> clearSurah(selected, surah) }
                    },
                    enabled = activeSurah != null,
                ) {
                    Text(stringResource(R.string.hifz_clear_surah))
                }
            }
        }

        // Only the active surah's verses are listed; selections in other surahs remain in the map
        // but are not shown.
        if (activeSurah != null) {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
            ) {
                items(activeSurah.verses, key = { it.id }) { verse: Verse ->
                    val checked = selected.value.containsKey(keyOf(activeSurah.id, verse.id))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { toggleAyah(selected, activeSurah, verse.id, verse.text) },
                    ) {
                        Checkbox(
                            checked = checked,
                            onCheckedChange = { toggleAyah(selected, activeSurah, verse.id, verse.text) },
                        )
                        Text(
                            text = verse.text,
                            color = reading.ayahText,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        } else {
            Spacer(Modifier.weight(1f))
        }

        Button(
            onClick = {
                val ordered = selected.value.values.sortedWith(
                    compareBy({ it.surahId }, { it.ayahId }),
                )
                if (ordered.isNotEmpty()) {
                    // Saved before the session starts, so the next visit to this screen opens with
                    // the same count.
                    prefs.hifzRepeats = repeats.intValue
                    // Runs before onStartSession, so the store already holds the ordered list and
                    // count when the caller reacts.
                    HifzSessionStore.prepare(ordered, repeats.intValue)
                    onStartSession()
                }
            },
            enabled = selected.value.isNotEmpty(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            Text(stringResource(R.string.hifz_start_session))
        }
    }
}

/**
 * clearSurah relies on this format. The colon keeps the prefix "1:" from matching surah 11 keys
 * such as "11:3".
 */
private fun keyOf(surahId: Int, ayahId: Int) = "$surahId:$ayahId"

/**
 * Builds a new map with plus or minus instead of changing the old one, so assigning it to the
 * MutableState triggers recomposition.
 */
private fun toggleAyah(
    selected: MutableState<Map<String, HifzAyahRef>>,
    surah: Surah,
    ayahId: Int,
    text: String,
) {
    val key = keyOf(surah.id, ayahId)
    selected.value = if (selected.value.containsKey(key)) {
        selected.value - key
    } else {
        // The entry takes the surah name and verse text passed in, so the row shows them without
        // looking the verse up again.
        selected.value + (key to HifzAyahRef(surah.id, surah.name, ayahId, text))
    }
}

private fun selectRange(
    rangeFrom: MutableState<String>,
    rangeTo: MutableState<String>,
    selected: MutableState<Map<String, HifzAyahRef>>,
    surah: Surah,
) {
    // A blank or unparsable field makes the function return with the selection unchanged.
    val from = rangeFrom.value.toIntOrNull() ?: return
    val to = rangeTo.value.toIntOrNull() ?: return
    // Rejects a start below 1, a reversed range and an end past totalVerses. For example, with 7
    // verses, 3 to 9 and 5 to 2 are both ignored, while 3 to 5 passes.
    if (from < 1 || to < from || to > surah.totalVerses) return
    // Matches verses by their id within the range, so only verses actually present in the surah's
    // list are added.
    val additions = surah.verses
        .filter { it.id in from..to }
        .associate { verse ->
            keyOf(surah.id, verse.id) to HifzAyahRef(surah.id, surah.name, verse.id, verse.text)
        }
    // Adding a map replaces existing keys with equal entries, so overlapping ranges never create
    // duplicates.
    selected.value = selected.value + additions
}

private fun selectAllInSurah(
    selected: MutableState<Map<String, HifzAyahRef>>,
    surah: Surah,
) {
    // Adds every verse of the active surah and keeps all picks from other surahs.
    val additions = surah.verses.associate { verse ->
        keyOf(surah.id, verse.id) to HifzAyahRef(surah.id, surah.name, verse.id, verse.text)
    }
    selected.value = selected.value + additions
}

private fun clearSurah(
    selected: MutableState<Map<String, HifzAyahRef>>,
    surah: Surah,
) {
    // Removes only keys with this surah's prefix. For example, clearing surah 2 drops "2:5" but
    // keeps "1:7" and "20:1".
    selected.value = selected.value.filterKeys { !it.startsWith("${surah.id}:") }
}
