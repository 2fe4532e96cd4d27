/*
 * Room DAO over the riddles table that reads every cached row in one call and writes rows one at a
 * time.
 */
package com.galnera.findthedifferences.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RiddleDao {

    @Query("SELECT * FROM riddles")
    fun getAll(): List<RiddleCache>

    /**
     * With REPLACE, inserting a riddleId that already exists overwrites that row, so this call
     * works as an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(riddleCache: RiddleCache)

}
