/*
 * Holds one puzzle's differences and remaining hearts, built from a config string, and saves
 * progress through RiddleDatabase as an id, a found-bitmask and hearts. calcDiff and parseDiff map
 * found flags to bits by list position, so the config order must match between saving and loading.
 */
package com.galnera.findthedifferences.data

import com.galnera.findthedifferences.FindTheDifferenceApplication
import com.galnera.findthedifferences.data.db.RiddleCache
import com.galnera.findthedifferences.data.db.RiddleDatabase

class Riddle(val id: Int) {
    val differences = ArrayList<TheDifference>()

    var hearts = 5

    //conf like x1,y1;x2,y2,d;x3,y3;
    //d - optional third parameter, 0 if missing
    constructor(id: Int, config: String) : this(id) {
        // "10,20;30,40,5;" yields (10,20,0) and (30,40,5); a non-numeric field throws
        // NumberFormatException.
        for (diff in config.split(";")) {
            // Stops at the first empty segment, which also drops anything after ";;".
            if (diff.isEmpty()) break
            val diffSplit = diff.split(",")
            val x = diffSplit[0].toInt()
            val y = diffSplit[1].toInt()
            differences.add(TheDifference(x, y, if (diffSplit.size == 3) diffSplit[2].toInt() else 0))
        }
    }

    override fun toString(): String {
        return differences.toString()
    }

    fun isFinished(): Boolean {
        // True for a riddle with no differences, since 0 equals 0.
        return progress() == differences.size
    }

    fun progress(): Int {
        return differences.count { it.found }
    }

    fun restart() {
        for (difference in differences) {
            difference.found = false
        }
        hearts = 5
        // Restart is persisted at once, overwriting the saved progress.
        saveToDB()
    }

    fun saveToDB() {
        RiddleDatabase.getInstance(FindTheDifferenceApplication.context).riddleDao()
            .insert(RiddleCache(id, calcDiff(), hearts))
    }

    // bit i is set when difference i is found
    fun calcDiff(): Int {
        // Found flags [true, false, true] give 1 or 4 = 5.
        var diff = 0
        var bit = 1
        for (i in differences.indices) {
            if (differences[i].found)
                diff = diff or bit
            bit *= 2
        }
        return diff
    }

    fun parseDiff(diff: Int) {
        var bit = 1
        for (i in differences.indices) {
            // Every flag is overwritten, so mask 5 on three differences sets true, false, true.
            differences[i].found = (diff and bit) != 0

            bit *= 2
        }
    }

}
