// Stand-in for MapLibre's map (see org.maplibre.android.MapLibre): keeps the camera, the style,
// the markers and lines, and answers taps with the coordinate under them.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    private val clickListeners = mutableListOf<OnMapClickListener>()
    var cameraPosition = CameraPosition(LatLng(51.2, 10.4), 5.0)
        private set
    var styleUri: String? = null
        private set
    val projection = Projection(this, view)
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()

    fun setStyle(uri: String) { styleUri = uri; view.invalidate() }

    fun moveCamera(update: CameraUpdate) { cameraPosition = update.getCameraPosition(this); view.invalidate() }

    /**
     * Jumps at once, where MapLibre animates the camera over time.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    fun addMarker(options: MarkerOptions): Marker = Marker(options.position, options.title).also { markers += it; view.invalidate() }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(options.points.toList(), options.color, options.width).also { polylines += it; view.invalidate() }

    fun removeMarker(marker: Marker) { markers -= marker; view.invalidate() }

    fun removePolyline(polyline: Polyline) { polylines -= polyline; view.invalidate() }

    internal fun click(x: Float, y: Float) {
        val point = projection.fromScreenLocation(PointF(x, y))
        clickListeners.firstOrNull { it.onMapClick(point) }
    }
}
