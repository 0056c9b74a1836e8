package com.norvefen.hady

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.ThemePreference
import com.norvefen.hady.ui.settings.SettingsScreen
import kotlinx.coroutines.CoroutineScope

// One destination of MainActivityContent's NavHost each; the routes here are the ones that
// openMushaf, goHome and the screens' callbacks navigate to.

internal fun NavGraphBuilder.homeScreen(
    navController: NavHostController,
    prefs: AppPrefs,
    scope: CoroutineScope,
    activity: MainActivity,
) {
    composable("home") { entry ->
        with(HomeRouteContent(navController, prefs, scope, activity)) { Content(entry) }
    }
}

internal fun NavGraphBuilder.hijriScreen(navController: NavHostController) {
    composable("hijri") { HijriCalendarScreenRoute(navController) }
}

internal fun NavGraphBuilder.adhkarScreen(navController: NavHostController) {
    composable("adhkar") { entry -> with(AdhkarComposable(navController)) { Content(entry) } }
}

internal fun NavGraphBuilder.qiblaScreen(navController: NavHostController) {
    composable("qibla") { entry -> with(QiblaComposable(navController)) { Content(entry) } }
}

internal fun NavGraphBuilder.tasbihScreen(navController: NavHostController) {
    composable("tasbih") { entry -> with(TasbihComposable(navController)) { Content(entry) } }
}

/** Theme and eye comfort go back through the callbacks, which update the state HadyTheme reads. */
internal fun NavGraphBuilder.settingsScreen(
    navController: NavHostController,
    themePref: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    eyeComfort: Boolean,
    onEyeComfortChange: (Boolean) -> Unit,
) {
    composable("settings") {
        SettingsScreen(
            themePreference = themePref,
            onThemeChange = onThemeChange,
            eyeComfort = eyeComfort,
            onEyeComfortChange = onEyeComfortChange,
            onBack = { navController.popBackStack() },
            onOpenSources = { navController.navigate("sources") },
        )
    }
}

internal fun NavGraphBuilder.sourcesScreen(navController: NavHostController) {
    composable("sources") { entry -> with(SourcesComposable(navController)) { Content(entry) } }
}

internal fun NavGraphBuilder.hadithBookScreen(navController: NavHostController) {
    composable(
        "hadith/book/{bookId}",
        arguments = listOf(navArgument("bookId") { type = NavType.StringType }),
    ) { entry ->
        with(HadithBookRouteContent(navController)) { Content(entry) }
    }
}

internal fun NavGraphBuilder.quranScreen(navController: NavHostController, prefs: AppPrefs) {
    composable("quran") { entry ->
        with(MushafIndexRouteContent(navController, prefs)) { Content(entry) }
    }
}

internal fun NavGraphBuilder.bookmarksScreen(
    navController: NavHostController,
    scope: CoroutineScope,
    activity: MainActivity,
) {
    composable("bookmarks") { BookmarksScreenRoute(navController, scope, activity) }
}

internal fun NavGraphBuilder.mushafScreen(navController: NavHostController) {
    composable(
        route = "mushaf/{page}?s={s}&a={a}",
        arguments = listOf(
            navArgument("page") { type = NavType.IntType },
            navArgument("s") { type = NavType.IntType; defaultValue = 0 },
            navArgument("a") { type = NavType.IntType; defaultValue = 0 },
        ),
    ) { entry ->
        QuranReaderScreenRoute(navController, entry)
    }
}

internal fun NavGraphBuilder.audioPacksScreen(navController: NavHostController) {
    composable(
        "audio/packs/{surahId}",
        arguments = listOf(navArgument("surahId") { type = NavType.IntType }),
    ) { entry ->
        ReciterPacksScreenRoute(navController, entry)
    }
}

internal fun NavGraphBuilder.hifzSetupScreen(navController: NavHostController) {
    composable(
        "hifz/setup/{surahId}",
        arguments = listOf(navArgument("surahId") { type = NavType.IntType }),
    ) { entry ->
        with(HifzSetupComposable(navController)) { Content(entry) }
    }
}

internal fun NavGraphBuilder.hifzSessionScreen(navController: NavHostController) {
    composable("hifz/session") { entry ->
        with(HifzSessionComposable(navController)) { Content(entry) }
    }
}

internal fun NavGraphBuilder.prayerScreen(navController: NavHostController) {
    composable("prayer") { entry -> with(PrayerComposable(navController)) { Content(entry) } }
}
