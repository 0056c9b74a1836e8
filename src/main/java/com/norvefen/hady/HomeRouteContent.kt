/*
 * Turns each home-screen action into a navigation call, so HomeScreen itself holds no route
 * strings. Most actions push a fixed route. The audio packs route embeds prefs.lastSurahId.
 * Continue-reading hands the surah and ayah ids to openMushafAtAyah inside coroutineScope.
 */
package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.ui.home.HomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The callbacks need these collaborators; activity is used only as an argument to
 * openMushafAtAyah.
 */
internal class HomeRouteContent(
    private val navController: NavHostController,
    private val prefs: AppPrefs,
    private val coroutineScope: CoroutineScope,
    private val activity: MainActivity,
) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Each lambda runs on tap, not during composition, so prefs.lastSurahId is read fresh each
        // time. A null ayah id from continue-reading becomes ayah 1, so that ayah opens.
        HomeScreen(
            onOpenQuran = { navController.navigate("quran") },
            onOpenPrayer = { navController.navigate("prayer") },
            onOpenBookmarks = { navController.navigate("bookmarks") },
            onOpenAudioPacks = { navController.navigate("audio/packs/${prefs.lastSurahId}") },
            onOpenSettings = { navController.navigate("settings") },
            onOpenHadith = { navController.navigate("hadith") },
            onOpenAdhkar = { navController.navigate("adhkar") },
            onOpenQibla = { navController.navigate("qibla") },
            onOpenTasbih = { navController.navigate("tasbih") },
            onOpenHijri = { navController.navigate("hijri") },
            onContinueReading = { sid, aid ->
                coroutineScope.launch {
                    // launch returns at once, so the tap callback finishes before openMushafAtAyah runs,
                    // and the work lives only as long as coroutineScope.
                    openMushafAtAyah(activity, sid, aid ?: 1, navController)
                }
            },
        )
    }
}
