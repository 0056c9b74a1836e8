/*
 * Hosts the Compose UI edge to edge and feeds the stored theme and eye-comfort settings into
 * HadyTheme. Each setting is kept both in AppPrefs and in a Compose state. The change callbacks
 * write both, so the choice is saved and the theme recomposes at once.
 */
package com.norvefen.hady

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.ui.theme.HadyTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // remember keeps one AppPrefs for the composition instead of building a new one on
            // each recomposition.
            val prefs = remember { AppPrefs(this) }
            // Read from prefs only as the initial value; after that, only the callbacks below
            // update it.
            var themePref by remember { mutableStateOf(prefs.themePreference) }
            var eyeComfort by remember { mutableStateOf(prefs.eyeComfort) }
            HadyTheme(
                themePreference = themePref,
                eyeComfort = eyeComfort,
            ) {
                MainActivityContent(
                    activity = this,
                    prefs = prefs,
                    themePref = themePref,
                    onThemeChange = { pref ->
                        prefs.themePreference = pref
                        themePref = pref
                    },
                    eyeComfort = eyeComfort,
                    onEyeComfortChange = { enabled ->
                        prefs.eyeComfort = enabled
                        eyeComfort = enabled
                    },
                )
            }
        }
    }
}
