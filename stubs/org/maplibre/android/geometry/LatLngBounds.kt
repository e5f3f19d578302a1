// Stand-in for MapLibre's coordinate bounds (see org.maplibre.android.MapLibre).
package org.maplibre.android.geometry

data class LatLngBounds(val latitudeNorth: Double, val longitudeEast: Double, val latitudeSouth: Double, val longitudeWest: Double) {
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    companion object {
        // Checks nothing, where MapLibre's from rejects invalid latitudes.
        @JvmStatic fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) = LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
