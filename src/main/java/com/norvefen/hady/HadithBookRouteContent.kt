/*
 * Builds the hadith book destination by reading the book id from the back stack entry and passing
 * it, with a pop-back handler, to HadithBookScreen.
 */
package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvefen.hady.ui.hadith.HadithBookScreen

internal class HadithBookRouteContent(
    private val navController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // If the entry has no argument bundle or no bookId string, the nawawi book opens.
        val bookId = entry.arguments?.getString("bookId") ?: "nawawi"
        HadithBookScreen(
            bookId = bookId,
            onBack = { navController.popBackStack() },
        )
    }
}
