/*
 * Hosts the app's navigation graph inside a Scaffold whose bottom bar appears only on some routes.
 * The current route is read from the back stack on each recomposition and decides whether the bar
 * shows. A one-shot effect passes the intent's "open" extra to autoContinue once NavHost has set
 * its graph. Destinations are registered through per-screen builder helpers, except the hadith
 * home, which is declared inline; goHome and openMushaf build routes for this graph.
 */
package com.norvefen.hady

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.ThemePreference
import com.norvefen.hady.ui.hadith.HadithHomeScreen

@Composable
internal fun MainActivityContent(
    activity: MainActivity,
    prefs: AppPrefs,
    themePref: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    eyeComfort: Boolean,
    onEyeComfortChange: (Boolean) -> Unit,
) {
    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    // Before the graph is set there is no entry, so the route falls back to an empty string, which
    // matches none of the checks below and keeps the bottom bar hidden.
    val route = backStack?.destination?.route ?: ""

    val isMushafReader = route.startsWith("mushaf")
    // Mushaf routes carry arguments, so they are matched by prefix, and "mushaf/12?s=0&a=0" shows
    // the bar; every other route must match exactly.
    val showBottomBar = route == "home" || route == "quran" || route == "prayer" || isMushafReader

    val scope = rememberCoroutineScope()

    // Kept in saved state so the flag survives recomposition and recreation (the back stack is
    // restored then), and autoContinue can record that it already ran.
    val didAutoContinue = rememberSaveable { mutableStateOf(false) }
    // Read from the activity's current intent on every recomposition; null when there is no "open"
    // extra.
    val openRoute = activity.intent?.getStringExtra("open")

    // Follows a deep link or resumes where the user left off, once NavHost has set its graph:
    // navigating before that throws, and backStack stays null until then.
    LaunchedEffect(backStack != null) {
        // The key changes from false to true once, which restarts the effect at that moment; this
        // return ends the first run, made while the key is still false.
        if (backStack == null) return@LaunchedEffect
        autoContinue(
            deepLink = openRoute,
            navController = navController,
            prefs = prefs,
            didAutoContinue = didAutoContinue,
        )
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            BottomNavigation(
                bottomVisible = showBottomBar,
                route = route,
                navController = navController,
            )
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier.padding(innerPadding),
        ) {
            homeScreen(
                navController = navController,
                prefs = prefs,
                scope = scope,
                activity = activity,
            )

            hijriScreen(navController)

            adhkarScreen(navController)

            qiblaScreen(navController)

            tasbihScreen(navController)

            settingsScreen(
                navController = navController,
                themePref = themePref,
                onThemeChange = onThemeChange,
                eyeComfort = eyeComfort,
                onEyeComfortChange = onEyeComfortChange,
            )

            sourcesScreen(navController)

            composable("hadith") {
                // Remembered per navController so HadithHomeScreen receives the same lambda
                // instances across recompositions; the Boolean returned by popBackStack is
                // discarded.
                val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                val onBookClick = remember(navController) {
                    { id: String -> navController.navigate("hadith/book/$id") }
                }
                HadithHomeScreen(onBack, onBookClick)
            }
            hadithBookScreen(navController)

            quranScreen(navController = navController, prefs = prefs)

            bookmarksScreen(
                navController = navController,
                scope = scope,
                activity = activity,
            )

            mushafScreen(navController)

            audioPacksScreen(navController)

            hifzSetupScreen(navController)

            hifzSessionScreen(navController)

            prayerScreen(navController)
        }
    }
}

/**
 * Popping up to and including "home" and then navigating to it leaves a single home entry on the
 * back stack, whatever was above it.
 */
internal fun goHome(navController: NavHostController) {
    navController.navigate("home") {
        popUpTo("home") {
            inclusive = true
        }
        launchSingleTop = true
    }
}

internal fun openMushaf(navController: NavHostController, page: Int, surahId: Int = 0, ayahId: Int = 0) {
    // Always includes both query arguments, so openMushaf(nav, 5) navigates to "mushaf/5?s=0&a=0";
    // each call pushes a new entry.
    navController.navigate("mushaf/$page?s=$surahId&a=$ayahId")
}
