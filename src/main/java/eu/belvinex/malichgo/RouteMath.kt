/*
 * Geodesic helpers for routes: great-circle distance in metres, the steepest climb along a point
 * list as a percentage, and the names of the 5-degree tiles covering the area around a start and a
 * goal. The grade and tile code rely on routeDistance, and the grade function returns null when
 * any elevation is missing or a climb spans under 10 cm.
 */
package eu.belvinex.malichgo

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Haversine on a 6,371 km sphere; the clamp keeps rounding from pushing asin past 1.
 */
fun routeDistance(a: RoutePoint, b: RoutePoint): Double {
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val dLat = lat2 - lat1
    val dLon = Math.toRadians(b.longitude - a.longitude)
    return 2.0 * 6_371_000.0 * asin(sqrt((sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)).coerceIn(0.0, 1.0)))
}

fun maximumUphillGrade(points: List<RoutePoint>): Double? {
    if (points.size < 2 || points.any { it.elevation == null || !it.elevation.isFinite() }) return null
    var maximum = 0.0
    points.zipWithNext().forEach { (a, b) ->
        val climb = b.elevation!! - a.elevation!!
        val distance = routeDistance(a, b)
        if (climb > 0.0) {
            // A rise over less than 10 cm would give an unbounded grade, so no result is given.
            if (distance < 0.10) return null
            maximum = max(maximum, climb / distance * 100.0)
        }
    }
    return maximum
}

fun routingTiles(start: RoutePoint, goal: RoutePoint): List<String> {
    require(start.latitude in -85.0..85.0 && goal.latitude in -85.0..85.0)
    require(start.longitude in -180.0..180.0 && goal.longitude in -180.0..180.0)
    require(abs(start.longitude - goal.longitude) < 180.0) { "Datumsgrenze nicht unterstützt" }
    // Widens the box by 0.2 degrees, then snaps down to multiples of 5: longitudes 7.3 and 8.1
    // both give 5, one tile column.
    val west = floor((min(start.longitude, goal.longitude) - 0.2).coerceAtLeast(-180.0) / 5.0).toInt() * 5
    val east = floor((max(start.longitude, goal.longitude) + 0.2).coerceAtMost(179.9999) / 5.0).toInt() * 5
    val south = floor((min(start.latitude, goal.latitude) - 0.2).coerceAtLeast(-85.0) / 5.0).toInt() * 5
    val north = floor((max(start.latitude, goal.latitude) + 0.2).coerceAtMost(84.9999) / 5.0).toInt() * 5
    return buildList {
        for (lon in west..east step 5) for (lat in south..north step 5) {
            add("${if (lon >= 0) "E" else "W"}${abs(lon)}_${if (lat >= 0) "N" else "S"}${abs(lat)}.rd5")
        }
    }
}
