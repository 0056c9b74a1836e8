/*
 * Wraps cancelDownload as a no-argument callback that reads busyFull and downloadJob on each call,
 * so later state changes count.
 */
package com.norvefen.hady.ui.audio

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ReciterPacksScreenCancelTajweed(
    val context: Context,
    val busyFull: MutableState<Boolean>,
    val downloadJob: MutableState<Job?>
) : Function0<Unit> {
    override fun invoke() = cancelDownload(context, busyFull.value, downloadJob.value)
}
