/*
 * Shows the adhkar screen as a navigation destination and pops the back stack when the screen asks
 * to go back, returning to the previous destination.
 */
package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvefen.hady.ui.adhkar.AdhkarScreen

class AdhkarComposable(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AdhkarScreen(onBack = { navController.popBackStack() })
    }
}
