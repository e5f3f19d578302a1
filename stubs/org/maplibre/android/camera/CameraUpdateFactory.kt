// Stand-in for MapLibre's camera updates (see org.maplibre.android.MapLibre).
package org.maplibre.android.camera

import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom) }

    /** The highest whole zoom at which the bounds fit into the view less the padding. */
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val projection = map.projection
        val width = max(1, projection.width - 2 * padding).toDouble()
        val height = max(1, projection.height - 2 * padding).toDouble()
        val north = projection.worldY(bounds.latitudeNorth)
        val south = projection.worldY(bounds.latitudeSouth)
        val spanX = max(1e-9, (bounds.longitudeEast - bounds.longitudeWest) / 360.0)
        val spanY = max(1e-9, south - north)
        // Rounding down gives a whole zoom, where MapLibre's fit would use a fractional one.
        val zoom = floor(minOf(ln(width / projection.tileSize / spanX), ln(height / projection.tileSize / spanY)) / ln(2.0))
        CameraPosition(bounds.center, zoom.coerceIn(0.0, 20.0))
    }
}
