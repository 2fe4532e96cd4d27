/*
 * Keeps app settings and counters as properties of one singleton object. Each property hands its
 * reads and writes to an intPref or booleanPref delegate from BasePreferences, which is built on
 * the application context.
 */
package com.galnera.findthedifferences.data

import com.galnera.findthedifferences.FindTheDifferenceApplication

object SettingsPreferences : BasePreferences(FindTheDifferenceApplication.context) {

    var tips by intPref(defaultValue = 5)
    var solvedRiddles by intPref()
    var openRiddles by intPref()
    var solvedRiddlesNum by intPref()
    var openRiddlesNum by intPref()

    var dismissRateApp by booleanPref()
    var acceptedTerms by booleanPref()

    var acceptedAdsPersonalization by booleanPref()

    /**
     * Music, vibration and sound effects default to on, unlike the other boolean settings.
     */
    var musicEnabled by booleanPref(defaultValue = true)
    var vibroEnabled by booleanPref(defaultValue = true)

    var soundEffectsEnabled by booleanPref(defaultValue = true)

    var adBannerShown by intPref()
    var adInterShown by intPref()
    var adRewardedShown by intPref()
}
