/*
 * Shows the sources screen as a navigation destination and pops this entry from the back stack
 * when the screen asks to go back.
 */
package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvefen.hady.ui.settings.SourcesScreen

class SourcesComposable(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        SourcesScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
