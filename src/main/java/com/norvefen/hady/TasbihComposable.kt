/*
 * Shows the tasbih screen, which is pushed from the prayer screen's tasbih click, and pops this
 * entry on back so the prayer screen shows again.
 */
package com.norvefen.hady

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvefen.hady.ui.prayer.TasbihScreen

class TasbihComposable(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        TasbihScreen(
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
