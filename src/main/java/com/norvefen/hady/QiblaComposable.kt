/*
 * Shows the qibla screen, which is reached from the prayer screen's qibla click; its back action
 * pops this entry so the prayer screen shows again.
 */
package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvefen.hady.ui.prayer.QiblaScreen

class QiblaComposable(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        QiblaScreen(
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
