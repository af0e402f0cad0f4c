/*
 * Carries a walk route's id, name and distance, with func defaulting to empty.
 */
package com.example.morecambewalks

data class WalkRouteSummary(
    val id: Int,
    val name: String,
    val distance: Float,
    val func: String = ""
)
