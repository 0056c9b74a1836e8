/*
 * Shows the app's settings as a scrolling column of theme chips, switches and sliders. Each
 * control's initial value is read once from AppPrefs into Compose state. Switches write back to
 * AppPrefs at once, while sliders write only when a drag ends. After every reminder change, the
 * matching scheduler's reschedule is called. Theme and eye-comfort changes are also passed up to
 * the caller through callbacks. On Android 13 and later, turning a reminder on without the
 * notification permission stores the enabling work in pendingNotifAction and asks for the
 * permission first, so that work runs only if the user grants it.
 */
package com.norvefen.hady.ui.settings

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.ThemePreference
import com.norvefen.hady.prayer.AdhkarNotifyScheduler
import com.norvefen.hady.prayer.OccasionScheduler
import com.norvefen.hady.prayer.WirdScheduler

/**
 * The theme chips show the caller's themePreference, not the stored pref. eyeComfort is used only
 * to seed the switch's first value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    themePreference: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    eyeComfort: Boolean,
    onEyeComfortChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onOpenSources: () -> Unit,
) {
    val ctx = LocalContext.current
    // remember has no keys here. AppPrefs and every state value below are therefore read once, on
    // first composition, and outside changes to prefs are not shown until the screen leaves
    // composition and comes back.
    val prefs = remember { AppPrefs(ctx) }
    var hideFab by remember { mutableStateOf(prefs.hideReaderFab) }
    // Later changes to the eyeComfort argument do not reach this state, so the switch follows its
    // own toggles only.
    var comfort by remember { mutableStateOf(eyeComfort) }
    var autoOpenLast by remember { mutableStateOf(prefs.autoOpenLastReading) }
    var wirdEnabled by remember { mutableStateOf(prefs.wirdEnabled) }
    // These values are held as Float because Slider works in floats. They are truncated with toInt
    // when shown and when saved.
    var wirdPages by remember { mutableFloatStateOf(prefs.wirdPagesPerDay.toFloat()) }
    var wirdHour by remember { mutableFloatStateOf(prefs.wirdHour.toFloat()) }

    var occasionNotify by remember { mutableStateOf(prefs.occasionNotifyEnabled) }
    var occasionNotifyHour by remember { mutableFloatStateOf(prefs.occasionNotifyHour.toFloat()) }
    var adhkarNotify by remember { mutableStateOf(prefs.adhkarNotifyEnabled) }
    var adhkarMorningHour by remember { mutableFloatStateOf(prefs.adhkarMorningHour.toFloat()) }
    var adhkarEveningHour by remember { mutableFloatStateOf(prefs.adhkarEveningHour.toFloat()) }

    // Action to run once the notification permission has been granted
    var pendingNotifAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The result callback runs the pending action only when the permission is granted. It clears
    // pendingNotifAction either way, so a denial leaves the reminder's state and pref false and
    // its switch off, and a stale action can never run on a later grant.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) pendingNotifAction?.invoke(); pendingNotifAction = null }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopAppBar(
            title = { Text(stringResource(R.string.settings_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Text(stringResource(R.string.hifz_back),
                        style = MaterialTheme.typography.labelLarge)
                }
            },
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = stringResource(R.string.settings_theme),
                style = MaterialTheme.typography.titleLarge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip saves the choice and tells the caller. The highlight moves only once
                // the caller passes the new themePreference back in.
                ThemeChip(
                    label = stringResource(R.string.theme_system),
                    selected = themePreference == ThemePreference.SYSTEM,
                    onClick = {
                        prefs.themePreference = ThemePreference.SYSTEM
                        onThemeChange(ThemePreference.SYSTEM)
                    },
                )
                ThemeChip(
                    label = stringResource(R.string.theme_light),
                    selected = themePreference == ThemePreference.LIGHT,
                    onClick = {
                        prefs.themePreference = ThemePreference.LIGHT
                        onThemeChange(ThemePreference.LIGHT)
                    },
                )
                ThemeChip(
                    label = stringResource(R.string.theme_dark),
                    selected = themePreference == ThemePreference.DARK,
                    onClick = {
                        prefs.themePreference = ThemePreference.DARK
                        onThemeChange(ThemePreference.DARK)
                    },
                )
            }
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings_hide_fab),
                    modifier = Modifier.weight(1f))
                // The local state and the pref are set together, so the switch and storage stay in
                // step without any scheduler call.
                Switch(checked = hideFab, onCheckedChange = {
                    hideFab = it; prefs.hideReaderFab = it
                })
            }
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings_eye_comfort),
                    modifier = Modifier.weight(1f))
                // Unlike the other switches, this one also reports the change upward so the caller
                // can apply it.
                Switch(checked = comfort, onCheckedChange = {
                    comfort = it; prefs.eyeComfort = it; onEyeComfortChange(it)
                })
            }
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings_auto_open_last),
                    modifier = Modifier.weight(1f))
                Switch(checked = autoOpenLast, onCheckedChange = {
                    autoOpenLast = it; prefs.autoOpenLastReading = it
                })
            }

            // --- Wird section ---------------------------------------
            Text(text = stringResource(R.string.settings_wird),
                style = MaterialTheme.typography.titleLarge)

            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.wird_enabled))
                // When enabling, the state and pref are set only inside the chosen branch. If the
                // permission request is declined, nothing changes and the switch stays off.
                Switch(checked = wirdEnabled, onCheckedChange = { enabled ->
                    if (enabled) {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
                        // Below that, the older branch enables at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            val granted = ContextCompat.checkSelfPermission(
                                ctx, android.Manifest.permission.POST_NOTIFICATIONS
                            ) == PackageManager.PERMISSION_GRANTED
                            if (!granted) {
                                // This is the same deferral that requestNotifThen performs,
                                // written inline. The closure saves the pref and reschedules only
                                // when the launcher reports a grant.
                                pendingNotifAction = {
                                    prefs.wirdEnabled = true; wirdEnabled = true
                                    WirdScheduler.reschedule(ctx)
                                }
                                notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                prefs.wirdEnabled = true; wirdEnabled = true
                                WirdScheduler.reschedule(ctx)
                            }
                        } else {
                            prefs.wirdEnabled = true; wirdEnabled = true
                            WirdScheduler.reschedule(ctx)
                        }
                    } else {
                        // Disabling still calls reschedule. In every branch the pref is written
                        // before reschedule is called.
                        prefs.wirdEnabled = false; wirdEnabled = false
                        WirdScheduler.reschedule(ctx)
                    }
                })
            }

            Text(text = stringResource(R.string.wird_pages_label, wirdPages.toInt()))
            // With steps = 38 the slider has 38 inner stops plus the two ends, so 1..40 gives 40
            // positions and snaps to whole pages. The pref and the scheduler are updated only in
            // onValueChangeFinished, so dragging changes only the label and does not reschedule on
            // every move.
            Slider(
                value = wirdPages,
                onValueChange = { wirdPages = it },
                enabled = wirdEnabled,
                valueRange = 1f..40f,
                steps = 38,
                onValueChangeFinished = {
                    prefs.wirdPagesPerDay = wirdPages.toInt()
                    WirdScheduler.reschedule(ctx)
                },
            )

            Text(text = stringResource(R.string.wird_hour_label, wirdHour.toInt()))
            // The range 0..23 with 22 steps gives 24 positions, one per hour.
            Slider(
                value = wirdHour,
                onValueChange = { wirdHour = it },
                enabled = wirdEnabled,
                valueRange = 0f..23f,
                steps = 22,
                onValueChangeFinished = {
                    prefs.wirdHour = wirdHour.toInt()
                    WirdScheduler.reschedule(ctx)
                },
            )

            // Like the other fields, this is seeded from prefs on first composition. It is
            // declared inside the column, next to its slider.
            var wirdMinute by remember { mutableFloatStateOf(prefs.wirdMinute.toFloat()) }
            Text(text = stringResource(R.string.wird_minute_label, wirdMinute.toInt()))
            // The range 0..59 with 58 steps gives 60 positions, one per minute. The pref is
            // written only when the drag ends.
            Slider(
                value = wirdMinute,
                onValueChange = { wirdMinute = it },
                enabled = wirdEnabled,
                valueRange = 0f..59f,
                steps = 58,
                onValueChangeFinished = {
                    prefs.wirdMinute = wirdMinute.toInt()
                    WirdScheduler.reschedule(ctx)
                },
            )

            // --- Occasion reminder ---
            Text(text = stringResource(R.string.settings_reminders),
                style = MaterialTheme.typography.titleLarge)

            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.occasion_notify_enabled),
                    modifier = Modifier.weight(1f))
                Switch(checked = occasionNotify, onCheckedChange = { enabled ->
                    if (enabled) {
                        // The setter lambda lets the helper store the enabling action in
                        // pendingNotifAction without seeing the Compose state itself.
                        requestNotifThen(ctx, notifLauncher, { pendingNotifAction = it }) {
                            occasionNotify = true; prefs.occasionNotifyEnabled = true
                            OccasionScheduler.reschedule(ctx)
                        }
                    } else {
                        // Turning the reminder off needs no permission, so the state and pref are
                        // cleared at once and the schedule is rebuilt.
                        occasionNotify = false; prefs.occasionNotifyEnabled = false
                        OccasionScheduler.reschedule(ctx)
                    }
                })
            }
            Text(text = stringResource(R.string.occasion_notify_hour, occasionNotifyHour.toInt()))
            // While occasionNotify is false the slider is disabled but keeps its value, so that
            // value is used again when reminders are turned back on.
            Slider(
                value = occasionNotifyHour,
                onValueChange = { occasionNotifyHour = it },
                enabled = occasionNotify,
                valueRange = 0f..23f,
                steps = 22,
                onValueChangeFinished = {
                    prefs.occasionNotifyHour = occasionNotifyHour.toInt()
                    OccasionScheduler.reschedule(ctx)
                },
            )

            // --- Adhkar reminder ---
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.adhkar_notify_enabled),
                    modifier = Modifier.weight(1f))
                Switch(checked = adhkarNotify, onCheckedChange = { enabled ->
                    if (enabled) {
                        // This works like the occasion switch: the state, the pref and the
                        // reschedule are applied only after the permission check succeeds.
                        requestNotifThen(ctx, notifLauncher, { pendingNotifAction = it }) {
                            adhkarNotify = true; prefs.adhkarNotifyEnabled = true
                            AdhkarNotifyScheduler.reschedule(ctx)
                        }
                    } else {
                        adhkarNotify = false; prefs.adhkarNotifyEnabled = false
                        AdhkarNotifyScheduler.reschedule(ctx)
                    }
                })
            }
            Text(text = stringResource(R.string.adhkar_morning_hour, adhkarMorningHour.toInt()))
            // The morning and evening hours are separate 24-position sliders. Nothing here stops
            // the morning hour from being later than the evening hour.
            Slider(
                value = adhkarMorningHour,
                onValueChange = { adhkarMorningHour = it },
                enabled = adhkarNotify,
                valueRange = 0f..23f,
                steps = 22,
                onValueChangeFinished = {
                    prefs.adhkarMorningHour = adhkarMorningHour.toInt()
                    AdhkarNotifyScheduler.reschedule(ctx)
                },
            )
            Text(text = stringResource(R.string.adhkar_evening_hour, adhkarEveningHour.toInt()))
            // This slider follows adhkarNotify for its enabled state and writes its pref only when
            // the drag ends, like the morning slider.
            Slider(
                value = adhkarEveningHour,
                onValueChange = { adhkarEveningHour = it },
                enabled = adhkarNotify,
                valueRange = 0f..23f,
                steps = 22,
                onValueChangeFinished = {
                    prefs.adhkarEveningHour = adhkarEveningHour.toInt()
                    AdhkarNotifyScheduler.reschedule(ctx)
                },
            )

            Spacer(modifier = Modifier.height(8.dp))
            // This button only calls back to the caller. Navigation to the sources screen happens
            // outside this function.
            OutlinedButton(onClick = onOpenSources, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.sources_title))
            }
        }
    }
}

// Helper: request POST_NOTIFICATIONS if needed then invoke action
private fun requestNotifThen(
    ctx: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    setPending: (() -> Unit) -> Unit,
    action: () -> Unit,
) {
    // Below API 33 no runtime request is needed, so control falls through to action().
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val granted = ContextCompat.checkSelfPermission(
            ctx, android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // The action is stored before launch, so the launcher's callback can find it when the
            // result arrives.
            setPending(action)
            launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            // The early return ensures the action does not also run now. It waits for the
            // permission result instead.
            return
        }
    }
    // This line is reached on older APIs or when the permission is already granted, and then the
    // action runs at once.
    action()
}

/**
 * This wraps FilterChip so each theme option needs only a label, a selected flag and a click
 * handler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ThemeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}
