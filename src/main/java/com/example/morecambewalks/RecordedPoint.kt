/*
 * Stores one recorded fix: latitude, longitude, altitude and a float accuracy value.
 */
package com.example.morecambewalks

data class RecordedPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float
)
