/*
 * Holds one difference spot's position, diameter and a found flag that can change; a zero diameter
 * counts as having no size.
 */
package com.galnera.findthedifferences.data

data class TheDifference(val x: Int, val y: Int, val diameter: Int, var found: Boolean = false) {
    fun hasSize() = diameter != 0
}
