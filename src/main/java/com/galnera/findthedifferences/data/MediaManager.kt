/*
 * Plays looping background music and one-shot sound effects from the app's assets, and triggers
 * vibration, each gated by a SettingsPreferences flag read at call time. Music starts when the
 * object is first accessed, and the activity lifecycle hooks pause it after a delay once the
 * activity is hidden and restart it on resume. A player is never reset; it is released and
 * replaced with a fresh MediaPlayer, so the two player fields are vars. playSound pairs MISS and
 * HIT with their vibration patterns even when sound effects are switched off.
 */
package com.galnera.findthedifferences.data

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import com.galnera.findthedifferences.FindTheDifferenceApplication
import com.galnera.findthedifferences.startCoroutineTimer

object MediaManager {
    enum class SoundEffects {
        BEGIN,
        BUTTON,
        HIT,
        MISS,
        WIN,
        LOSE,
        TIP
    }

    /**
     * Reassigned by stopBackground after release, because a released MediaPlayer cannot be used
     * again.
     */
    private var backgroundPlayer: MediaPlayer = MediaPlayer()
    private var soundPlayer: MediaPlayer = MediaPlayer()
    /**
     * Looked up once, through the application context, when the object initializes.
     */
    private val vibrator =
        FindTheDifferenceApplication.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
    private var isActivityVisible = true

    /**
     * Runs on first access to MediaManager, so music begins then if it is enabled.
     */
    init {
        playBackground()
    }

    fun vibrateHit() {
        if (!SettingsPreferences.vibroEnabled!!) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A single 100 ms pulse at default strength; before API 26 the duration-only overload
            // gives the same 100 ms.
            vibrator!!.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator!!.vibrate(100)
        }
    }

    fun vibrateMiss() {
        if (!SettingsPreferences.vibroEnabled!!) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Timings alternate off/on starting with off, giving two 200 ms buzzes inside one
            // second; the second argument fills the repeat-index parameter, where
            // DEFAULT_AMPLITUDE's value of -1 means play once.
            vibrator!!.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(200, 200, 200, 200, 200),
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            // Older devices get one continuous 500 ms buzz instead of the pattern.
            vibrator!!.vibrate(500)
        }
    }

    fun playBackground() {
        // Checked only here, so turning music on later needs another call to playBackground.
        if (!SettingsPreferences.musicEnabled!!) return

        // Releases and replaces a playing loop so the data source is set on a new, idle player.
        stopBackground()

        try {
            // openFd needs the asset stored uncompressed; offset and length locate the track
            // inside the package file.
            val afd = FindTheDifferenceApplication.context.assets.openFd("music/music.mp3")
            backgroundPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The descriptor can be closed once setDataSource has returned.
            afd.close()
            // Synchronous: decoding is done on the calling thread before start.
            backgroundPlayer.prepare()
            backgroundPlayer.setVolume(1.0f, 1.0f)
            backgroundPlayer.isLooping = true
            backgroundPlayer.start()
        } catch (e: Exception) {
            // Any failure leaves the music silent without affecting the caller.
            e.printStackTrace()
        }
    }

    fun stopBackground() {
        // Only a playing player is stopped, released and replaced; a paused or never-started one
        // is kept.
        if (backgroundPlayer.isPlaying) {
            try {
                backgroundPlayer.stop()
                backgroundPlayer.release()
            } catch (e: Exception) {
            }

            backgroundPlayer = MediaPlayer()
        }
    }

    fun playSound(soundEffects: SoundEffects) {
        if (SettingsPreferences.soundEffectsEnabled!!) {
            try {
                // Cuts off the previous effect, so at most one effect plays at a time, and releases
                // it, finished or not.
                if (soundPlayer.isPlaying) {
                    soundPlayer.stop()
                }
                soundPlayer.release()
            } catch (e: Exception) {
            }

            try {
                soundPlayer = MediaPlayer()
                // An exhaustive when used as an expression, so a new SoundEffects constant will
                // not compile without its own asset path.
                val soundSrc = when (soundEffects) {
                    SoundEffects.MISS -> "music/miss.mp3"
                    SoundEffects.HIT -> "music/hit.mp3"
                    SoundEffects.WIN -> "music/win.mp3"
                    SoundEffects.LOSE -> "music/lose.mp3"
                    SoundEffects.BUTTON -> "music/buttons.mp3"
                    SoundEffects.TIP -> "music/tip.mp3"
                    SoundEffects.BEGIN -> "music/begin.mp3"
                }
                val afd = FindTheDifferenceApplication.context.assets.openFd(soundSrc)
                soundPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                soundPlayer.prepare()
                soundPlayer.setVolume(1.0f, 1.0f)
                soundPlayer.isLooping = false
                soundPlayer.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Outside the soundEffectsEnabled check, so vibration depends only on vibroEnabled.
        when (soundEffects) {
            SoundEffects.MISS -> vibrateMiss()
            SoundEffects.HIT -> vibrateHit()
            else ->{}
        }
    }

    fun onActivityPause() {
        isActivityVisible = false
        // The flag is re-checked when the timer fires, so a resume in the meantime, such as moving
        // to another activity, keeps the music going.
        startCoroutineTimer(500) {
            if (backgroundPlayer.isPlaying && !isActivityVisible) backgroundPlayer.pause()
        }
    }


    fun onActivityResume() {
        isActivityVisible = true
        // Restarts whatever player is current whenever it is not playing.
        if (!backgroundPlayer.isPlaying) {
            backgroundPlayer.start()
        }
    }
}
