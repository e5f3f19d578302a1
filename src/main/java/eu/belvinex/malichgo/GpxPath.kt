/*
 * Wraps one imported path and derives a route preview and a thinned list of via points from it.
 */
package eu.belvinex.malichgo

import kotlin.math.roundToInt

data class GpxPath(val name: String, val points: List<RoutePoint>) {
    fun preview(profile: String, preferences: RoutePreferences): ComputedRoute {
        val distance = points.zipWithNext().sumOf { routeDistance(it.first, it.second) }.roundToInt()
        // Ascent adds only climbs between neighbours that both have elevation: 100, 120, 110, 130
        // gives 40.
        val ascent = points.zipWithNext().sumOf { (a,b) -> if (a.elevation != null && b.elevation != null) (b.elevation-a.elevation).coerceAtLeast(0.0) else 0.0 }.roundToInt()
        return ComputedRoute(points, distance, ascent, maximumUphillGrade(points), profile, false, emptyList(), preferences.effectiveGradeLimit, true, true)
    }
    /**
     * Above 200 points, 198 evenly spaced inner indices are taken, e.g. 1000 points give indices 5
     * to 993, never the endpoints.
     */
    fun viaPoints(): List<RoutePoint> = if (points.size <= 200) points.drop(1).dropLast(1)
        else (1..198).map { points[(it.toLong()*(points.size-1)/199).toInt()] }
}
