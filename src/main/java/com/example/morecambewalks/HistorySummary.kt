/*
 * Holds a walk number with its last point text and point count.
 */
package com.example.morecambewalks

data class HistorySummary(
    val walk_number: Int,
    val last_point: String,
    val point_count: Int
)
