/*
 * Helpers shared by the audio tests, all reading the application context. They cover string
 * lookup, the on-disk path of a reciter's ayah file, polling waits on semantics matchers, and
 * navigation to and within the reciter packs screen.
 */
package com.norvefen.hady.audio

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.norvefen.hady.R
import java.io.File
import java.util.Locale

/** Shared steps of the audio tests: strings, pack files and the packs screen's rows. */
typealias AppRule = AndroidComposeTestRule<*, *>

val ctx: Context get() = ApplicationProvider.getApplicationContext()

fun str(id: Int, vararg args: Any): String = ctx.getString(id, *args)

/**
 * Surah and ayah are zero-padded to three digits with Locale.US, so the digits stay Latin under
 * any default locale: surah 2, ayah 1 gives audio_packs/<reciterId>/002001.mp3.
 */
fun packFile(reciterId: String, surah: Int, ayah: Int) =
    File(ctx.filesDir, "audio_packs/$reciterId/" + String.format(Locale.US, "%03d%03d.mp3", surah, ayah))

fun AppRule.exists(m: SemanticsMatcher) = onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

/**
 * Polls exists until a matching node appears; waitUntil fails the test after ms, which is 15 s by
 * default.
 */
fun AppRule.await(m: SemanticsMatcher, ms: Long = 15_000) = waitUntil(ms) { exists(m) }

/** Home → "more" → the reciter packs button; waits for the surah counts to load. */
fun AppRule.openPacksFromHome() {
    onNodeWithText(str(R.string.home_more)).performScrollTo().performClick()
    onNodeWithText(str(R.string.audio_packs_home)).performScrollTo().performClick()
    await(hasText(str(R.string.audio_packs_title)))
}

/** The row of [reciterId] on the packs screen, scrolled into view. */
fun AppRule.row(reciterId: String): SemanticsMatcher {
    val name = ReciterCatalog.byId(reciterId).nameAr
    await(hasText(str(R.string.audio_packs_title)))
    // onNode needs exactly one scrollable container that can scroll to a node; the row is found by
    // the reciter's Arabic name from ReciterCatalog.
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
    return hasText(name)
}

/** Clicks the button labelled [label] inside the row of [reciterId]. */
fun AppRule.clickInRow(reciterId: String, label: Int) {
    // The button must have the label text and also an ancestor matching the row's name, so
    // identical labels in other rows are not picked.
    onNode(hasText(str(label)) and hasAnyAncestor(row(reciterId))).performClick()
}

/** A determinate progress bar that has started but not finished. */
val progressMidway = SemanticsMatcher("progress between 0 and 1") {
    // A node without range info, or with its value at exactly 0 or 1, does not match; a value of
    // 0.5 does.
    it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current?.let { c -> c > 0f && c < 1f } == true
}
