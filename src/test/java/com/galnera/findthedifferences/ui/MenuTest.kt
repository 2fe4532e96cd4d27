/*
 * Checks MenuActivity's riddle grid: each riddle's number, progress, done mark and white overlay,
 * with the locked coming-soon items after the riddles. It tests the All, Not solved and Solved
 * filters and the highlight on the picked one. It also checks that a locked item opens a dialog
 * and that Settings starts SettingsActivity.
 */
package com.galnera.findthedifferences.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.app
import com.galnera.findthedifferences.data.ConfigManager
import com.galnera.findthedifferences.freshApp
import com.galnera.findthedifferences.idle
import com.galnera.findthedifferences.item
import com.galnera.findthedifferences.openMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    @Before
    fun setUp() = freshApp()

    /** The grid shows each riddle's state, then the locked items; filters pick and highlight. */
    @Test
    fun gridListsRiddlesAndFilters() {
        // State is set in memory before the menu opens: riddle 0 has 2 of 5 found, riddle 1 all of
        // them, and riddle 2 none.
        ConfigManager.riddles[0].differences.take(2).forEach { it.found = true }
        ConfigManager.riddles[1].differences.forEach { it.found = true }
        val menu = openMenu()
        val grid = menu.findViewById<RecyclerView>(R.id.recyclerView)
        fun visible(position: Int, id: Int) = menu.item(position).findViewById<View>(id).visibility == View.VISIBLE
        fun text(position: Int, id: Int) = menu.item(position).findViewById<TextView>(id).text.toString()
        assertEquals(listOf("1", "2", "3", "4"), (0..3).map { text(it, R.id.number) })
        assertEquals("2/5", text(0, R.id.progress))
        // done shows only on the solved riddle 1, and whiteOverlay only on riddle 2, where nothing
        // is found.
        assertEquals(listOf(false, true, false), (0..2).map { visible(it, R.id.done) })
        assertEquals(listOf(false, false, true), (0..2).map { visible(it, R.id.whiteOverlay) })
        // The grid holds three riddles plus the fixed count of locked items, so position 3,
        // numbered 4, is the first locked item.
        assertEquals(3 + MenuActivity.COMING_SOON_ITEMS_COUNT, grid.adapter!!.itemCount)

        menu.findViewById<View>(R.id.filterNotSolved).performClick()
        idle()
        // Not solved keeps riddles 0 and 2 (numbers 1 and 3), then the locked items from number 4.
        assertEquals(listOf("1", "3", "4"), (0..2).map { text(it, R.id.number) })
        menu.findViewById<View>(R.id.filterSolved).performClick()
        idle()
        // Solved lists only riddle 1 and no locked items.
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals("2", text(0, R.id.number))
        val highlighted = listOf(R.id.filterAllText, R.id.filterNotSolvedText, R.id.filterSolvedText).map {
            menu.findViewById<TextView>(it).currentTextColor == menu.getColor(R.color.colorText)
        }
        assertEquals(listOf(false, false, true), highlighted)

        menu.findViewById<View>(R.id.filterAll).performClick()
        idle()
        // Back on All, tapping position 3, the first locked item, opens a dialog with a yes
        // button.
        menu.item(3).findViewById<View>(R.id.bg).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.yes))
        menu.findViewById<View>(R.id.settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
