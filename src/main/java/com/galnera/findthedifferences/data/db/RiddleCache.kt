/*
 * Room entity for the riddles table, one row per riddle id with its saved counts.
 */
package com.galnera.findthedifferences.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "riddles")
data class RiddleCache(@PrimaryKey val riddleId: Int,
                       /**  Количество найденных различий */
                       val differences: Int,
                       val hearts: Int)
