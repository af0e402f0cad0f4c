/*
 * Pairs an osmdroid GeoPoint with the name of an icon, as text.
 */
package com.example.morecambewalks

import org.osmdroid.util.GeoPoint

data class FeaturePoint(val geoPoint: GeoPoint, val iconName: String)
