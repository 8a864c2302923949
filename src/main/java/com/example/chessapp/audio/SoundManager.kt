/*
 * Plays an optional internet radio stream and a short beep for moves, and exposes the radio's
 * progress as a state flow the UI can observe. Setting musicEnabled always tears down any existing
 * player first. startRadio then prepares a new one asynchronously, and its listeners move the
 * state to PLAYING or ERROR.
 */
package com.example.chessapp.audio

import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class RadioState { STOPPED, CONNECTING, PLAYING, ERROR }

object SoundManager {
    // An internet radio stream outside the app.
    const val RADIO_URL = "https://stream.example/chess-radio.mp3"

    private val state = MutableStateFlow(RadioState.STOPPED)
    val radioState: StateFlow<RadioState> = state
    private var player: MediaPlayer? = null
    private val tone by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 60) }

    var sfxEnabled = true

    var musicEnabled = false
        set(value) {
            field = value
            player?.release()
            player = null
            state.value = RadioState.STOPPED
            if (value) startRadio()
        }

    private fun startRadio() {
        state.value = RadioState.CONNECTING
        player = MediaPlayer().apply {
            setOnPreparedListener { it.start(); state.value = RadioState.PLAYING }
            setOnErrorListener { _, _, _ -> state.value = RadioState.ERROR; true }
            try {
                setDataSource(RADIO_URL)
                prepareAsync()
            } catch (e: Exception) {
                state.value = RadioState.ERROR
            }
        }
    }

    fun playMove() {
        if (sfxEnabled) tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
    }
}
