// Stand-in for MapLibre's map view (see org.maplibre.android.MapLibre): draws its lines and
// markers plainly on a flat background (no tiles) and turns a tap into a map click.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.MapLibre

/**
 * Calls getMapAsync callbacks only once the posted message runs; every finger lift, even at the
 * end of a drag, counts as a click, with no panning or zooming, unlike MapLibre's gestures.
 */
class MapView(context: Context) : View(context) {
    private val map = MapLibreMap(this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun getMapAsync(callback: OnMapReadyCallback) { post { callback.onMapReady(map) } }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) { map.click(event.x, event.y); performClick() }
        return true
    }

    override fun performClick() = super.performClick()

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(if (MapLibre.connected) Color.rgb(232, 240, 222) else Color.rgb(224, 224, 224))
        paint.style = Paint.Style.STROKE
        map.polylines.forEach { line ->
            val path = Path()
            line.points.forEachIndexed { index, point ->
                val screen = map.projection.toScreenLocation(point)
                if (index == 0) path.moveTo(screen.x, screen.y) else path.lineTo(screen.x, screen.y)
            }
            paint.color = line.color
            paint.strokeWidth = line.width * resources.displayMetrics.density
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(25, 60, 140)
        map.markers.forEach { marker ->
            val screen = map.projection.toScreenLocation(marker.position)
            canvas.drawCircle(screen.x, screen.y, 7 * resources.displayMetrics.density, paint)
        }
    }
}
