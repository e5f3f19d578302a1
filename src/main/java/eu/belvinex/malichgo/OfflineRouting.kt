/*
 * Calculates bicycle or walking routes offline with BRouter from locally stored segment tiles, and
 * downloads missing tiles over Wi-Fi only, exposing progress to Compose through busy, status,
 * route and missingTiles. Calculations and downloads run one at a time on a single background
 * executor, and their results reach the main thread only through publish. Each job captures the
 * current generation as a ticket, and publish drops any result whose ticket no longer matches.
 * invalidate and close bump generation and terminate the running engine or HTTP connection, so a
 * superseded job stops at its next check. The constructor copies the routing profiles before any
 * calculation reads them.
 */
package eu.belvinex.malichgo

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import btools.router.NavigationHints
import btools.router.OsmNodeNamed
import btools.router.RoutingContext
import btools.router.RoutingEngine
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

class OfflineRouting(private val context: Context) {
    private val root = File(context.filesDir, "routing")
    private val profiles = File(root, "profiles")
    private val segments = File(root, "segments")
    /**
     * Because there is one thread, a download and a calculation never overlap, and at most one
     * engine or connection is active; the volatile fields below hold it so other threads can
     * cancel it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every invalidate and close increments this counter, and background jobs compare their
     * captured ticket with it to notice that they have been superseded.
     */
    @Volatile private var generation = 0
    @Volatile private var closed = false
    @Volatile private var engine: RoutingEngine? = null
    @Volatile private var connection: HttpURLConnection? = null

    /**
     * Background jobs write these Compose states only inside publish, so the writes happen on the
     * main thread.
     */
    var busy by mutableStateOf(false); private set
    var status by mutableStateOf("Wähle Start und Ziel für die Berechnung."); private set
    var route by mutableStateOf<ComputedRoute?>(null); private set
    var missingTiles by mutableStateOf<List<String>>(emptyList()); private set

    /**
     * The three assets are copied on every construction and overwrite existing copies, so the
     * profile files always match the bundled ones.
     */
    init {
        profiles.mkdirs(); segments.mkdirs()
        listOf("bicycle.brf", "walking.brf", "lookups.dat").forEach { name ->
            context.assets.open("routing/$name").use { input ->
                File(profiles, name).outputStream().use { input.copyTo(it) }
            }
        }
    }

    /**
     * Terminating the engine and disconnecting the connection unblock a worker that is waiting in
     * doRun or a transfer; the generation bump makes it discard its result afterwards.
     */
    fun invalidate() {
        generation++
        engine?.terminate()
        connection?.disconnect()
        busy = false
        route = null
        missingTiles = emptyList()
        status = "Start und Ziel wählen, dann Route berechnen."
    }

    /**
     * invalidate runs first, so the imported route is not overwritten by a calculation that was
     * still running.
     */
    fun importRoute(value: ComputedRoute) {
        invalidate()
        route = value
        status = if (value.originalGpx) {
            "GPX-Tour unverändert geladen. Direkt speichern ist möglich, auch bei Rundkursen. Planungsgrenzen werden erst bei einer Neuberechnung angewendet."
        } else {
            "Gespeicherte Route angezeigt. Für Abbiegehinweise bitte neu berechnen; dabei können sich Wege ändern."
        }
    }

    fun calculate(
        start: RoutePoint,
        goal: RoutePoint,
        profile: String,
        preferences: RoutePreferences = RoutePreferences(),
        via: List<RoutePoint> = emptyList()
    ) {
        // While a calculation or download is running, the call is ignored and does not cancel the
        // running job.
        if (busy) return
        invalidate()
        // The minimum-distance check applies only without via points, so a round trip that starts
        // and ends at the same place is still possible through via points.
        if (via.isEmpty() && routeDistance(start, goal) < 5.0) {
            status = "Start und Ziel liegen zu dicht beieinander."; return
        }
        if (routeDistance(start, goal) > 100_000.0) {
            status = "Bitte plane vorerst Etappen bis 100 km Luftlinie."; return
        }
        // The tiles are collected for each consecutive pair of start, via points and goal, and
        // distinct removes tiles shared by neighbouring legs; an IllegalArgumentException is
        // treated as an unsupported region.
        val leg = listOf(start) + via + goal
        val required = try {
            leg.zipWithNext().flatMap { (a, b) -> routingTiles(a, b) }.distinct()
        } catch (_: IllegalArgumentException) {
            status = "Für diese Region ist die Berechnung noch nicht verfügbar."; return
        }
        // missingTiles is stored before returning, so download() can fetch exactly these tiles
        // afterwards.
        missingTiles = required.filterNot { File(segments, it).isFile }
        if (missingTiles.isNotEmpty()) {
            status = "Für diese Strecke fehlen Routingdaten. Lade sie einmal herunter; danach ist die Berechnung offline möglich."
            return
        }
        busy = true
        status = "Wege werden offline berechnet …"
        val ticket = generation
        executor.execute {
            try {
                var best: ComputedRoute? = null
                val profileFile = if (profile == "Fahrrad") "bicycle.brf" else "walking.brf"
                // Weight 0.0 runs look for a short reference route used as the detour baseline.
                val attempts = if (preferences.maxDetourPercent < 0) {
                    (0..2).map { 1.0 to it }
                } else {
                    (0..2).map { 0.0 to it } + listOf(1.0 to 0, 0.5 to 0, 0.2 to 0)
                }
                var leastSteepPreview: ComputedRoute? = null
                for ((weight, alternative) in attempts) {
                    // Once a reference route exists, the remaining weight-0 alternatives are
                    // skipped.
                    if (weight == 0.0 && best != null) continue
                    if (ticket != generation || closed) return@execute
                    val routing = RoutingContext().apply {
                        localFunction = File(profiles, profileFile).absolutePath
                        memoryclass = 128
                        alternativeIdx = alternative
                        keyValues = preferences.parameters(profile == "Fahrrad", weight)
                        turnInstructionMode = 2
                    }
                    val points = leg.mapIndexed { index, point ->
                        OsmNodeNamed().apply {
                            name = "Punkt $index"
                            // Coordinates become non-negative microdegrees, as BRouter expects:
                            // longitude 13.4 gives (13.4 + 180) × 1,000,000 = 193,400,000, well
                            // inside Int range.
                            ilon = ((point.longitude + 180.0) * 1_000_000.0).toInt()
                            ilat = ((point.latitude + 90.0) * 1_000_000.0).toInt()
                        }
                    }
                    // The engine is stored before doRun, so invalidate or close can terminate it
                    // while it is running.
                    val runningEngine = RoutingEngine(null, null, segments, points, routing)
                    engine = runningEngine
                    runningEngine.doRun(30_000)
                    if (ticket != generation || closed) return@execute
                    if (runningEngine.errorMessage != null) {
                        // A failure before any route is found aborts the whole calculation through
                        // the outer catch; a later failure only skips that attempt.
                        if (best == null) error(runningEngine.errorMessage)
                        continue
                    }
                    val track = runningEngine.foundTrack
                    val geometry = track.nodes.map {
                        RoutePoint(
                            it.iLat / 1_000_000.0 - 90.0,
                            it.iLon / 1_000_000.0 - 180.0,
                            if (it.sElev.toInt() == Short.MIN_VALUE.toInt()) null else it.elev.toDouble()
                        )
                    }
                    if (geometry.size < 2) throw IllegalArgumentException("Keine Strecke gefunden")
                    val maxGradient = maximumUphillGrade(geometry)
                    val guidance = NavigationHints.read(track).map {
                        TurnInstruction(it[0], it[1], it[2])
                    }
                    val bicycleRoute = profile == "Fahrrad"
                    // The grade limit is checked only for bicycle routes with considerGrade set.
                    // When the gradient is unknown, the calculation stops, because the limit
                    // cannot be verified.
                    if (bicycleRoute && preferences.considerGrade) {
                        if (maxGradient == null) {
                            publish(ticket) {
                                busy = false; status = "Höhendaten fehlen. Die ${preferences.maximumGrade}-%-Grenze lässt sich für diese Strecke nicht prüfen."
                            }
                            return@execute
                        }
                        if (maxGradient > preferences.maximumGrade) {
                            // Among the routes that are too steep, the one with the lowest maximum
                            // grade is kept as a fallback preview; it is built with false where
                            // accepted candidates pass true.
                            if (leastSteepPreview == null ||
                                maxGradient < leastSteepPreview.maximumGrade!!
                            ) leastSteepPreview = ComputedRoute(geometry, track.distance, track.ascend, maxGradient, profile, false, guidance, preferences.maximumGrade)
                            publish(ticket) { status = "Eine Strecke überschreitet ${preferences.maximumGrade} %. Alternative wird gesucht …" }
                            continue
                        }
                    }
                    val candidate = ComputedRoute(geometry, track.distance, track.ascend, maxGradient, profile, true, guidance, preferences.effectiveGradeLimit)
                    // With a detour limit, a successful weight-0 run becomes the reference that
                    // all weighted runs are compared against.
                    if (preferences.maxDetourPercent >= 0 && weight == 0.0) {
                        best = candidate
                        publish(ticket) { status = "Kurze Vergleichsstrecke gefunden. Schöne Wege innerhalb der Umweggrenze werden gesucht …" }
                        continue
                    }
                    val reference = best
                    // When every weight-0 run was too steep, the first acceptable weighted route
                    // becomes the reference instead of being shown.
                    if (preferences.maxDetourPercent >= 0 && reference == null) {
                        best = candidate
                        continue
                    }
                    // A candidate outside the allowed detour from the reference is dropped, and
                    // the next, lower weight is tried.
                    if (reference != null && !withinDetour(candidate.distance, reference.distance, preferences.maxDetourPercent)) continue
                    // The first candidate that passes is published, and the status notes whether
                    // the preferences had to be weakened (weight below 1.0).
                    publish(ticket) {
                        busy = false; route = candidate
                        val length = String.format(Locale.GERMAN, "%.1f", candidate.distance / 1_000.0)
                        status = "Offline berechnet: $length km · ${candidate.ascent} m bergauf." +
                            if (reference != null) " Maximal ${preferences.maxDetourPercent} % Umweg; Wünsche${if (weight < 1.0) " abgeschwächt" else " berücksichtigt"}." else ""
                    }
                    return@execute
                }
                // When no attempt passed, the short reference route is shown if it exists;
                // otherwise the least steep preview is shown.
                publish(ticket) {
                    busy = false
                    route = best ?: leastSteepPreview
                    status = when {
                        best != null -> "Kurze Vergleichsstrecke gewählt: Deine Wünsche würden die Umweggrenze überschreiten."
                        else -> "Vorschau: Keine der drei geprüften Varianten hält ${preferences.maximumGrade} % ein. Orange zeigt die Strecke, Rot die zu steilen Anstiege. Diese Route erfüllt deine Vorgabe nicht."
                    }
                }
            } catch (exception: Exception) {
                publish(ticket) {
                    busy = false
                    // A message mentioning an .rd5 file is taken as missing or outdated segment
                    // data; any other failure gets the generic message.
                    status = if (exception.message?.contains(".rd5") == true)
                        "Weitere oder aktualisierte Routingdaten werden benötigt. Bitte wähle eine kürzere Etappe."
                    else "Keine Route gefunden oder Berechnung abgebrochen. Bitte wähle Start und Ziel näher an einem Weg."
                }
            } finally { engine = null }
        }
    }

    /**
     * This count reads the file system each time the property is accessed.
     */
    val germanySavedCount: Int get() = germanyRoutingTiles.count { File(segments, it).isFile }

    fun downloadGermany() = downloadTiles(germanyRoutingTiles, true)

    fun download() = downloadTiles(missingTiles.toList(), false)

    private fun downloadTiles(requested: List<String>, germanyPacket: Boolean) {
        if (busy || requested.isEmpty()) return
        // Tiles already on disk are skipped, so a download that was paused resumes with the
        // remaining tiles only.
        val required = requested.filterNot { File(segments, it).isFile }
        if (required.isEmpty()) {
            status = "Alle Routingdaten für Deutschland sind gespeichert und offline verfügbar."
            return
        }
        busy = true
        status = "Routingdaten werden vorbereitet · nur über WLAN."
        val ticket = generation
        executor.execute {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val wifiNetwork = AtomicReference<Network?>(null)
            // When the Wi-Fi network in use is lost or stops qualifying, the callback disconnects
            // the current connection, which makes the blocking transfer throw.
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onLost(network: Network) {
                    if (network == wifiNetwork.get()) connection?.disconnect()
                }

                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    if (network == wifiNetwork.get() && !isRoutingWifi(capabilities)) connection?.disconnect()
                }
            }
            var callbackRegistered = false
            try {
                manager.registerNetworkCallback(
                    NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                    callback
                )
                callbackRegistered = true
                required.forEachIndexed { index, name ->
                    var completed = false
                    // Each tile is retried until it completes. While no qualifying Wi-Fi network
                    // exists, the loop polls once a second, and it checks for cancellation on
                    // every pass.
                    while (!completed) {
                        if (isCancelled(ticket)) return@execute
                        val wifi = manager.allNetworks.firstOrNull { network ->
                            isRoutingWifi(manager.getNetworkCapabilities(network))
                        }
                        if (wifi == null) {
                            publish(ticket) {
                                status = "Download pausiert · wartet auf WLAN. Lass Malichgo geöffnet oder setze später fort."
                            }
                            Thread.sleep(1_000)
                            continue
                        }
                        // The network is recorded before the transfer, so the callback compares
                        // against the network actually carrying it.
                        wifiNetwork.set(wifi)
                        try {
                            transferRoutingTile(
                                destination = File(segments, name),
                                open = {
                                    wifi.openConnection(URL("https://brouter.de/brouter/segments4/$name"))
                                        as HttpURLConnection
                                },
                                checkAllowed = {
                                    if (isCancelled(ticket)) error("Download pausiert")
                                    val stillWifi = isRoutingWifi(manager.getNetworkCapabilities(wifi))
                                    if (!stillWifi) error("WLAN unterbrochen")
                                },
                                availableBytes = { StatFs(segments.absolutePath).availableBytes },
                                progress = { copied, expected ->
                                    publish(ticket) {
                                        // The percentage uses integer arithmetic: 5,000,000 of
                                        // 20,000,000 bytes gives 25.
                                        val percent = 100L * copied / expected
                                        status = "${if (germanyPacket) "Deutschland" else "Routingdaten"} " +
                                            "${index + 1}/${required.size}: $percent % · " +
                                            "${mapSize(copied)} / ${mapSize(expected)} · nur WLAN"
                                    }
                                },
                                connectionChanged = { connection = it }
                            )
                            completed = true
                        } catch (exception: Exception) {
                            // A cancelled download exits quietly. If Wi-Fi dropped, the same tile
                            // is retried; any other error ends the whole download with the paused
                            // message.
                            if (isCancelled(ticket)) return@execute
                            // Do not treat an ordinary network handover as a hard error.
                            if (!isRoutingWifi(manager.getNetworkCapabilities(wifi))) continue
                            throw exception
                        }
                    }
                }
                publish(ticket) {
                    busy = false
                    // missingTiles is recomputed from disk, so tiles saved here no longer count as
                    // missing for calculate.
                    missingTiles = missingTiles.filterNot { File(segments, it).isFile }
                    status = if (germanyPacket)
                        "Alle Routingdaten für Deutschland gespeichert · offline verfügbar."
                    else "Routingdaten gespeichert. Tippe jetzt auf Route berechnen – auch ohne Internet."
                }
            } catch (exception: Exception) {
                publish(ticket) {
                    busy = false
                    status = "Download pausiert: ${exception.message ?: "Verbindung prüfen"}. " +
                        "Mit „Fortsetzen“ erneut versuchen; gespeicherte Pakete bleiben erhalten."
                }
            } finally {
                // The callback is unregistered only if registration succeeded, and any failure
                // while unregistering is ignored.
                if (callbackRegistered) runCatching { manager.unregisterNetworkCallback(callback) }
                connection?.disconnect(); connection = null
            }
        }
    }

    /**
     * The interrupt check catches the shutdownNow call made by close.
     */
    private fun isCancelled(ticket: Int): Boolean =
        closed || ticket != generation || Thread.currentThread().isInterrupted

    /**
     * The ticket is checked when the posted action runs on the main thread, so a result queued
     * before an invalidate is still dropped.
     */
    private fun publish(ticket: Int, action: () -> Unit) =
        handler.post {
            if (!closed && generation == ticket) action()
        }

    /**
     * After shutdownNow, the executor rejects new tasks, and the generation bump discards any
     * results that are already queued.
     */
    fun close() {
        closed = true
        generation++
        engine?.terminate()
        connection?.disconnect()
        executor.shutdownNow()
    }
}
