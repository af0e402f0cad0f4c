/*
 * Replaces the Compose state list of available walks with the fetched list.
 */
package com.example.morecambewalks

import androidx.compose.runtime.MutableState

fun storeFetchedWalks(
    walks: List<WalkRouteSummary>,
    availableWalks: MutableState<List<WalkRouteSummary>>
) {
    availableWalks.value = walks
}
