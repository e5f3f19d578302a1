// Stand-in for MapLibre's projection (see org.maplibre.android.MapLibre): Web Mercator around the
// camera over the view's size.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

/**
 * Holds only latLngBounds, not the four corner points that MapLibre's VisibleRegion also gives.
 */
class VisibleRegion(val latLngBounds: LatLngBounds)

class Projection internal constructor(private val map: MapLibreMap, private val view: MapView) {
    internal val width get() = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels
    internal val height get() = view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels
    internal val tileSize get() = 256.0 * view.resources.displayMetrics.density

    /** 0 at the north edge of the world, 1 at the south edge. */
    internal fun worldY(latitude: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(latitude.coerceIn(-85.0, 85.0)) / 2)) / PI) / 2

    private fun scale() = tileSize * 2.0.pow(map.cameraPosition.zoom)

    fun toScreenLocation(point: LatLng): PointF {
        val center = map.cameraPosition.target
        val x = ((point.longitude - center.longitude) / 360.0) * scale() + width / 2.0
        val y = (worldY(point.latitude) - worldY(center.latitude)) * scale() + height / 2.0
        return PointF(x.toFloat(), y.toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val center = map.cameraPosition.target
        val longitude = center.longitude + (point.x - width / 2.0) / scale() * 360.0
        val y = worldY(center.latitude) + (point.y - height / 2.0) / scale()
        return LatLng(Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y))) - PI / 2), longitude)
    }

    val visibleRegion: VisibleRegion
        get() {
            val northWest = fromScreenLocation(PointF(0f, 0f))
            val southEast = fromScreenLocation(PointF(width.toFloat(), height.toFloat()))
            return VisibleRegion(LatLngBounds(northWest.latitude, southEast.longitude, southEast.latitude, northWest.longitude))
        }
}
