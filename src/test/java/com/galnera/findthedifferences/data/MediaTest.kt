/*
 * Checks MediaManager's players and the vibrator against the activity lifecycle and the sound and
 * vibration settings. It reads the private player fields by reflection through mediaPlayer.
 * Robolectric's vibrator shadow records the time and pattern, and each opened sound plays for one
 * second, as set by hostMedia in freshApp.
 */
package com.galnera.findthedifferences.data

import android.content.Intent
import android.os.Vibrator
import com.galnera.findthedifferences.app
import com.galnera.findthedifferences.freshApp
import com.galnera.findthedifferences.idle
import com.galnera.findthedifferences.mediaPlayer
import com.galnera.findthedifferences.openRiddle
import com.galnera.findthedifferences.tap
import com.galnera.findthedifferences.ui.MenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class MediaTest {

    @Before
    fun setUp() = freshApp()

    /** The music loops, pauses once the app has left the screen and plays again on return. */
    @Test
    fun musicFollowsTheScreen() {
        // The menu is built directly rather than through openMenu, so the test keeps the
        // controller that pauses and resumes it.
        val menu = Robolectric.buildActivity(MenuActivity::class.java, Intent(app, MenuActivity::class.java)).setup()
        assertTrue(mediaPlayer("backgroundPlayer").isPlaying && mediaPlayer("backgroundPlayer").isLooping)
        menu.pause()
        Thread.sleep(800)
        idle()
        assertFalse(mediaPlayer("backgroundPlayer").isPlaying)
        menu.resume()
        assertTrue(mediaPlayer("backgroundPlayer").isPlaying)
    }

    /** A hit and a miss vibrate only with vibration on; effects play only with sound on, and a finished one is released. */
    @Test
    fun effectsAndVibrationFollowTheirSettings() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        val game = openRiddle(0)
        // (200, 200) is a difference of riddle 0, so the hit gives one 100 ms vibration. (540,
        // 520) misses, giving a five-step pattern of 200 ms each.
        game.tap(200, 200)
        assertEquals(100L, vibrator.milliseconds)
        val hitSound = mediaPlayer("soundPlayer")
        assertTrue(hitSound.isPlaying)
        // One second of looper time lets the one-second hit sound end, so the miss gets a new
        // player and the old one is released.
        idle(1000)
        game.tap(540, 520)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(hitSound).state)
        assertEquals(listOf(200L, 200L, 200L, 200L, 200L), vibrator.pattern.toList())
        assertNotSame(hitSound, mediaPlayer("soundPlayer"))

        // With both settings off, a hit at (540, 300) and a miss neither vibrate nor replace the
        // sound player.
        SettingsPreferences.vibroEnabled = false
        SettingsPreferences.soundEffectsEnabled = false
        ShadowVibrator.reset()
        val sound = mediaPlayer("soundPlayer")
        game.tap(540, 300)
        game.tap(540, 520)
        assertFalse(vibrator.isVibrating)
        assertSame(sound, mediaPlayer("soundPlayer"))
    }
}
