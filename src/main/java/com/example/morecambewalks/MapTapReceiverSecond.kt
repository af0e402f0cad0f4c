package com.example.morecambewalks

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

class MapTapReceiverSecond : MapEventsReceiver {
    /**
     * Returning true consumes the single tap.
     */
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        return true // This stops the tap from reaching the map below
    }
    /**
     * False lets long presses pass through to other overlays.
     */
    override fun longPressHelper(p: GeoPoint): Boolean = false
}
