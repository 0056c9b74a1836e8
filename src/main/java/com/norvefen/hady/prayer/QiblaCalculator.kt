package com.norvefen.hady.prayer

import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Qibla

/** Great-circle direction of the Kaaba. */
object QiblaCalculator {
    /** Bearing from true north, clockwise, in [0, 360). */
    fun bearingDegrees(latitude: Double, longitude: Double): Float {
        val direction = Qibla(Coordinates(latitude, longitude)).direction
        return (((direction % 360.0) + 360.0) % 360.0).toFloat()
    }
}
