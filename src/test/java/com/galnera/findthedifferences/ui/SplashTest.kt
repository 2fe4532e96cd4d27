/*
 * A Robolectric test that launches the splash screen through the launcher intent. It checks that
 * the screen ignores Back, opens the menu after the stub ads answer with no fill, and then
 * finishes.
 */
package com.galnera.findthedifferences.ui

import android.view.KeyEvent
import com.galnera.findthedifferences.app
import com.galnera.findthedifferences.freshApp
import com.galnera.findthedifferences.idle
import com.galnera.findthedifferences.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Before
    fun setUp() = freshApp()

    /** The launcher's splash swallows Back, opens the menu once the ads give up, then finishes. */
    @Test
    fun splashMovesOnToTheMenu() {
        // The !! fails the test if the manifest declares no launcher activity.
        val splash = launch<SplashActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // onKeyDown returning true means the splash consumed Back without finishing.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(splash.isFinishing)
        // The stub ad service posts its no-fill answers to the main looper, so time must pass
        // before they arrive.
        idle(7000)
        assertEquals(MenuActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A second null read shows that only the menu was started.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertTrue(splash.isFinishing)
    }
}
