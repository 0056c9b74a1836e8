package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.ui.home.HomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeRouteContent(
    private val navController: NavHostController,
    private val prefs: AppPrefs,
    private val coroutineScope: CoroutineScope,
    private val activity: MainActivity,
) {

    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Each route string is built when the callback fires, so the audio route uses the
        // lastSurahId stored in prefs at tap time, not the value at composition.
        HomeScreen(
            onQuran = { navController.navigate("quran") },
            onIndex = { navController.navigate("prayer") },
            onBookmarks = { navController.navigate("bookmarks") },
            onAudio = { navController.navigate("audio/packs/${prefs.lastSurahId}") },
            onSettings = { navController.navigate("settings") },
            onHadith = { navController.navigate("hadith") },
            onAdhkar = { navController.navigate("adhkar") },
            onQibla = { navController.navigate("qibla") },
            onTasbih = { navController.navigate("tasbih") },
            onHijri = { navController.navigate("hijri") },
            onWorkedEx = { sid, aid ->
                coroutineScope.launch {
                    // launch returns at once, so the tap callback finishes before openAyah runs,
                    // and the work lives only as long as coroutineScope.
                    openAyah(activity, sid, aid, navController)
                }
            },
        )
    }
}
