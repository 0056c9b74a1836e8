package com.norvefen.hady.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.norvefen.hady.R

/** Amiri Quran, bundled as a font resource (R.font.amiri_quran). */
val AmiriQuranFamily: FontFamily = FontFamily(
    Font(R.font.amiri_quran, FontWeight.Normal),
)

/** TextStyle for rendering Quranic Arabic (bundled Amiri). Font size and
 *  line-height are passed in separately. */
fun quranTextStyle(fontSp: Int, lineHeightSp: Float, color: Color): TextStyle =
    TextStyle(
        color = color,
        fontSize = fontSp.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = AmiriQuranFamily,
        lineHeight = lineHeightSp.sp,
    )
