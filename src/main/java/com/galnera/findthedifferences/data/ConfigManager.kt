package com.galnera.findthedifferences.data

import com.galnera.findthedifferences.FindTheDifferenceApplication
import com.galnera.findthedifferences.data.db.RiddleDatabase

/**
 * The game's riddles, riddle i on line i of assets/riddles.txt, with the found differences and
 * hearts saved in the database. Loaded once and shared by every screen.
 */
object ConfigManager {

    private var loaded: List<Riddle>? = null

    val riddles: List<Riddle>
        get() = loaded ?: load().also { loaded = it }

    private fun load(): List<Riddle> {
        val context = FindTheDifferenceApplication.context
        val riddles = context.assets.open("riddles.txt").bufferedReader().readLines()
            .filter { it.isNotBlank() }
            .mapIndexed { id, config -> Riddle(id, config) }
        for (cache in RiddleDatabase.getInstance(context).riddleDao().getAll()) {
            riddles.getOrNull(cache.riddleId)?.apply {
                parseDiff(cache.differences)
                hearts = cache.hearts
            }
        }
        return riddles
    }
}
