/*
 * Draws the decorative pieces of a mushaf-style page with Compose Canvas: corner marks, a band of
 * diamonds over a thin rule, and a framed cartouche that shows a surah title between two flower
 * glyphs. Every measurement comes from the canvas's own size or from fixed pixel values, so the
 * caller's modifier sets how large each piece is drawn. The composables share no state, and each
 * takes its color from the caller or from ReadingColors.bismillah. A separate predicate decides
 * whether a page counts as sparse from its page number and ayah count.
 */
package com.norvefen.hady.ui.quran

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvefen.hady.ui.theme.ReadingColors
import com.norvefen.hady.ui.theme.AmiriQuranFamily
import kotlin.math.min

/** Decorative corner marks drawn at the four corners of the canvas. */
@Composable
fun MushafCornerOrnaments(
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val stroke = Stroke(width = 2.2f, cap = StrokeCap.Round)
        // Proportions use the shorter side so the marks keep the same size on both axes; for
        // example, a 400×600 canvas gives side 400, arm 18 and inset 7.2.
        val side = min(size.width, size.height)
        val arm = side * 0.045f
        val inset = side * 0.018f
        // dx and dy are ±1 and point both arms inward from the corner point, which makes an L with
        // a dot of radius arm*0.18 at its vertex.
        fun corner(x0: Float, y0: Float, dx: Int, dy: Int) {
            drawLine(color, Offset(x0, y0), Offset(x0 + dx * arm, y0), stroke.width, StrokeCap.Round)
            drawLine(color, Offset(x0, y0), Offset(x0, y0 + dy * arm), stroke.width, StrokeCap.Round)
            drawCircle(color, arm * 0.18f, Offset(x0, y0))
        }
        corner(inset, inset, 1, 1)
        corner(size.width - inset, inset, -1, 1)
        corner(inset, size.height - inset, 1, -1)
        corner(size.width - inset, size.height - inset, -1, -1)
    }
}

@Composable
fun MushafOrnamentBand(
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(14.dp),
    ) {
        val y = size.height / 2f
        // The width is split into 18 steps, and diamonds are placed from one gap in while x <
        // width - gap; for a width of 360, gap is 20 and x runs 20, 40…320, giving 16 diamonds,
        // each 0.7 gap wide.
        val gap = size.width / 18f
        var x = gap
        while (x < size.width - gap) {
            val path = Path().apply {
                moveTo(x, y)
                lineTo(x + gap * 0.35f, y - size.height * 0.35f)
                lineTo(x + gap * 0.7f, y)
                lineTo(x + gap * 0.35f, y + size.height * 0.35f)
                close()
            }
            drawPath(path, color.copy(alpha = 0.55f))
            x += gap
        }
        // The rule is drawn after the diamonds so it lies on top of them, and it reaches to half a
        // gap from each edge.
        drawLine(color.copy(alpha = 0.7f), Offset(gap * 0.5f, y), Offset(size.width - gap * 0.5f, y), strokeWidth = 1.2f)
    }
}

/** Framed surah title banner. */
@Composable
fun MushafSurahCartouche(
    surahName: String,
    reading: ReadingColors,
    modifier: Modifier = Modifier,
) {
    val frameColor = reading.bismillah.copy(alpha = 0.75f)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(72.dp),
        ) {
            // Drawing units here are pixels, so pad, the 7 px inner offset and the corner radii
            // stay the same at every screen density.
            val pad = 6f
            // copy sets alpha to an absolute 0.12 rather than scaling the 0.75, so this is a faint
            // fill, and the outline drawn next on the same rectangle covers its edge.
            drawRoundRect(
                color = frameColor.copy(alpha = 0.12f),
                topLeft = Offset(pad, pad),
                size = Size(size.width - pad * 2f, size.height - pad * 2f),
                cornerRadius = CornerRadius(18f, 18f),
            )
            drawRoundRect(
                color = frameColor,
                topLeft = Offset(pad, pad),
                size = Size(size.width - pad * 2f, size.height - pad * 2f),
                cornerRadius = CornerRadius(18f, 18f),
                style = Stroke(width = 2.4f),
            )
            // The inner border is inset a further 7 px with a smaller radius, so the two outlines
            // run parallel.
            drawRoundRect(
                color = frameColor.copy(alpha = 0.55f),
                topLeft = Offset(pad + 7f, pad + 7f),
                size = Size(size.width - (pad + 7f) * 2f, size.height - (pad + 7f) * 2f),
                cornerRadius = CornerRadius(12f, 12f),
                style = Stroke(width = 1.2f),
            )
            val cx = size.width / 2f
            // The dots are centered on the top and bottom of the outer border, 2 px inside pad.
            drawCircle(frameColor, 4f, Offset(cx, pad + 2f))
            drawCircle(frameColor, 4f, Offset(cx, size.height - pad - 2f))
        }
        // Box centers both children, so this text column is laid over the middle of the frame.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "❁",
                color = reading.bismillah,
                fontSize = 14.sp,
            )
            Text(
                text = "سورة $surahName",
                color = reading.bismillah,
                fontSize = 22.sp,
                fontFamily = AmiriQuranFamily,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "❁",
                color = reading.bismillah,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * A page is sparse when its number is 2 or below, or when it has 8 or fewer ayahs; for example,
 * page 50 with 8 ayahs is sparse, but with 9 ayahs it is not.
 */
fun isSparseMushafPage(pageNumber: Int, ayahCount: Int): Boolean =
    pageNumber <= 2 || ayahCount <= 8
