package com.galnera.findthedifferences.ui

import android.graphics.PointF
import android.view.MotionEvent
import com.galnera.findthedifferences.*
import com.galnera.findthedifferences.data.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class GameViewTest {
    @Before fun setUp() = freshApp()

    private fun GameActivity.assertTap(point: PointF, found: Int, hearts: Int) {
        tap(point)
        assertEquals(found to hearts, ConfigManager.riddles[0].let { it.progress() to it.hearts })
    }

    // A tap one picture pixel inside a hit area's edge finds it and one outside misses, in both pictures and at 2x zoom.
    @Test fun tapMapping() {
        val game = openRiddle(0)
        game.assertTap(game.spot(880 + 54 + 1, 180), found = 0, hearts = 4)
        game.assertTap(game.spot(880 + 54 - 1, 180), found = 1, hearts = 4)
        game.assertTap(game.spot(200, 200 - 81 - 1, bottom = true), found = 1, hearts = 3)
        game.assertTap(game.spot(200, 200 - 81 + 1, bottom = true), found = 2, hearts = 3)
        game.pinch()
        val panel = game.panel(false)
        fun zoomed(x: Int, y: Int) = game.spot(x, y, zoom = 2f, left = panel.width() / 4f, top = panel.height() / 4f)
        game.assertTap(zoomed(540 - 81 - 1, 300), found = 2, hearts = 2)
        game.assertTap(zoomed(540 - 81 + 1, 300), found = 3, hearts = 2)
    }

    // On a 720-px-wide screen a hit area still reaches 81 picture pixels from its centre.
    @Test @Config(qualifiers = "w360dp-h720dp-xhdpi") fun narrowScreen() {
        val game = openRiddle(0)
        game.assertTap(game.spot(200 + 70, 200), found = 1, hearts = 5)
    }

    // A pinch that starts between the pictures ends with its fingers: a tap that moves a little still counts.
    @Test fun pinchBetweenPictures() {
        val game = openRiddle(0)
        game.pinch(PointF(540f, (game.panel(false).bottom + game.panel(true).top) / 2f))
        val point = game.spot(200, 200)
        game.touch(MotionEvent.ACTION_DOWN, point)
        val moved = PointF(point.x + 3, point.y)
        game.touch(MotionEvent.ACTION_MOVE, moved)
        game.touch(MotionEvent.ACTION_UP, moved)
        assertEquals(1, ConfigManager.riddles[0].progress())
    }
}
