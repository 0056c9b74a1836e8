/*
 * Performs one startup navigation: a "hijri" or "adhkar" deep link opens that route, otherwise the
 * last saved mushaf page may reopen.
 */
package com.norvefen.hady

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.norvefen.hady.data.AppPrefs

internal fun autoContinue(
    deepLink: String?,
    navController: NavHostController,
    prefs: AppPrefs,
    didAutoContinue: MutableState<Boolean>,
) {
    if (didAutoContinue.value) return
    // Set before navigating, so later calls sharing this state return at once, even when nothing
    // navigated.
    didAutoContinue.value = true
    when (deepLink) {
        "hijri" -> navController.navigate("hijri")
        "adhkar" -> navController.navigate("adhkar")
        else -> {
            if (prefs.autoOpenLastReading && prefs.lastPage in 1..604) {
                openMushaf(navController, prefs.lastPage, prefs.lastSurahId, prefs.lastAyahId)
            }
        }
    }
}
