/*
 * A callable holder for one shared flag: invoking it inside composition draws a text button whose
 * click sets that flag to false.
 */
package com.norvefen.hady.ui.quran

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.norvefen.hady.R

/**
 * Button closing the tafsir by clearing [showTafsirState].
 */
internal class TafsirCloseButton(private val showTafsirState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The label reuses the hifz_cancel string.
        TextButton(onClick = { showTafsirState.value = false }, content = { Text(stringResource(R.string.hifz_cancel)) })
    }
}
