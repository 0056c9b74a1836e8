/*
 * Builds the home dashboard as one scrollable Compose column of cards and navigation buttons. The
 * Hijri date, its occasions and countdowns, and the prayer times are computed once through
 * remember. The wird counters and the last ayah are read from AppPrefs on every recomposition. The
 * last surah and the hadith and dhikr of the day are loaded once in a LaunchedEffect that writes
 * into state holders, so their cards appear only after that effect assigns them. Every tap target
 * except the More/Less toggle hands off to one of the caller's lambdas; the screen itself
 * navigates nowhere.
 */
package com.norvefen.hady.ui.home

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R
import com.norvefen.hady.adhkar.AdhkarItem
import com.norvefen.hady.adhkar.AdhkarRepository
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.hadith.HadithItem
import com.norvefen.hady.hadith.HadithRepository
import com.norvefen.hady.hijri.HijriCalendar
import com.norvefen.hady.hijri.IslamicOccasions
import com.norvefen.hady.prayer.PrayerCalculator
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.quran.Surah
import java.util.Calendar

/**
 * Takes one callback per destination. All callbacks except onOpenQuran, onOpenPrayer and
 * onContinueReading default to no-ops, so a caller that omits one gets a button that does nothing
 * when tapped.
 */
@Composable
fun HomeScreen(
    onOpenQuran: () -> Unit,
    onOpenPrayer: () -> Unit,
    onOpenBookmarks: () -> Unit = {},
    onOpenAudioPacks: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onOpenHadith: () -> Unit = {},
    onOpenAdhkar: () -> Unit = {},
    onOpenQibla: () -> Unit = {},
    onOpenTasbih: () -> Unit = {},
    onOpenHijri: () -> Unit = {},
    onContinueReading: (surahId: Int, ayahId: Int?) -> Unit,
) {
    val context = LocalContext.current
    // AppPrefs is created once per composition lifetime through remember, so recompositions reuse
    // the same instance instead of building a new one each time.
    val prefs = remember { AppPrefs(context) }
    // Stays null until the LaunchedEffect below loads the surah; while it is null, the
    // continue-reading link is not drawn.
    var lastSurah by remember { mutableStateOf<Surah?>(null) }
    // Toggled by the More/Less button. It uses plain remember, so it resets to collapsed when the
    // screen leaves composition or the activity is recreated.
    var showMore by remember { mutableStateOf(false) }

    // Hadith of the Day: deterministic selection based on day of year, preferring the Nawawi book
    var hadithToday by remember { mutableStateOf<HadithItem?>(null) }
    // Assigned in the same branch as hadithToday, so the card never shows this empty initial
    // value.
    var hadithBookName by remember { mutableStateOf("") }

    // Dhikr of the Day: deterministic, the chosen item changes daily
    var dhikrToday by remember { mutableStateOf<AdhkarItem?>(null) }
    // Assigned together with dhikrToday, so the card never shows a collection name without an
    // item.
    var dhikrCollectionName by remember { mutableStateOf("") }

    // Single clock call for all Hijri values.
    val hijriToday = remember { HijriCalendar.today() }
    // These remember calls have no keys, so they are computed once when the screen enters
    // composition. If the screen stays composed past midnight, the date, occasions and countdowns
    // keep showing the earlier day.
    val todayOccasions = remember { IslamicOccasions.todayOccasions(hijriToday) }
    // limit = 1 keeps only the nearest occasion. firstOrNull yields null when there is none, which
    // hides the next-occasion line.
    val nextOccasion = remember { IslamicOccasions.upcoming(hijriToday, limit = 1).firstOrNull() }
    val countdowns = remember { IslamicOccasions.countdownTargets(hijriToday) }

    // Read on every recomposition rather than remembered.
    val lastAyah = prefs.lastAyahId

    // Latitude and longitude are read only on first composition. A location saved while this
    // screen stays composed does not recompute the times.
    val prayers = remember { PrayerCalculator.forLocation(prefs.latitude, prefs.longitude) }

    // Daily wird progress
    prefs.ensureWirdDay()
    // ensureWirdDay runs just above on every recomposition, so this read of the done count always
    // comes after it.
    val wirdDone = prefs.wirdPagesDone()
    val wirdGoal = prefs.wirdPagesPerDay
    // Guards against a zero goal and clamps the result. Done 3 of goal 5 gives 0.6. Done 7 of goal
    // 5 gives 1.4, clamped to 1. A goal of 0 divides by 1, so any done count above zero shows a
    // full bar.
    val wirdFraction = (wirdDone.toFloat() / wirdGoal.coerceAtLeast(1)).coerceIn(0f, 1f)

    // Keyed on Unit, so it runs once per entry into composition and is not restarted by
    // recompositions. It is cancelled if the screen leaves composition first. The state writes
    // below trigger the recomposition that makes the cards appear.
    LaunchedEffect(Unit) {
        val repo = QuranRepository(context)
        // Whatever getSurah returns for the saved surah id, including null, becomes lastSurah.
        lastSurah = repo.getSurah(prefs.lastSurahId)

        val hRepo = HadithRepository(context)
        val catalog = hRepo.getCatalog()
        // Prefers the book whose id is nawawi and otherwise falls back to the first book. An empty
        // catalog leaves book null, which keeps the hadith card hidden.
        val book = catalog.books.firstOrNull { it.id == "nawawi" } ?: catalog.books.firstOrNull()
        if (book != null && book.hadiths.isNotEmpty()) {
            val dayIndex = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
            // DAY_OF_YEAR runs from 1 to 365 or 366, and the modulo keeps the index in range for
            // any non-empty list. With a 42-hadith book, day 100 picks index 100 % 42 = 16, and
            // the same hadith is picked on every opening that day.
            hadithToday = book.hadiths[dayIndex % book.hadiths.size]
            hadithBookName = book.name
        }

        // Dhikr of the day: deterministic, changes with the date.
        val adhkarRepo = AdhkarRepository(context)
        val colId = adhkarRepo.suggestedCollectionId()
        // collection may return null for this id. Both null and an empty item list skip the
        // assignment and leave the dhikr card hidden.
        val col = adhkarRepo.collection(colId)
        if (col != null && col.items.isNotEmpty()) {
            val dayIndex = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
            // Uses the same day-of-year modulo as the hadith: 12 items on day 30 give index 30 %
            // 12 = 6.
            dhikrToday = col.items[dayIndex % col.items.size]
            dhikrCollectionName = col.name
        }
    }

    // Modifier order matters here. The background fills the whole screen, and verticalScroll comes
    // before padding, so the 24dp inset scrolls with the content instead of staying fixed.
    // spacedBy puts 14dp between every child.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Adds 4dp above the header on top of the 24dp outer padding.
        Spacer(Modifier.height(4.dp))
        // Hero header
        Text(
            text = stringResource(R.string.home_today),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.displayLarge,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.app_name),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        // Occasion-of-today highlight (only shown on the actual day).
        if (todayOccasions.isNotEmpty()) {
            // Filled with the primary colour with onPrimary text, unlike the surfaceVariant cards.
            // clickable sits between background and padding, so the ripple and the tap area span
            // the whole rounded card, including its inset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp))
                    .clickable { onOpenHijri() }
                    .padding(16.dp),
            ) {
                // Draws one banner line per occasion falling today. Each line is followed by the
                // occasion's note only when that note has non-whitespace text.
                todayOccasions.forEach { occ ->
                    Text(
                        text = stringResource(R.string.occasion_today_banner, occ.name),
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    if (occ.note.isNotBlank()) {
                        Text(
                            text = occ.note,
                            modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f),
                        )
                    }
                }
            }
        }

        // Hijri date card (tappable)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                .clickable { onOpenHijri() }
                .padding(16.dp),
        ) {
            Text(
                stringResource(R.string.hijri_today_label),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = hijriToday.formatted(),
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            if (nextOccasion != null) {
                // A daysUntil of 0 reuses the today label and 1 uses the tomorrow string. Any
                // other count is passed into hijri_in_days; for example, 5 formats with 5.
                val whenText = when (nextOccasion.daysUntil) {
                    0 -> stringResource(R.string.hijri_today_label)
                    1 -> stringResource(R.string.hijri_tomorrow)
                    else -> stringResource(R.string.hijri_in_days, nextOccasion.daysUntil)
                }
                Text(
                    stringResource(R.string.hijri_next_occasion, nextOccasion.occasion.name, whenText),
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Countdowns to upcoming occasions.
        if (countdowns.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                    .clickable { onOpenHijri() }
                    .padding(16.dp),
            ) {
                Text(
                    stringResource(R.string.countdown_title),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Each countdown target renders one line with the occasion name and its daysUntil
                // count. The list is fixed at first composition, so the counts do not tick down
                // while the screen stays composed.
                countdowns.forEach { u ->
                    Text(
                        stringResource(R.string.countdown_item, u.occasion.name, u.daysUntil),
                        modifier = Modifier.padding(top = 6.dp),
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }

        // Next prayer card
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(20.dp))
                .clickable { onOpenPrayer() }
                .padding(20.dp),
        ) {
            Text(
                stringResource(R.string.next_prayer),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f),
            )
            // next may be null, in which case the card shows a dash instead of a name and time.
            val nextPrayer = prayers.next
            Text(
                text = if (nextPrayer != null) "${nextPrayer.name.arabic} — ${PrayerCalculator.formatTime(nextPrayer.time)}" else "—",
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onPrimary,
            )
            // cityName is read from prefs on each recomposition, unlike the remembered prayer
            // times above it.
            Text(
                prefs.cityName,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
            )
        }

        // Daily wird progress card
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                .clickable { onOpenQuran() }
                .padding(16.dp),
        ) {
            Text(
                stringResource(R.string.wird_progress_title),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = stringResource(R.string.wird_progress_value, wirdDone, wirdGoal),
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            // The lambda form of progress lets the indicator read wirdFraction when it draws.
            LinearProgressIndicator(
                progress = { wirdFraction },
                modifier = Modifier.fillMaxWidth(),
            )
            // Continue reading shortcut
            lastSurah?.let { s ->
                val label = stringResource(R.string.continue_reading) + " · سورة ${s.name} — الآية $lastAyah"
                // This Text has its own clickable inside the card's clickable Column. A tap on it
                // is consumed here and calls onContinueReading with the surah id and lastAyah
                // instead of onOpenQuran.
                Text(
                    text = label,
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .clickable { onContinueReading(s.id, lastAyah) },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // Dhikr of the Day card (only if adhkar collection exists)
        dhikrToday?.let { dhikr ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                    .clickable { onOpenAdhkar() }
                    .padding(16.dp),
            ) {
                Text(
                    stringResource(R.string.dhikr_of_day),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The collection name serves as the card title, and the dhikr text below it is cut
                // to three lines with an ellipsis.
                Text(
                    dhikrCollectionName,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    dhikr.text,
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Hadith of the Day card (only if a hadith book is available)
        hadithToday?.let { h ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                    .clickable { onOpenHadith() }
                    .padding(16.dp),
            ) {
                Text(
                    stringResource(R.string.hadith_of_day),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The title combines the book name chosen in the effect with the hadith's number
                // through the hadith_item_title format.
                Text(
                    stringResource(R.string.hadith_item_title, hadithBookName, h.number),
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    h.text,
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Primary and secondary actions
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on each of the three buttons splits the row width equally after the 8dp
            // gaps.
            OutlinedButton(onClick = onOpenAdhkar, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.adhkar_title))
            }
            OutlinedButton(onClick = onOpenQibla, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.qibla_title))
            }
            OutlinedButton(onClick = onOpenTasbih, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.tasbih_title))
            }
        }
        OutlinedButton(
            onClick = onOpenHijri,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.hijri_title))
        }
        Button(
            onClick = onOpenQuran,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.home_open_mushaf))
        }
        // Flips showMore, which both swaps this label between more and less and adds or removes
        // the five extra buttons below.
        TextButton(onClick = { showMore = !showMore }, modifier = Modifier.fillMaxWidth()) {
            Text(if (showMore) stringResource(R.string.home_less) else stringResource(R.string.home_more))
        }
        if (showMore) {
            // Prayer times and hadith can also be opened from their cards above; these buttons
            // reach the same callbacks from the list.
            OutlinedButton(onClick = onOpenPrayer, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.prayer_times_title))
            }
            OutlinedButton(onClick = onOpenHadith, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.hadith_title))
            }
            OutlinedButton(onClick = onOpenBookmarks, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.bookmarks_title))
            }
            OutlinedButton(onClick = onOpenAudioPacks, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.audio_packs_home))
            }
            OutlinedButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.settings_title))
            }
        }
        // The version text is a literal passed into the app_version format, not read from the
        // package info.
        Text(
            text = stringResource(R.string.app_version, "1.13.1"),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
