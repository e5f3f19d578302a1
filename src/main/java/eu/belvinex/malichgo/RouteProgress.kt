/*
 * Tracks how far a position has moved along a route, using cumulative lengths in metres computed
 * once at construction. update projects the position onto nearby segments in a flat local
 * approximation and keeps the closest projection within a window around the current progress. It
 * only moves forward, and only when that projection is within 40 m. The search starts five
 * segments before the last accepted one.
 */
package eu.belvinex.malichgo

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max

class RouteProgress(private val points: List<RoutePoint>) {
    /**
     * lengths[i] is the distance in metres from the first point to point i; lengths[0] stays 0.
     */
    val lengths = DoubleArray(points.size)
    var progress = 0.0
        private set
    init {
        for (i in 1 until points.size) lengths[i] = lengths[i - 1] + routeDistance(points[i - 1], points[i])
    }
    /**
     * Throws on an empty route, since last() has no element.
     */
    val total: Double get() = lengths.last()
    private var segment = 0
    fun update(position: RoutePoint, allowedAdvance: Double = 200.0): RouteProjection {
        val scaleLatitude = 111_195.0
        // Metres per degree; a degree of longitude shrinks with the cosine of latitude.
        val scaleLongitude = scaleLatitude * cos(Math.toRadians(position.latitude))
        var best = RouteProjection(segment, progress, Double.POSITIVE_INFINITY)
        val first = max(0, segment - 5)
        for (i in first until points.lastIndex) {
            // Abschnitte, die jenseits des erlaubten Vorsprungs beginnen, werden nicht mehr betrachtet.
            if (lengths[i] > progress + allowedAdvance) break
            val ax = (points[i].longitude - position.longitude) * scaleLongitude
            val ay = (points[i].latitude - position.latitude) * scaleLatitude
            val bx = (points[i + 1].longitude - position.longitude) * scaleLongitude
            val by = (points[i + 1].latitude - position.latitude) * scaleLatitude
            val dx = bx - ax
            val dy = by - ay
            // Position of the nearest point on the segment, clamped to its ends; segments shorter
            // than 10 cm use their start point.
            val ratio = if (dx * dx + dy * dy < 0.01) 0.0 else (-(ax * dx + ay * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
            val pathProgress = lengths[i] + (lengths[i + 1] - lengths[i]) * ratio
            // With progress 500 and the default advance, only projections from 470 to 700 m count.
            if (pathProgress < progress - 30.0 || pathProgress > progress + allowedAdvance) continue
            val distance = hypot(ax + ratio * dx, ay + ratio * dy)
            if (distance < best.distance) best = RouteProjection(i, pathProgress, distance)
        }
        // A distant fix still returns its best projection but leaves the state unchanged; with no
        // candidate, the distance stays infinite.
        if (best.distance <= 40.0) {
            progress = max(progress, best.progress)
            segment = best.segment
        }
        return best
    }
}
