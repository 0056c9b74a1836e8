/*
 * Turns presses on a laid-out page of annotated text into ayah callbacks: a long press toggles a
 * bookmark and a tap reports a click, both found through the "ayah" annotation at the touched
 * character.
 */
package com.norvefen.hady.ui.quran

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal suspend fun PointerInputScope.madaniPageTapGestures(pageText: AnnotatedString, textLayout: MutableState<TextLayoutResult?>, onToggleBookmark: (surahId: Int, ayahId: Int) -> Unit, onAyahClick: (surahId: Int, ayahId: Int) -> Unit) {
    detectTapGestures(onLongPress = { pos ->
        val layout = textLayout.value ?: return@detectTapGestures
        val off = layout.getOffsetForPosition(pos)
        pageText.getStringAnnotations("ayah", start = off, end = off).firstOrNull()?.let { annotation ->
            val parts = annotation.item.split(':')
            // The annotation item must split on ':' into exactly two parts, as in "2:255"; any
            // other shape gives no callback.
            if (parts.size == 2) onToggleBookmark(parts[0].toInt(), parts[1].toInt())
        }
    }, onTap = { pos ->
            val layout = textLayout.value ?: return@detectTapGestures
            val off = layout.getOffsetForPosition(pos)
            pageText.getStringAnnotations("ayah", start = off, end = off).firstOrNull()?.let { annotation ->
                val parts = annotation.item.split(':')
                if (parts.size == 2) onAyahClick(parts[0].toInt(), parts[1].toInt())
            }
        })
}
