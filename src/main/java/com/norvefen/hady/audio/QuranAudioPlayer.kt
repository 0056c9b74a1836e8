package com.norvefen.hady.audio

import android.media.MediaPlayer
import android.media.PlaybackParams
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plays local recordings through a single [MediaPlayer]. */
class QuranAudioPlayer {

    private var player: MediaPlayer? = null
    private var speed: Float = 1f

    /**
     * Playback rate, clamped to 0.75–1.25; reapplied on every start/resume. A paused player gets it
     * on resume, since a non-zero rate set while paused starts playback.
     */
    fun setSpeed(value: Float) {
        speed = value.coerceIn(0.75f, 1.25f)
        if (isPlaying()) applySpeed()
    }

    /**
     * Play from a local file. Any current playback is stopped first; [onComplete]
     * runs when playback finishes or fails.
     */
    suspend fun playFile(file: File, onComplete: () -> Unit) = withContext(Dispatchers.Main) {
        // Releases the previous player first, so only one MediaPlayer is ever held and an earlier
        // one can't keep playing underneath.
        stop()
        val mp = MediaPlayer()
        // Stored before prepare so that if prepare throws, a later stop() can still release this
        // player.
        player = mp
        mp.setDataSource(file.absolutePath)
        mp.setOnCompletionListener { onComplete() }
        // Returning true marks the error as handled, so MediaPlayer does not also fire the
        // completion listener and onComplete runs once.
        mp.setOnErrorListener { _, _, _ -> onComplete(); true }
        mp.prepare()
        applySpeed()
        mp.start()
    }

    private fun applySpeed() {
        val p = player ?: return
        try { p.playbackParams = PlaybackParams().setSpeed(speed) } catch (_: Exception) {}
    }

    fun pause() { try { player?.pause() } catch (_: Exception) {} }
    fun resume() { try { player?.start(); applySpeed() } catch (_: Exception) {} }

    fun stop() {
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
    }

    fun isPlaying(): Boolean = try { player?.isPlaying == true } catch (_: Exception) { false }
    val positionMs: Int get() = try { player?.currentPosition ?: 0 } catch (_: Exception) { 0 }
    /**
     * MediaPlayer reports -1 when the duration is unknown; this is shown as 0.
     */
    val durationMs: Int get() = try { player?.duration?.coerceAtLeast(0) ?: 0 } catch (_: Exception) { 0 }
}
