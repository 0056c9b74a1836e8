/*
 * Connects the mushaf index screen to navigation. A chosen page passes page, surah and ayah
 * unchanged to openMushaf. Bookmarks and audio packs push routes, and going home delegates to
 * goHome.
 */
package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.ui.quran.MushafIndexScreen

internal class MushafIndexRouteContent(
    private val navController: NavHostController,
    private val prefs: AppPrefs,
) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // prefs.lastSurahId is read when the audio packs action fires, so the route uses the
        // latest stored surah.
        MushafIndexScreen(
            onOpenPage = { page, sid, aid ->
                openMushaf(navController, page, sid, aid)
            },
            onOpenBookmarks = { navController.navigate("bookmarks") },
            onOpenAudioPacks = { navController.navigate("audio/packs/${prefs.lastSurahId}") },
            onGoHome = { goHome(navController) },
        )
    }
}
