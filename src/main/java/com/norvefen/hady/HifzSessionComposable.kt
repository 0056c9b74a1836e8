/*
 * Shows the hifz session screen as a navigation destination, and handles back by popping this
 * entry off the back stack.
 */
package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvefen.hady.ui.quran.HifzSessionScreen

class HifzSessionComposable(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The setup route pops itself when a session starts, so going back from here skips setup.
        HifzSessionScreen(onBack = { navController.popBackStack() })
    }
}
