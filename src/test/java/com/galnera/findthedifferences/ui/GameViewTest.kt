package com.galnera.findthedifferences.ui

import android.graphics.PointF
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
}
