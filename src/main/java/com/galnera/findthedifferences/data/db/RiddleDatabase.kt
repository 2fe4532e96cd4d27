/*
 * Room database holding only the riddles table, kept in the riddle.db file and opened once per
 * process through SingletonHolder, whose getInstance takes the Context used to build it.
 */
package com.galnera.findthedifferences.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [RiddleCache::class], version = 1, exportSchema = false)
abstract class RiddleDatabase : RoomDatabase() {

    abstract fun riddleDao(): RiddleDao

    companion object : SingletonHolder<RiddleDatabase, Context>({
        /**
         * allowMainThreadQueries lets the DAO's blocking calls run on the UI thread instead of
         * making Room throw.
         */
        Room.databaseBuilder(it, RiddleDatabase::class.java, "riddle.db")
                .allowMainThreadQueries()
                .build()
    })

}
