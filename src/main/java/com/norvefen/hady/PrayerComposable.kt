/*
 * Shows the prayer screen and, for a qibla or tasbih click, pushes the matching route on top of
 * it; no back action is passed to this screen.
 */
package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvefen.hady.ui.prayer.PrayerScreen

class PrayerComposable(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        PrayerScreen(
            onQiblaClick = {
                navController.navigate("qibla")
            },
            onTasbihClick = {
                navController.navigate("tasbih")
            },
        )
    }
}
