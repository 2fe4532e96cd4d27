/*
 * Builds one instance lazily from a creator lambda on the first getInstance call, using
 * double-checked locking, and returns that instance on every later call whatever argument is
 * passed.
 */
package com.galnera.findthedifferences.data.db

open class SingletonHolder<out T: Any, in A>(creator: (A)->T) {
    private var creator : ((A)->T)? = creator
    /**
     * Volatile makes the write inside the lock visible to the unlocked fast-path read.
     */
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // The creator is dropped after its one use so whatever it captured can be
                // released; instance is already set, so later calls never reach the !! on a null
                // creator.
                creator = null
                created
            }
        }
    }
}
