package com.galnera.findthedifferences.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RiddleTest {
    // Each "x,y" or "x,y,d" piece is one difference, with or without a trailing ';'.
    @Test fun parsing() {
        val expected = listOf(TheDifference(10, 20, 0), TheDifference(30, 40, 5))
        assertEquals(expected, Riddle(0, "10,20;30,40,5;").differences)
        assertEquals(expected, Riddle(0, "10,20;30,40,5").differences)
    }

    // Found flags go to bits and back, and progress and isFinished follow them.
    @Test fun foundBits() {
        val riddle = Riddle(0, "1,1;2,2;3,3;")
        riddle.differences[0].found = true
        riddle.differences[2].found = true
        assertEquals(0b101, riddle.calcDiff())
        assertEquals(2, riddle.progress())
        assertFalse(riddle.isFinished())
        val loaded = Riddle(0, "1,1;2,2;3,3;").apply { differences[1].found = true }
        loaded.parseDiff(riddle.calcDiff())
        assertEquals(listOf(true, false, true), loaded.differences.map { it.found })
        loaded.parseDiff(0b111)
        assertTrue(loaded.isFinished())
        assertEquals(3, loaded.progress())
    }
}
