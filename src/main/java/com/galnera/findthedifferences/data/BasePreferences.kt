/*
 * Gives subclasses int and boolean property delegates backed by one private shared-preferences
 * file named after the package. Each value is keyed by its property's name, and reads fall back to
 * the given default when the key is absent.
 */
package com.galnera.findthedifferences.data

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates over the app's shared preferences, each stored under its property's name.
 */
open class BasePreferences(context: Context) {

    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    protected fun intPref(defaultValue: Int = 0) = object : ReadWriteProperty<Any, Int?> {
        override fun getValue(thisRef: Any, property: KProperty<*>) =
            preferences.getInt(property.name, defaultValue)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int?) {
            // A null write stores the default rather than removing the key, and apply() commits in
            // the background.
            preferences.edit().putInt(property.name, value ?: defaultValue).apply()
        }
    }

    protected fun booleanPref(defaultValue: Boolean = false) = object : ReadWriteProperty<Any, Boolean?> {
        override fun getValue(thisRef: Any, property: KProperty<*>) =
            preferences.getBoolean(property.name, defaultValue)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean?) {
            preferences.edit().putBoolean(property.name, value ?: defaultValue).apply()
        }
    }
}
