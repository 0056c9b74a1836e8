/*
 * Draws a three-tab bottom bar (home, Quran, prayer) and marks the tab whose route matches the
 * current route string. Home goes through goHome; the other two tabs navigate with
 * launchSingleTop, so tapping a tab that is already on top does not stack a second copy of it.
 */
package com.norvefen.hady

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

@Composable
internal fun BottomNavigation(
    bottomVisible: Boolean,
    route: String,
    navController: NavHostController,
) {
    // When bottomVisible is false nothing is composed.
    if (bottomVisible) {
        NavigationBar {
            NavigationBarItem(
                selected = route == "home",
                onClick = { goHome(navController) },
                icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                label = { Text(stringResource(R.string.nav_home)) },
            )
            // Prefix matching keeps this tab selected on routes beginning with "mushaf" or "hifz"
            // as well as on "quran" itself; the other tabs need exact matches.
            NavigationBarItem(
                selected = route == "quran" ||
                    route.startsWith("mushaf") ||
                    route.startsWith("hifz"),
                onClick = { navController.navigate("quran") { launchSingleTop = true } },
                icon = { Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = null) },
                label = { Text(stringResource(R.string.nav_quran)) },
            )
            NavigationBarItem(
                selected = route == "prayer",
                onClick = { navController.navigate("prayer") { launchSingleTop = true } },
                icon = { Icon(Icons.Filled.NotificationsActive, contentDescription = null) },
                label = { Text(stringResource(R.string.nav_prayer)) },
            )
        }
    }
}
