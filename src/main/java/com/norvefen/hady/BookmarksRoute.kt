package com.norvefen.hady

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.ui.quran.BookmarksScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bookmarks - opening a saved ayah resolves its mushaf page and jumps there.
 */
@Composable
fun BookmarksScreenRoute(
    navController: NavHostController,
    scope: CoroutineScope,
    activity: MainActivity
) {
    BookmarksScreen(
        onBack = { navController.popBackStack() },
        onOpenAyah = { surahId, ayahId ->
            scope.launch {
                val repo = QuranRepository(activity)
                // Navigation waits until the index lookup finishes, because the callback supplies
                // only surah and ayah and the mushaf page has to be derived from them.
                val index = repo.getIndex()
                val page = index.pageOf(surahId, ayahId)
                // Navigation must run on the main thread, whichever thread the lookup resumed on.
                withContext(Dispatchers.Main) {
                    openMushaf(navController, page, surahId = surahId, ayahId = ayahId)
                }
            }
        }
    )
}
