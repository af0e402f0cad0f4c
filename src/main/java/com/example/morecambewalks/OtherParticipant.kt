/*
 * Describes another device's reported position, time and colour string, keyed by its deviceId.
 */
package com.example.morecambewalks

data class OtherParticipant(
    val deviceId: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val time: Long,
    val color: String
)
