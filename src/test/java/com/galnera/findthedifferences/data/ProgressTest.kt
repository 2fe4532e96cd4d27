/*
 * Checks that progress outlives a restart. Found differences and hearts are saved as database rows
 * and read back when ConfigManager loads again. restartApp drops only the loaded riddle list, so
 * the next ConfigManager.riddles access reads the assets and the database afresh. Also checks that
 * SettingsPreferences reads defaults and stores values under property names.
 */
package com.galnera.findthedifferences.data

import android.view.View
import android.widget.TextView
import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.app
import com.galnera.findthedifferences.clickRiddle
import com.galnera.findthedifferences.data.db.RiddleCache
import com.galnera.findthedifferences.data.db.RiddleDatabase
import com.galnera.findthedifferences.freshApp
import com.galnera.findthedifferences.item
import com.galnera.findthedifferences.launchNext
import com.galnera.findthedifferences.openMenu
import com.galnera.findthedifferences.openRiddle
import com.galnera.findthedifferences.restartApp
import com.galnera.findthedifferences.tap
import com.galnera.findthedifferences.text
import com.galnera.findthedifferences.ui.GameActivity
import com.galnera.findthedifferences.visibility
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressTest {

    @Before
    fun setUp() = freshApp()

    /** A found difference and a lost heart are back, in the menu and the game, after a new start. */
    @Test
    fun progressIsKeptAcrossStarts() {
        val game = openRiddle(0)
        // (540, 300) finds riddle 0's second difference, and (540, 520) misses, costing the fifth
        // heart.
        game.tap(540, 300)
        game.tap(540, 520)
        // Only the in-memory list is dropped, so the found difference and the lost heart must come
        // back from the saved row.
        restartApp()
        val menu = openMenu()
        assertEquals("1/5", menu.item(0).findViewById<TextView>(R.id.progress).text.toString())
        menu.clickRiddle(0)
        val again = launchNext<GameActivity>()
        assertEquals("1/5", again.text(R.id.progress))
        assertEquals(View.INVISIBLE, again.visibility(R.id.heart_4))
        assertEquals(listOf(false, true, false, false, false), ConfigManager.riddles[0].differences.map { it.found })
    }

    /** Saved rows give their riddle its found differences and hearts; others keep a fresh state. */
    @Test
    fun riddlesRestoreFromTheDatabase() {
        val dao = RiddleDatabase.getInstance(app).riddleDao()
        // In riddle 1's row, bits 0b10101 mark differences 0, 2 and 4 as found, with 2 hearts. Row
        // 9 matches no riddle, because only three are loaded, so getOrNull skips it.
        dao.insert(RiddleCache(1, 0b10101, 2))
        dao.insert(RiddleCache(9, 1, 1))
        restartApp()
        val riddles = ConfigManager.riddles
        assertEquals(3, riddles.size)
        assertEquals(listOf(true, false, true, false, true), riddles[1].differences.map { it.found })
        assertEquals(listOf(2, 5, 5), listOf(riddles[1].hearts, riddles[0].hearts, riddles[2].hearts))
        // Riddle 0 has no row, so it keeps five hearts and nothing found.
        assertEquals(0, riddles[0].progress())
    }

    /** Unsaved preferences read their defaults; saved ones are kept under the property's name. */
    @Test
    fun preferencesDefaultsAndSaving() {
        // The defaults are read back: tips 5, solvedRiddles 0, adInterShown 0, music on, and the
        // rate dialog not dismissed.
        assertEquals(listOf(5, 0, 0), listOf(SettingsPreferences.tips, SettingsPreferences.solvedRiddles, SettingsPreferences.adInterShown))
        assertEquals(listOf(true, false), listOf(SettingsPreferences.musicEnabled, SettingsPreferences.dismissRateApp))
        SettingsPreferences.tips = 2
        SettingsPreferences.dismissRateApp = true
        // The file and keys are the ones BasePreferences uses, the package name and the property
        // name.
        val stored = app.getSharedPreferences(app.packageName, 0)
        assertEquals(2, stored.getInt("tips", 5))
        assertEquals(true, stored.getBoolean("dismissRateApp", false))
    }
}
