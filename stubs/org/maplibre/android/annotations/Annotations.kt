// Stand-in for MapLibre's markers and lines (see org.maplibre.android.MapLibre).
package org.maplibre.android.annotations

import android.graphics.Color
import org.maplibre.android.geometry.LatLng

/**
 * Keeps only position, title, points, colour and width, fewer than MapLibre's annotation classes
 * offer.
 */
class Marker internal constructor(val position: LatLng, val title: String?)

class MarkerOptions {
    internal lateinit var position: LatLng
    internal var title: String? = null
    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String) = apply { this.title = title }
}

class Polyline internal constructor(val points: List<LatLng>, val color: Int, val width: Float)

class PolylineOptions {
    internal val points = mutableListOf<LatLng>()
    internal var color = Color.BLACK
    internal var width = 1f
    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}
