/*
 * Pairs a route coordinate with a note; hasBeenAlerted can change and starts false.
 */
package com.example.morecambewalks

import org.osmdroid.util.GeoPoint

data class RoutePoint(
    val geoPoint: GeoPoint,
    val note: String,
    var hasBeenAlerted: Boolean = false
)
