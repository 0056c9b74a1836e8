/*
 * Shows the reciter audio packs for one surah, taking its id from the "surahId" route argument.
 */
package com.norvefen.hady

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvefen.hady.ui.audio.ReciterPacksScreen

/** Per-surah reciter audio packs. */
@Composable
fun ReciterPacksScreenRoute(navController: NavHostController, entry: NavBackStackEntry) {
    // The id defaults to 1 only when there is no arguments bundle.
    val sid = entry.arguments?.getInt("surahId") ?: 1
    ReciterPacksScreen(surahId = sid, onBack = { navController.popBackStack() })
}
