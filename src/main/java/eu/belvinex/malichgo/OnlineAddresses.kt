/*
 * Searches addresses online on a background thread and publishes the results, a busy flag and a
 * status text as Compose state on the main thread. Each search bumps a generation counter and
 * keeps a copy of it. Work or posted callbacks whose copy no longer matches, or that run after
 * close, are dropped, so only the latest search changes the state. Hits are cached per query, and
 * network requests start at least 1.1 s apart. The fetch function reads a size-capped JSON body,
 * and the parser turns up to ten point features into labelled AddressHit values.
 */
package eu.belvinex.malichgo

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The function receives the trimmed query and returns raw JSON text, which is then handed to
 * parseOnlineAddresses.
 */
class OnlineAddresses(
    private val fetch: (String) -> String = ::fetchOnlineAddress,
) {
    /**
     * With a single thread, requests run one after another, and cache and lastRequest are touched
     * only here, so they need no locking.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val cache = mutableMapOf<String, List<AddressHit>>()

    var searching by mutableStateOf(false)
        private set
    var results by mutableStateOf<List<AddressHit>>(emptyList())
        private set
    var status by mutableStateOf("Online nach Orten, Straßen und Hausnummern suchen.")
        private set

    @Volatile private var generation = 0
    @Volatile private var closed = false
    private var lastRequest = 0L

    /**
     * Bumping generation makes all pending work discard its outcome. The status text is left as it
     * was.
     */
    fun clear() {
        generation++
        searching = false
        results = emptyList()
    }

    fun search(query: String) {
        // The trimmed, 160-character text is both the request and the cache key.
        val search = query.trim().take(160)
        if (search.isEmpty()) return
        clear()
        val token = generation
        searching = true
        status = "Adressen werden online gesucht …"
        worker.execute {
            try {
                // A cache hit skips both the wait and the network.
                val found = cache[search] ?: run {
                    // Keep at least 1.1 s between two online requests.
                    val wait = 1_100L - (SystemClock.elapsedRealtime() - lastRequest)
                    if (wait > 0L) Thread.sleep(wait)
                    // Checked after sleeping, so a search replaced during the wait sends no
                    // request and posts nothing.
                    if (closed || token != generation) return@execute
                    lastRequest = SystemClock.elapsedRealtime()
                    parseOnlineAddresses(fetch(search)).also {
                        // Drop the oldest entry once the cache is full.
                        if (cache.size >= 50) cache.remove(cache.keys.first())
                        cache[search] = it
                    }
                }
                main.post {
                    // Checked again because a newer search or close may happen between posting and
                    // running.
                    if (closed || token != generation) return@post
                    results = found
                    searching = false
                    status = if (found.isEmpty()) {
                        "Kein Online-Treffer. Ergänze Ort oder Postleitzahl oder suche offline."
                    } else {
                        "${found.size} Treffer · online"
                    }
                }
            } catch (_: Exception) {
                // Any failure from fetch or parse lands here, including a non-200 response and an
                // oversized body. Results stay empty from clear.
                main.post {
                    if (closed || token != generation) return@post
                    searching = false
                    status = "Online-Suche nicht erreichbar. Prüfe deine Internetverbindung oder nutze „Offline suchen“."
                }
            }
        }
    }

    /**
     * The closed flag is set first so already-posted callbacks bail out. shutdownNow interrupts a
     * sleeping worker, and the resulting exception ends in the catch above.
     */
    fun close() {
        closed = true
        clear()
        worker.shutdownNow()
    }
}

fun fetchOnlineAddress(query: String): String {
    val endpoint = URL(
        "https://photon.komoot.io/api/?lang=de&limit=10&q=" +
            URLEncoder.encode(query, "UTF-8"),
    )
    val connection = endpoint.openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        // Any redirect response is not followed and then fails the 200 check below.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "ExampleGo/1.4.1 (+https://developer.example)")
        connection.setRequestProperty("Accept", "application/json")
        // check throws IllegalStateException for any status other than 200.
        check(connection.responseCode == 200) { "Suchdienst nicht verfügbar" }
        return connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Checked before writing, so 999,000 bytes stored plus an 8,192-byte read throws
                // instead of passing 1,000,000.
                require(output.size() + read <= 1_000_000)
                output.write(buffer, 0, read)
            }
            // Decoding once at the end keeps multi-byte characters intact when they are split
            // across reads.
            output.toString(Charsets.UTF_8.name())
        }
    } finally {
        connection.disconnect()
    }
}

fun parseOnlineAddresses(json: String): List<AddressHit> {
    // A missing or malformed "features" array throws here, outside the per-item catch, so the
    // whole parse fails.
    val items = JSONObject(json).getJSONArray("features")
    val hits = mutableListOf<AddressHit>()
    for (index in 0 until minOf(items.length(), 10)) {
        // A feature that fails any get or require is skipped; the other features are kept.
        runCatching {
            val feature = items.getJSONObject(index)
            val geometry = feature.getJSONObject("geometry")
            require(geometry.getString("type") == "Point")
            val coordinate = geometry.getJSONArray("coordinates")
            // GeoJSON stores longitude before latitude.
            val lon = coordinate.getDouble(0)
            val lat = coordinate.getDouble(1)
            require(lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0)
            val properties = feature.getJSONObject("properties")
            val street = listOf(properties.optString("street"), properties.optString("housenumber"))
                .filter { it.isNotBlank() }.joinToString(" ")
            val city = listOf(properties.optString("postcode"), properties.optString("city"))
                .filter { it.isNotBlank() }.joinToString(" ")
            // Blank parts are dropped and exact repeats removed. For example, street "Hauptstraße
            // 5", a blank name and city "12345 Ort" give "Hauptstraße 5, 12345 Ort".
            val label = listOf(
                street,
                properties.optString("name"),
                city,
                properties.optString("state"),
                properties.optString("country"),
            ).filter { it.isNotBlank() }.distinct().joinToString(", ")
            require(label.isNotBlank())
            val note = if (
                properties.optString("type") == "street" &&
                properties.optString("housenumber").isBlank()
            ) {
                " · Straße ohne Hausnummer"
            } else {
                ""
            }
            hits.add(AddressHit(label + note, lat, lon))
        }
    }
    // Duplicates are removed by AddressHit equality, keeping the first of each.
    return hits.distinct()
}
