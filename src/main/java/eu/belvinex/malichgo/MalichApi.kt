/*
 * Wraps a site's JSON REST endpoints behind a MalichTransport and converts between ComputedRoute
 * and the site's tour JSON. MalichApi keeps a cookie and a nonce as session state. connect must
 * succeed before any other request, because call refuses to send while the nonce is blank.
 * routeForWebsite builds a new unsaved tour for save, and routeFromWebsite rebuilds a route from a
 * loaded tour, recomputing distance, climb and grade.
 */
package eu.belvinex.malichgo

import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

class MalichApi(private val transport: MalichTransport = MalichHttps()) {
    /**
     * Session cookie passed on every request; connect sets it, and a failed connect or a confirmed
     * account deletion resets it to empty.
     */
    private var cookie = ""
    /**
     * Request nonce taken from the tours page; while blank, call throws, so it doubles as the
     * logged-in flag.
     */
    private var nonce = ""

    /**
     * Stores the cookies, loads the tours page, reads the nonce from an inline script object, then
     * checks the user and the tour list before returning the user object.
     */
    fun connect(cookies: String): JSONObject {
        cookie = cookies
        nonce = ""
        require(cookie.isNotBlank()) { "Bitte melde dich zuerst auf touren.example an." }
        val page = transport.request("/meine-touren/", "GET", cookie, null, null, null)
        require(page.status == 200) { "Die Anmeldung konnte nicht geprüft werden." }
        // Matches a single-line `var MalichTours = {...};` assignment, taking the shortest brace
        // block that is followed by a semicolon.
        val match = Regex("var\\s+MalichTours\\s*=\\s*(\\{[^\\n]*?\\})\\s*;").find(page.text())
            ?: throw IllegalStateException(
                "Bitte melde dich an. Neue Konten müssen erst von Jonas freigeschaltet werden.",
            )
        nonce = JSONObject(match.groupValues[1]).getString("nonce")
        // The list() result is discarded and only proves that the tours endpoint accepts the
        // session; any failure here clears both cookie and nonce before rethrowing.
        return try { JSONObject(call("/wp-json/wp/v2/users/me?_fields=id,name,slug").text()).also { require(it.getInt("id") > 0); list() } }
            catch (e: Exception) { nonce = ""; cookie = ""; throw e }
    }
    /**
     * Central request path: any status outside 200..299 becomes an IllegalStateException whose
     * text is chosen by status code or the server's reply.
     */
    private fun call(path: String, method: String = "GET", body: ByteArray? = null, type: String? = null): ApiReply {
        check(nonce.isNotBlank()) { "Bitte melde dich an." }
        val reply = transport.request(path, method, cookie, nonce, body, type)
        if (reply.status !in 200..299) throw IllegalStateException(
            if (reply.status == 401 || reply.status == 403)
                "Die Anmeldung ist abgelaufen oder dein Konto ist noch nicht freigeschaltet. Bitte erneut anmelden."
            else runCatching { JSONObject(reply.text()).optString("message") }.getOrDefault("")
                .ifBlank { "touren.example ist gerade nicht erreichbar (${reply.status})." },
        )
        return reply
    }

    fun list(): JSONArray = JSONArray(call("/wp-json/malich/v1/tours").text())
    fun tour(id: Int): JSONObject {
        require(id > 0)
        return JSONObject(call("/wp-json/malich/v1/tours/$id").text())
    }

    /**
     * An id above 0 sends a PUT to that tour, while 0 or a missing id sends a POST that creates
     * one; title and data must exist or the getters throw.
     */
    fun save(value: JSONObject): JSONObject {
        val id = value.optInt("id")
        val body = JSONObject()
            .put("title", value.getString("title"))
            .put("report", value.optString("report"))
            .put("visibility", value.optString("visibility", "private"))
            .put("data", value.getJSONObject("data"))
        val json = body.toString().toByteArray()
        return JSONObject(call("/wp-json/malich/v1/tours${if (id > 0) "/$id" else ""}", if (id > 0) "PUT" else "POST", json).text())
    }

    /**
     * Builds the multipart body by hand with a random boundary, sending two text fields and then
     * the JPEG part.
     */
    fun upload(id: Int, waypoint: String, caption: String, jpeg: ByteArray): JSONObject {
        // MAX_PHOTO_BYTES is 8 × 1024 × 1024 = 8,388,608 bytes.
        require(id > 0 && jpeg.size <= MAX_PHOTO_BYTES)
        val separator = "malich-${UUID.randomUUID()}"
        val body = ByteArrayOutputStream()
        listOf("waypoint" to waypoint, "caption" to caption).forEach { (name, value) ->
            require(!value.contains(separator))
            body.write("--$separator\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        body.write("--$separator\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"unterwegs.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
        body.write(jpeg); body.write("\r\n--$separator--\r\n".toByteArray())
        val reply = call("/wp-json/malich/v1/tours/$id/photos", "POST", body.toByteArray(), "multipart/form-data; boundary=$separator")
        return JSONObject(reply.text())
    }

    fun photo(id: Int): ByteArray = call("/?malich_photo=$id").bytes

    /**
     * Session state is cleared only after the server answers with deleted set to true; otherwise
     * check throws and the session stays intact.
     */
    fun deleteAccount(password: String) {
        require(password.isNotEmpty()) { "Bitte gib dein aktuelles Passwort ein." }
        val body = JSONObject().put("password", password).put("confirm", true).toString().toByteArray()
        val result = JSONObject(call("/wp-json/malich/v1/account", "DELETE", body).text())
        check(result.optBoolean("deleted")) { "Die Kontolöschung wurde nicht bestätigt." }
        nonce = ""
        cookie = ""
    }

    companion object { const val MAX_PHOTO_BYTES = 8 * 1024 * 1024 }
}

/**
 * Produces an unsaved tour with id 0, so save will POST it as a new private tour.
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
            // With two via points the waypoints become via_0..via_3, named Start, Zwischenziel 1,
            // Zwischenziel 2 and Ziel.
            val points = listOf(start) + via + end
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
 * Rejects coordinate arrays outside 2..100000 entries and any out-of-range longitude or latitude,
 * then recomputes the totals from the points.
 */
fun routeFromWebsite(tour: JSONObject, limit: Int): ComputedRoute {
    val rawData = tour.getJSONObject("data")
    val coordinates = rawData.getJSONArray("coordinates")
    require(coordinates.length() in 2..100_000) { "Die gespeicherte Route ist leer oder zu groß." }
    val points = (0 until coordinates.length()).map { index ->
        val item = coordinates.getJSONArray(index)
        val longitude = item.getDouble(0)
        val latitude = item.getDouble(1)
        require(longitude.isFinite() && latitude.isFinite() && longitude in -180.0..180.0 && latitude in -90.0..90.0)
        RoutePoint(
            latitude,
            longitude,
            if (item.length() > 2 && !item.isNull(2)) item.getDouble(2).takeIf(Double::isFinite) else null,
        )
    }
    val grade = maximumUphillGrade(points)
    val distance = points.zipWithNext().sumOf { (a, b) -> routeDistance(a, b) }.toInt()
    // Only climbs count, and a missing elevation counts as 0: elevations 100, 120, 110, 130 give
    // 20 + 0 + 20 = 40.
    val uphill = points.zipWithNext().sumOf { (a, b) ->
        max(0.0, (b.elevation ?: 0.0) - (a.elevation ?: 0.0))
    }.toInt()
    // hiking activity maps to the Wandern profile and anything else to Fahrrad; the last argument
    // is true only when the source is gpx.
    return ComputedRoute(points, distance, uphill, grade, if (rawData.optString("activity") == "hiking") "Wandern" else "Fahrrad", true, emptyList(), limit, true, rawData.optString("source") == "gpx")
}
