/*
 * Reads the page, surah and ayah from the back stack entry's arguments and passes them to the
 * reader, which opens at that page with that ayah as its target; the reader's actions become route
 * strings such as "hifz/setup/{surahId}".
 */
package com.norvefen.hady

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvefen.hady.ui.quran.QuranReaderScreen

/** Mushaf reader - opens at the page and target ayah given in the route arguments. */
@Composable
fun QuranReaderScreenRoute(navController: NavHostController, entry: NavBackStackEntry) {
    // The fallback to page 1 applies only when the arguments bundle is null, because Bundle.getInt
    // returns 0 for a missing key.
    val page = entry.arguments?.getInt("page") ?: 1
    val surah = entry.arguments?.getInt("s") ?: 0
    val ayah = entry.arguments?.getInt("a") ?: 0
    QuranReaderScreen(
        initialPage = page,
        targetSurah = surah,
        targetAyah = ayah,
        onBack = { navController.popBackStack() },
        onHome = { goHome(navController) },
        onHifz = { surahId -> navController.navigate("hifz/setup/$surahId") },
        onAudioPacks = { sid -> navController.navigate("audio/packs/$sid") },
        onBookmarks = { navController.navigate("bookmarks") }
    )
}
