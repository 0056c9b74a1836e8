/*
 * Shows the hifz setup screen for the surah id taken from the route arguments, and replaces itself
 * with the session route once a session starts.
 */
package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvefen.hady.ui.quran.HifzSetupScreen

class HifzSetupComposable(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Only a null arguments bundle gives 1, because Bundle.getInt returns 0 for a missing key.
        val surahId = entry.arguments?.getInt("surahId") ?: 1
        HifzSetupScreen(
            initialSurahId = surahId,
            onBack = { navController.popBackStack() },
            // Remove the setup screen from the back stack when the session starts
            onStartSession = {
                navController.navigate("hifz/session") {
                    // Inclusive also removes the setup entry (for example hifz/setup/3 for surah
                    // 3), so back from the session does not return here.
                    popUpTo("hifz/setup/$surahId") { inclusive = true }
                }
            },
        )
    }
}
