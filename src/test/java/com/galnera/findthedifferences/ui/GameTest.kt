/*
 * Plays riddles 0 to 2 in GameActivity on a 1080x2160 px screen (360x720 dp at xxhdpi). The tests
 * cover hits and misses, hearts, defeat and retry, the Next and Menu flow, tips with confetti and
 * rewarded ads, pinch zoom with pan, and replay of a solved riddle. freshApp gives each test fresh
 * riddles, tips and database rows. Taps are given in the 1080x885 picture coordinates that spot
 * maps onto the top or bottom panel.
 */
package com.galnera.findthedifferences.ui

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.galnera.findthedifferences.*
import com.galnera.findthedifferences.data.ConfigManager
import com.galnera.findthedifferences.data.SettingsPreferences
import com.galnera.findthedifferences.data.db.RiddleDatabase
import com.google.android.gms.ads.MobileAds
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.modules.LocationModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Returns the saved database row of one riddle, and fails unless exactly one exists.
 */
fun savedRow(riddle: Int) = RiddleDatabase.getInstance(app).riddleDao().getAll().single { it.riddleId == riddle }

/**
 * Heart views in order; after one miss heart_4 is the one that goes invisible.
 */
val hearts = listOf(R.id.heart_0, R.id.heart_1, R.id.heart_2, R.id.heart_3, R.id.heart_4)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class GameTest {
    @Before fun setUp() = freshApp()

    // Play: top and bottom taps count, a miss costs a saved heart, the last difference wins.
    @Test fun play() {
        val game = openRiddle(0)
        val riddle = ConfigManager.riddles[0]
        game.tap(200, 200)
        // The second difference counts the same when tapped on the bottom picture.
        game.tap(540, 300, bottom = true)
        assertEquals(listOf(true, true, false, false, false), riddle.differences.map { it.found })
        assertEquals("2/5", game.text(R.id.progress))
        val fullWidth = game.resources.getDimensionPixelSize(R.dimen.progress_width)
        // The progress bar's width is found/total of its full width: 2 of 5 gives fullWidth * 2 /
        // 5.
        assertEquals(fullWidth * 2 / 5, game.findViewById<View>(R.id.progressView).layoutParams.width)
        game.tap(540, 520)
        idle(800)
        assertEquals(listOf(0, 0, 0, 0, View.INVISIBLE), hearts.map { game.visibility(it) })
        assertEquals(4, riddle.hearts)
        // The lost heart is already in the database while the game is still open.
        assertEquals(4, savedRow(0).hearts)
        game.solve(0)
        assertEquals("5/5", game.text(R.id.progress))
        assertEquals(View.VISIBLE, game.visibility(R.id.victoryScreen))
        assertEquals(1, SettingsPreferences.solvedRiddles)
    }

    // Lose and retry: the fifth miss shows defeat; Retry gives five hearts and clears found differences.
    @Test fun loseAndRetry() {
        val game = openRiddle(0)
        game.tap(200, 200)
        // Four misses after one hit leave one heart, and the defeat screen is still gone.
        repeat(4) { game.tap(540, 520) }
        assertEquals(View.GONE, game.visibility(R.id.defeatScreen))
        game.tap(540, 520)
        idle(800)
        assertEquals(View.VISIBLE, game.visibility(R.id.defeatScreen))
        game.click(R.id.retry)
        idle(800)
        assertEquals(List(5) { View.VISIBLE }, hearts.map { game.visibility(it) })
        assertFalse(ConfigManager.riddles[0].differences.any { it.found })
        // Retry also saves the reset, as differences 0 and five hearts.
        assertEquals(0 to 5, savedRow(0).let { it.differences to it.hearts })
        assertEquals(View.GONE, game.visibility(R.id.defeatScreen))
    }

    // Next: Menu, Back and the victory's Menu close the game; Next skips a finished riddle and closes after the last.
    @Test fun next() {
        openRiddle(0).apply { click(R.id.menu) }.let { assertTrue(it.isFinishing) }
        openRiddle(0).apply { onBackPressed() }.let { assertTrue(it.isFinishing) }
        // After solving, menu2 on the victory screen closes the game.
        openRiddle(1).apply { solve(1); click(R.id.menu2) }.let { assertTrue(it.isFinishing) }
        val game = openRiddle(0)
        game.solve(0)
        // Riddle 1 was solved above, so Next skips it and opens riddle 2 in the same activity.
        // Finding (250, 300), riddle 2's first difference, proves it.
        game.click(R.id.next)
        assertFalse(game.isFinishing)
        assertEquals(View.GONE, game.visibility(R.id.victoryScreen))
        assertEquals("0/5", game.text(R.id.progress))
        game.tap(250, 300)
        assertTrue(ConfigManager.riddles[2].differences[0].found)
        game.solve(2)
        // Riddle 2 is the last of three, so Next now finishes the activity.
        game.click(R.id.next)
        assertTrue(game.isFinishing)
    }

    // Tips: the bulb counts down and bursts at the first unfound difference; at zero a rewarded ad gives one more.
    @Test fun tips() {
        // Fill is on so the rewarded ad at zero tips can load and be shown.
        MobileAds.fill = true
        val game = openRiddle(0)
        game.tap(200, 200)
        val konfetti = game.findViewById<KonfettiView>(R.id.viewKonfetti)
        assertEquals("5", game.text(R.id.badge))
        game.click(R.id.bulb)
        assertEquals("4", game.text(R.id.badge))
        // (200, 200) was already found, so the tip bursts at the next unfound difference, (540,
        // 300), once in each picture.
        val expected = listOf(game.spot(540, 300), game.spot(540, 300, bottom = true)).map { it.x.toInt() to it.y.toInt() }
        val bursts = konfetti.getActiveSystems().map { field(it.javaClass, "location").get(it) as LocationModule }
        assertEquals(expected, bursts.map { it.x.toInt() to it.y.toInt() })
        repeat(3) { game.click(R.id.bulb) }
        assertEquals("1", game.text(R.id.badge))
        // This press uses the last tip, and the badge gives way to the rewarded-ad marker.
        game.click(R.id.bulb)
        assertEquals(View.VISIBLE, game.visibility(R.id.badgeRewarded))
        assertEquals(View.GONE, game.visibility(R.id.badge))
        game.findViewById<View>(R.id.bulb).performClick()
        assertEquals(1, SettingsPreferences.adRewardedShown)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game)
        idle(100)
        val before = konfetti.getActiveSystems().size
        // Resuming adds exactly two confetti systems to those active after the pause.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game)
        assertEquals(before + 2, konfetti.getActiveSystems().size)
    }

    // Zoom and pan: after a pinch to 2x a tap finds a difference where it now stands, and a drag moves the view.
    @Test fun zoomAndPan() {
        val game = openRiddle(0)
        // pinch spreads to 2x about the top panel's centre, so the visible window starts a quarter
        // of the panel in from the left and top.
        game.pinch()
        val window = game.panel(false)
        game.tap(game.spot(540, 300, zoom = 2f, left = window.width() / 4f, top = window.height() / 4f))
        assertEquals(1, ConfigManager.riddles[0].progress())
        val start = game.spot(540, 520)
        game.touch(MotionEvent.ACTION_DOWN, start)
        game.touch(MotionEvent.ACTION_MOVE, PointF(start.x + 60, start.y + 60))
        game.touch(MotionEvent.ACTION_MOVE, PointF(start.x + 260, start.y + 260))
        game.touch(MotionEvent.ACTION_UP, PointF(start.x + 260, start.y + 260))
        // After the drag moves the view, (200, 200) is tapped where the shifted window now places
        // it.
        game.tap(game.spot(200, 200, zoom = 2f, left = window.width() / 4f - 200, top = window.height() / 4f - 200))
        assertEquals(listOf(true, true), ConfigManager.riddles[0].differences.take(2).map { it.found })
        // No heart is lost, so the drag's touches were not taken as a miss.
        assertEquals(5, ConfigManager.riddles[0].hearts)
    }

    // Replay: a solved riddle asks first; No opens it view-only, Yes clears it for play.
    @Test fun replaySolved() {
        // Riddle 0 is marked solved and saved, so the menu asks before opening it.
        val riddle = ConfigManager.riddles[0].apply { differences.forEach { it.found = true }; saveToDB() }
        openMenu().clickRiddle(0)
        // No opens the riddle view-only: a tap and the bulb change neither hearts nor tips, and no
        // win is counted.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.no).performClick()
        val viewOnly = launchNext<GameActivity>().also { idle(100) }
        viewOnly.tap(540, 520)
        viewOnly.click(R.id.bulb)
        assertEquals(5 to 5, riddle.hearts to SettingsPreferences.tips)
        assertEquals(View.GONE, viewOnly.visibility(R.id.victoryScreen))
        assertEquals(0, SettingsPreferences.solvedRiddles)
        openMenu().clickRiddle(0)
        // Yes clears the saved row before the game starts.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes).performClick()
        assertEquals(0, savedRow(0).differences)
        val game = launchNext<GameActivity>().also { idle(100) }
        game.tap(200, 200)
        assertEquals("1/5", game.text(R.id.progress))
    }
}
