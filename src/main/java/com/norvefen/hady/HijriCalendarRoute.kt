/*
 * Shows the Hijri calendar screen, where the back action pops the navigation stack.
 */
package com.norvefen.hady

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.norvefen.hady.ui.hijri.HijriCalendarScreen

/** Hijri calendar screen. */
@Composable
fun HijriCalendarScreenRoute(navController: NavHostController) {
    HijriCalendarScreen(onBack = { navController.popBackStack() })
}
