package com.norvefen.hady

import androidx.navigation.NavHostController
import com.norvefen.hady.quran.QuranRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openMushafAtAyah(
    activity: MainActivity,
    surahId: Int,
    ayahId: Int,
    navController: NavHostController,
) {
    // The page holding the ayah comes from the repository index.
    val index = QuranRepository(activity).getIndex()
    // NavController works only on the main thread, whichever thread the lookup resumed on.
    withContext(Dispatchers.Main.immediate) {
        openMushaf(navController, index.pageOf(surahId, ayahId), surahId, ayahId)
    }
}
