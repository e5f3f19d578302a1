package eu.belvinex.malichgo

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * Builds the website's tour JSON. route.points must not be empty, because first() and last() throw
 * on an empty list.
 */
fun routeForWebsite(route: ComputedRoute, via: List<RoutePoint> = emptyList()) = JSONObject()
    .put("id", 0)
    .put("title", "")
    .put("report", "")
    .put("visibility", "private")
    .put(
        "data",
        run {
            val start = route.points.first()
            val end = route.points.last()
            val activity = if (route.profile == "Wandern") "hiking" else "cycling"
            // Start and end always bracket the via points, so there are at least two waypoints and
            // index 0 never equals lastIndex.
            val points = listOf(start) + via + end
            // The map centre is latitude/longitude, but lonlats pairs are "longitude,latitude"
            // joined by ";".
            val hash = "#map=13/${start.latitude}/${start.longitude}/osm-mapnik-german_style&lonlats=${points.joinToString(";") { "${it.longitude},${it.latitude}" }}&profile=${if (activity == "hiking") "hiking-mountain" else "trekking"}"
            JSONObject()
                .put("hash", hash)
                .put("activity", activity)
                .put("profile", "")
                .put("waypoints", JSONArray().also { array ->
                    points.forEachIndexed { index, point ->
                        array.put(JSONObject()
                            .put("id", "via_$index")
                            .put("name", when (index) {
                                0 -> "Start"
                                points.lastIndex -> "Ziel"
                                else -> "Zwischenziel $index"
                            })
                            .put("lat", point.latitude)
                            .put("lng", point.longitude))
                    }
                })
                .put("source", if (route.originalGpx) "gpx" else "planned")
                .put("description", if (route.originalGpx) "GPX-Tour unverändert übernommen." else if (route.meetsBicycleLimit) "In Malichgo berechnet." else "Vorschau: Die ausgewählte Steigungsgrenze wird überschritten.")
                .put("coordinates", JSONArray().also { coordinates ->
                    route.points.forEach { point ->
                        coordinates.put(JSONArray()
                            .put(point.longitude)
                            .put(point.latitude)
                            .also { item -> point.elevation?.let { item.put(it) } })
                    }
                })
        },
    )

/**
 * Inverse of routeForWebsite. Missing "data" or "coordinates" throws JSONException, and fewer than
 * 2 or more than 100,000 points fails the require.
 */
fun routeFromWebsite(tour: JSONObject, limit: Int): ComputedRoute {
    val rawData = tour.getJSONObject("data")
    val coordinates = rawData.getJSONArray("coordinates")
    require(coordinates.length() in 2..100_000) { "Die gespeicherte Route ist leer oder zu groß." }
    val points = (0 until coordinates.length()).map { index ->
        val item = coordinates.getJSONArray(index)
        val longitude = item.getDouble(0)
        val latitude = item.getDouble(1)
        // Rejects NaN, infinite and out-of-range values instead of building a route from them.
        require(longitude.isFinite() && latitude.isFinite() && longitude in -180.0..180.0 && latitude in -90.0..90.0)
        RoutePoint(
            latitude,
            longitude,
            if (item.length() > 2 && !item.isNull(2)) item.getDouble(2).takeIf(Double::isFinite) else null,
        )
    }
    val grade = maximumUphillGrade(points)
    val distance = points.zipWithNext().sumOf { (a, b) -> routeDistance(a, b) }.toInt()
    // A missing elevation counts as 0 m, so a point without elevation followed by one at 300 m
    // adds 300 m of climb.
    val uphill = points.zipWithNext().sumOf { (a, b) ->
        max(0.0, (b.elevation ?: 0.0) - (a.elevation ?: 0.0))
    }.toInt()
    // Any activity other than "hiking", including a missing one, maps back to "Fahrrad".
    return ComputedRoute(points, distance, uphill, grade, if (rawData.optString("activity") == "hiking") "Wandern" else "Fahrrad", true, emptyList(), limit, true, rawData.optString("source") == "gpx")
}
