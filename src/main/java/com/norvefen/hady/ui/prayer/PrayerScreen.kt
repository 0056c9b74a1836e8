/*
 * Shows the prayer times for a saved location. The user can change that location with one of the
 * built-in city chips or with the device's location, and can switch the adhan and its sound on or
 * off. The screen keeps the city, the denial flag and both switch values in Compose state, each
 * seeded from AppPrefs. Prayer times are recomputed from the city. Every change, whether of
 * location or of a switch, is written to AppPrefs first and then followed by
 * AdhanScheduler.reschedule. The location path runs from the button, through a permission check or
 * the launcher, into locate, then useLocation, then saveCity.
 */
package com.norvefen.hady.ui.prayer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.prayer.AdhanScheduler
import com.norvefen.hady.prayer.Prayer
import com.norvefen.hady.prayer.PrayerCalculator
import java.util.Locale

/** A built-in city: there is no geocoder offline, so the list lives in code. */
private data class City(val name: String, val latitude: Double, val longitude: Double)

/**
 * A chip shows as selected when its name equals city.name, so matching is by name only. A location
 * taken from the device is named by its coordinates and so never matches a chip.
 */
private val cities = listOf(
    City("مكة المكرمة", 21.4225, 39.8262),
    City("المدينة المنورة", 24.4672, 39.6024),
    City("الرياض", 24.7136, 46.6753),
    City("جدة", 21.5433, 39.1728),
    City("القاهرة", 30.0444, 31.2357),
    City("دبي", 25.2048, 55.2708),
    City("عمّان", 31.9539, 35.9106),
    City("الرباط", 34.0209, -6.8416),
)

/**
 * Both permissions are requested together. Everywhere in this file, holding either one of them
 * counts as permission to locate.
 */
private val locationPermissions = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrayerScreen(onQiblaClick: () -> Unit, onTasbihClick: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { AppPrefs(context) }
    /**
     * The city is rebuilt from the three saved prefs when the screen enters composition; remember
     * keeps it across recompositions.
     */
    var city by remember { mutableStateOf(City(prefs.cityName, prefs.latitude, prefs.longitude)) }
    var permissionDenied by remember { mutableStateOf(false) }
    var adhanEnabled by remember { mutableStateOf(prefs.adhanEnabled) }
    var adhanSound by remember { mutableStateOf(prefs.adhanSoundEnabled) }
    /**
     * Keyed on city, a data class, so the times are recomputed only when the name or a coordinate
     * changes. The result, including next, is otherwise held for as long as the screen stays
     * composed.
     */
    val prayers = remember(city) { PrayerCalculator.forLocation(city.latitude, city.longitude) }

    // Every location change is saved and the adhan alarms follow the new times.
    val saveCity = { chosen: City ->
        prefs.cityName = chosen.name
        prefs.latitude = chosen.latitude
        prefs.longitude = chosen.longitude
        city = chosen
        AdhanScheduler.reschedule(context)
    }
    /**
     * Locale.US keeps the decimal point a dot on every device locale. For example, 21.42251 and
     * 39.82619 become the name "21.4225, 39.8262".
     */
    val useLocation = { loc: Location ->
        val name = String.format(Locale.US, "%.4f, %.4f", loc.latitude, loc.longitude)
        saveCity(City(name, loc.latitude, loc.longitude))
    }
    /**
     * The result maps each requested permission to whether it was granted. Granting coarse alone
     * gives none { it } == false, so locate runs. An empty result also makes none true, so it is
     * shown as a denial.
     */
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        // Coarse alone is enough for prayer times; a denial keeps the saved city.
        permissionDenied = result.values.none { it }
        if (!permissionDenied) locate(context, useLocation)
    }
    /**
     * The answer is ignored: the adhan switch keeps its value whether or not notifications are
     * allowed.
     */
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(stringResource(R.string.prayer_times_title)) })
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // For a location taken from the device, this shows the coordinate name built in
            // useLocation.
            Text(city.name, style = MaterialTheme.typography.titleMedium)
            // When next is null, a dash is shown in place of the name and time.
            val next = prayers.next
            Text(stringResource(R.string.next_prayer), style = MaterialTheme.typography.labelLarge)
            Text(
                if (next != null) "${next.name.arabic} — ${PrayerCalculator.formatTime(next.time)}" else "—",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary
            )
            prayers.times.forEach { pt ->
                val isNext = next != null && pt.name == next.name && pt.time == next.time
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        stringResource(labelOf(pt.name)),
                        fontWeight = if (isNext) FontWeight.Bold else FontWeight.Normal
                    )
                    Text(
                        PrayerCalculator.formatTime(pt.time),
                        fontWeight = if (isNext) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }

            Text(stringResource(R.string.choose_city), style = MaterialTheme.typography.titleMedium)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Picking a city also clears any earlier denial message before saving.
                cities.forEach { c ->
                    FilterChip(
                        selected = c.name == city.name,
                        onClick = { permissionDenied = false; saveCity(c) },
                        label = { Text(c.name) }
                    )
                }
            }
            // The permission check happens at click time. If either permission is already held,
            // locate runs at once with no prompt; otherwise the launcher's callback decides
            // whether locate runs.
            OutlinedButton(onClick = {
                val granted = locationPermissions.any {
                    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
                }
                if (granted) {
                    permissionDenied = false
                    locate(context, useLocation)
                } else {
                    locationLauncher.launch(locationPermissions)
                }
            }) { Text(stringResource(R.string.use_gps)) }
            // The message stays until a chip is picked or a later attempt finds a permission
            // granted.
            if (permissionDenied) {
                Text(
                    stringResource(R.string.location_permission),
                    color = MaterialTheme.colorScheme.error
                )
            }

            Text(stringResource(R.string.adhan_settings_title), style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.adhan_enabled), Modifier.weight(1f))
                // The pref is written before reschedule, which is given only the context. The
                // local state updates the switch at once.
                Switch(checked = adhanEnabled, onCheckedChange = {
                    adhanEnabled = it
                    prefs.adhanEnabled = it
                    AdhanScheduler.reschedule(context)
                    // Alarms are set either way; the notification shows once this is granted.
                    if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    ) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                })
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.adhan_sound_enabled), Modifier.weight(1f))
                // Disabled while the adhan is off, but its own value is kept and stays saved, so
                // it comes back as it was when the adhan is switched on again.
                Switch(checked = adhanSound, enabled = adhanEnabled, onCheckedChange = {
                    adhanSound = it
                    prefs.adhanSoundEnabled = it
                    AdhanScheduler.reschedule(context)
                })
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onQiblaClick) { Text(stringResource(R.string.qibla_title)) }
                Button(onClick = onTasbihClick) { Text(stringResource(R.string.tasbih_title)) }
            }
        }
    }
}

/**
 * The when has no else branch, so a new Prayer constant will not compile until it gets a label
 * here.
 */
private fun labelOf(prayer: Prayer): Int = when (prayer) {
    Prayer.FAJR -> R.string.fajr
    Prayer.SUNRISE -> R.string.sunrise
    Prayer.DHUHR -> R.string.dhuhr
    Prayer.ASR -> R.string.asr
    Prayer.MAGHRIB -> R.string.maghrib
    Prayer.ISHA -> R.string.isha
}

/**
 * The freshest last-known fix of the enabled providers, or else one current fix. Called only with
 * a location permission granted; with no fix at all the saved city stays.
 */
private fun locate(context: Context, onLocation: (Location) -> Unit) {
    // If there is no LocationManager, nothing happens and the saved city stays.
    val lm = context.getSystemService(LocationManager::class.java) ?: return
    try {
        val providers = lm.getProviders(true)
        // Each provider is read inside runCatching, so one provider that throws is simply skipped.
        // The newest fix wins: with fixes at times 1000 and 5000, the one at 5000 is used.
        val last = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
        if (last != null) {
            onLocation(last)
            return
        }
        // GPS is preferred for a fresh fix, otherwise the first enabled provider is used. With no
        // enabled providers the method returns and the saved city stays.
        val provider = if (LocationManager.GPS_PROVIDER in providers) LocationManager.GPS_PROVIDER
        else providers.firstOrNull() ?: return
        // No cancellation signal is passed, so the request cannot be cancelled from here. The main
        // executor delivers the fix on the main thread, where saveCity updates Compose state. A
        // null fix is ignored.
        LocationManagerCompat.getCurrentLocation(
            lm, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(context)
        ) { loc: Location? -> if (loc != null) onLocation(loc) }
    } catch (e: SecurityException) {
        // Only coarse granted and the provider wants fine: keep the saved city.
    }
}
