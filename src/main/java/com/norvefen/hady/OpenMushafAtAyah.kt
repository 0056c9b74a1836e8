package com.norvefen.hady

import androidx.navigation.NavHostController
import com.norvefen.hady.quran.QuranRepository

internal suspend fun openMushafAtAyah(
    activity: MainActivity,
    surahId: Int,
    ayahId: Int,
    navController: NavHostController,
) {
    // The page holding the ayah comes from the repository index.
    val index = QuranRepository(activity).getIndex()
    openMushaf(navController, index.pageOf(surahId, ayahId), surahId, ayahId)
}
