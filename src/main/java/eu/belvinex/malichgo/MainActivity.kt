/*
 * Runs the single-screen map app: a MapLibre map on top and a Compose panel below for planning,
 * navigating and recording routes. Taps or address hits fill start, goal and then via points,
 * which are saved as a draft in the "route_draft" preferences after each change and read back on
 * create. OfflineRouting computes or imports the route, and MapScreen watches routing.route to
 * redraw it and to adopt routes calculated while rerouting. GPS fixes arrive in onFix, which
 * extends a running recording and, while navigating, updates progress, turn hints, speech and
 * rerouting through the shared NavigationState and RecordingState. AccountActivity is reached
 * through files in filesDir: a route to hand over is written before launch, and a route sent back
 * is read from "account-import.json" in the result callback.
 */
package eu.belvinex.malichgo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import eu.belvinex.malichgo.ui.theme.MalichgoTheme
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

class MainActivity : ComponentActivity() {
    /**
     * Null until getMapAsync delivers the map; drawDraft and drawRoute return early while it is
     * null.
     */
    var map: MapLibreMap? = null; private set
    /**
     * Both lateinit fields are set in onCreate, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mapView: MapView; private set
    lateinit var routing: OfflineRouting; private set
    private lateinit var offline: OfflineMaps
    private lateinit var addresses: OfflineAddresses
    private val online = OnlineAddresses()
    private var speech: OfflineSpeech? = null
    private var progress: RouteProgress? = null
    /**
     * Instruction index of the last announcement, -1 once arrival was spoken, null for none; it
     * keeps each hint from repeating on every fix.
     */
    private var spoken: Int? = null
    /**
     * Set when onFix requests a new route; MapScreen's effect on routing.route consumes it and
     * makes the result the navigation route.
     */
    private var rerouting = false
    /**
     * True while AccountActivity is open for a navigation photo; the account callback then resumes
     * navigation even if the result is not RESULT_OK.
     */
    private var photoOpen = false
    /**
     * Keeps listen from registering the location listener twice when navigation and recording both
     * start it.
     */
    private var listening = false
    private val gpsWatch = GpsSignalWatch()
    private val rerouteGate = RerouteGate()
    /**
     * Handles of the markers and lines already on the map, so each redraw can remove them before
     * adding new ones.
     */
    private var draftMarkers = emptyList<Marker>()
    private var routeLines = emptyList<Polyline>()

    /**
     * Compose state, so the planner text and the enabled state of its buttons follow every change.
     */
    private var start by mutableStateOf<LatLng?>(null)
    private var goal by mutableStateOf<LatLng?>(null)
    private var via by mutableStateOf<List<RoutePoint>>(emptyList())
    private var profile by mutableStateOf("Fahrrad")
    private var preferences by mutableStateOf(RoutePreferences())
    private var showPlanner by mutableStateOf(true)
    /**
     * Selects the dialog that Dialogs shows: "routing", "preferences", "maps", "addresses" or null
     * for none.
     */
    private var dialog by mutableStateOf<String?>(null)
    private var offlineOnly by mutableStateOf(false)
    private var info by mutableStateOf("")
    private var query by mutableStateOf("")
    /**
     * When not null, even when empty, these offline hits replace the online results in the planner
     * list.
     */
    private var offlineHits by mutableStateOf<List<AddressHit>?>(null)
    private var offlineStatus by mutableStateOf<String?>(null)
    private var gpxChoices by mutableStateOf<List<GpxPath>>(emptyList())
    private var gpsWarning by mutableStateOf<String?>(null)

    /**
     * The photo flag is handled before the result code is checked, so cancelling the account
     * screen still resumes navigation.
     */
    private val account = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (photoOpen) { photoOpen = false; NavigationState.paused = false; gpsWatch.restart(SystemClock.elapsedRealtime()) }
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // Reloading from the cleared preferences leaves start, goal and via empty and the profile
        // at "Fahrrad".
        if (result.data?.getBooleanExtra("account_deleted", false) == true) {
            // AccountActivity has cleared route_draft.
            routing.invalidate(); loadDraft(); drawDraft(); return@registerForActivityResult
        }
        // Any failure, such as a missing file, invalid JSON or a route with no points (first()
        // throws), ends in onFailure and leaves the draft unchanged.
        runCatching {
            val route = routeFromWebsite(JSONObject(File(filesDir, "account-import.json").readText()), preferences.effectiveGradeLimit)
            routing.importRoute(route)
            start = LatLng(route.points.first().latitude, route.points.first().longitude)
            goal = LatLng(route.points.last().latitude, route.points.last().longitude)
            // The via points are taken from the track again through GpxPath, so the draft holds
            // them even though the route itself is already imported.
            via = GpxPath(route.profile, route.points).viaPoints()
            // The profile is set before preferences are loaded, so the preferences belong to the
            // imported route's profile.
            profile = route.profile; preferences = RoutePreferences.load(this, profile)
            saveDraft(); drawDraft()
        }.onFailure { info = it.message ?: "Die Route aus dem Konto konnte nicht gelesen werden." }
    }
    /**
     * A cancelled picker delivers null, which is ignored.
     */
    private val gpxPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::openGpx) }
    private val packagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching { contentResolver.openInputStream(uri)!!.use(addresses::add) }
            .onSuccess { info = "Adresspaket ${it.region} (Stand ${it.date}) mit ${it.count} Adressen hinzugefügt." }
            .onFailure { info = it.message ?: "Das Adresspaket konnte nicht gelesen werden." }
    }
    /**
     * On denial nothing happens and listening stays false, so a later start of navigation or
     * recording asks again.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) listen() }
    private val locationListener = LocationListener(::onFix)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre has to be initialised before the MapView below is created.
        MapLibre.getInstance(this)
        routing = OfflineRouting(this)
        offline = OfflineMaps(this)
        addresses = OfflineAddresses(this)
        // The stored offline-only choice is applied before any map loads, so with it MapLibre
        // starts without network access.
        offlineOnly = getSharedPreferences("map_settings", MODE_PRIVATE).getBoolean("offline_only", false)
        MapLibre.setConnected(!offlineOnly)
        // The draft is loaded before the map is ready, so the camera callback can centre on the
        // saved start.
        loadDraft()
        mapView = MapView(this)
        mapView.getMapAsync { ready ->
            ready.setStyle(MAP_STYLE)
            // Returning true consumes the click after tap has handled it.
            ready.addOnMapClickListener { tap(it); true }
            map = ready
            (start ?: NavigationState.lastPosition?.let { LatLng(it.latitude, it.longitude) })?.let { ready.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 12.0)) }
            drawDraft(); drawRoute()
        }
        // After a recreation during navigation, speech and GPS resume at once; progress starts as
        // null, so onFix searches the whole route.
        if (NavigationState.active) prepareSpeech()
        if (NavigationState.active || RecordingState.active) listen()
        setContent { MalichgoTheme { MapScreen() } }
    }

    /**
     * The offline map manager follows the activity's start and stop.
     */
    override fun onStart() { super.onStart(); offline.onStart() }

    override fun onStop() { offline.onStop(); super.onStop() }

    /**
     * Location updates are removed here as well, because the listener refers to this activity.
     */
    override fun onDestroy() {
        offline.close(); routing.close(); online.close(); speech?.close()
        getSystemService(LocationManager::class.java)?.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * Map taps carry no elevation, so the point gets null.
     */
    private fun LatLng.point() = RoutePoint(latitude, longitude, null)

    private fun loadDraft() {
        val draft = getSharedPreferences("route_draft", MODE_PRIVATE)
        // A point counts as saved only when its "_lat" key exists; values are floats, whose step
        // near 51° is about 3.8e-6°, roughly 0.4 m.
        fun read(key: String) = if (draft.contains("${key}_lat")) LatLng(draft.getFloat("${key}_lat", 0f).toDouble(), draft.getFloat("${key}_lng", 0f).toDouble()) else null
        start = read("start"); goal = read("goal")
        // Via points are stored as [lat, lng] pairs, so they come back without elevation.
        via = JSONArray(draft.getString("via", "[]")).let { array -> (0 until array.length()).map { RoutePoint(array.getJSONArray(it).getDouble(0), array.getJSONArray(it).getDouble(1), null) } }
        // getString is nullable in Kotlin, so "Fahrrad" is the fallback twice.
        profile = draft.getString("profile", "Fahrrad") ?: "Fahrrad"
        preferences = RoutePreferences.load(this, profile)
    }

    /**
     * clear() runs first so that a removed start or goal also loses its keys; the inner apply is
     * Kotlin's scope function and the final apply() writes the edit asynchronously.
     */
    fun saveDraft() {
        getSharedPreferences("route_draft", MODE_PRIVATE).edit().clear().apply {
            start?.let { putFloat("start_lat", it.latitude.toFloat()); putFloat("start_lng", it.longitude.toFloat()) }
            goal?.let { putFloat("goal_lat", it.latitude.toFloat()); putFloat("goal_lng", it.longitude.toFloat()) }
            putString("via", JSONArray(via.map { JSONArray().put(it.latitude).put(it.longitude) }).toString())
            putString("profile", profile)
        }.apply()
    }

    /**
     * These setters only assign state; they neither save the draft nor redraw, so callers do both,
     * as importGpx does.
     */
    fun setRouteStart(point: LatLng) { start = point }

    fun setRouteVia(points: List<RoutePoint>) { via = points }

    fun setPlannerVisible(visible: Boolean) { showPlanner = visible }

    /**
     * Taps are ignored during navigation; otherwise the first fills start, the second the goal and
     * each further tap appends a via point.
     */
    private fun tap(point: LatLng) {
        if (NavigationState.active) return
        when {
            start == null -> start = point
            goal == null -> goal = point
            else -> via = via + point.point()
        }
        saveDraft(); drawDraft()
    }

    fun drawDraft() {
        val map = map ?: return
        draftMarkers.forEach(map::removeMarker)
        // Markers are rebuilt in the order start, goal, then via points numbered from 1 in list
        // order.
        draftMarkers = listOfNotNull(start?.let { "Start" to it }, goal?.let { "Ziel" to it }).map { (title, point) -> map.addMarker(MarkerOptions().position(point).title(title)) } +
            via.mapIndexed { index, point -> map.addMarker(MarkerOptions().position(LatLng(point.latitude, point.longitude)).title("Zwischenziel ${index + 1}")) }
    }

    /** The route in blue (orange when it fails the grade limit), its parts steeper than the limit in red, a recording in green. */
    fun drawRoute() {
        val map = map ?: return
        routeLines.forEach(map::removePolyline)
        val lines = mutableListOf<Polyline>()
        fun line(points: List<RoutePoint>, color: Int, width: Float) { lines += map.addPolyline(PolylineOptions().addAll(points.map { LatLng(it.latitude, it.longitude) }).color(color).width(width)) }
        // Nothing but a recording is drawn until a route exists.
        routing.route?.let { route ->
            line(route.points, if (route.meetsBicycleLimit) Color.rgb(30, 90, 200) else Color.rgb(245, 140, 0), 5f)
            // Runs of consecutive segments steeper than the limit are merged into one red line:
            // with steep pairs p1–p2 and p2–p3 and a flat p3–p4, one line p1–p2–p3 is drawn when
            // p3–p4 is reached.
            var steep = mutableListOf<RoutePoint>()
            route.points.zipWithNext().forEach { (a, b) ->
                val grade = maximumUphillGrade(listOf(a, b))
                if (grade != null && grade > route.gradeLimit) { if (steep.isEmpty()) steep += a; steep += b }
                else if (steep.isNotEmpty()) { line(steep, Color.RED, 6f); steep = mutableListOf() }
            }
            // A steep run that reaches the last point is flushed here, since the loop only flushes
            // on a following flat pair.
            if (steep.isNotEmpty()) line(steep, Color.RED, 6f)
        }
        // A line needs at least two points, so a recording with a single fix is not drawn.
        if (RecordingState.points.size > 1) line(RecordingState.points, Color.rgb(0, 150, 70), 4f)
        // Kept so the next call can remove exactly these lines.
        routeLines = lines
    }

    /**
     * Without both start and goal nothing happens; the planner button is also disabled then.
     */
    private fun calculate() {
        val from = start ?: return
        val to = goal ?: return
        // The result is read back through routing.route, which MapScreen watches to redraw.
        routing.calculate(from.point(), to.point(), profile, preferences, via)
    }

    private fun clearPoints() {
        start = null; goal = null; via = emptyList()
        // invalidate drops the computed route as well as the points.
        routing.invalidate(); saveDraft(); drawDraft()
    }

    private fun choose(hit: AddressHit) {
        val point = LatLng(hit.latitude, hit.longitude)
        // The first hit becomes the start; every later hit overwrites the goal and never adds a
        // via point.
        if (start == null) start = point else goal = point
        // Clearing both result lists empties the hit list shown in the planner.
        online.clear(); offlineHits = null; offlineStatus = null
        saveDraft(); drawDraft()
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15.0))
    }

    private fun searchOffline() {
        if (query.isBlank()) return
        online.clear()
        // The offline hits override online results because the planner shows offlineHits ?:
        // online.results.
        offlineHits = addresses.search(query)
        // A missing address package is reported first, whatever the search returned.
        offlineStatus = when {
            addresses.packages.isEmpty() -> "Für die Adresssuche fehlt noch ein Adresspaket. Füge es unter Offline-Karten hinzu."
            offlineHits.isNullOrEmpty() -> "Kein Offline-Treffer in deinen Adresspaketen."
            else -> "${offlineHits?.size} Treffer · offline"
        }
    }

    private fun openGpx(uri: Uri) {
        // A file with one track is imported at once; several open the choice dialog, and an empty
        // list opens none.
        runCatching { contentResolver.openInputStream(uri)!!.use(GpxImport::read) }
            .onSuccess { if (it.size == 1) importGpx(it.first()) else gpxChoices = it }
            .onFailure { info = (it as? IllegalArgumentException)?.message ?: "Die GPX-Datei konnte nicht gelesen werden." }
    }

    private fun importGpx(path: GpxPath) {
        // Clearing the choices first closes the choice dialog when this is called from it.
        gpxChoices = emptyList()
        // The track is turned into a route with the current profile and preferences; start and
        // goal come from its first and last points.
        routing.importRoute(path.preview(profile, preferences))
        start = LatLng(path.points.first().latitude, path.points.first().longitude)
        goal = LatLng(path.points.last().latitude, path.points.last().longitude)
        setRouteVia(path.viaPoints())
        info = "GPX-Strecke „${path.name}“ geladen."
        saveDraft(); drawDraft()
    }

    private fun openAccount(route: JSONObject? = null, navigationPhoto: Boolean = false) {
        val intent = Intent(this, AccountActivity::class.java)
        if (route != null) {
            // AccountActivity reads the route from this file; without a route the account screen
            // opens with no new draft.
            File(filesDir, "account-incoming.json").writeText(route.toString())
            intent.putExtra("new_route", true).putExtra("navigation_photo", navigationPhoto)
        }
        account.launch(intent)
    }

    private fun navigationPhoto() {
        val route = NavigationState.route ?: return
        // Navigation is paused before leaving; the account result callback clears the pause and
        // restarts the GPS watch when photoOpen is set.
        NavigationState.paused = true
        photoOpen = true
        // The session id goes along as "_localId", so photos taken during one navigation land in
        // the same account draft.
        openAccount(routeForWebsite(route, NavigationState.viaPoints).put("_localId", NavigationState.sessionId), true)
    }

    private fun startNavigation() {
        val route = routing.route ?: return
        // The route and via points are copied into NavigationState, so a recreated activity can go
        // on navigating.
        NavigationState.route = route
        NavigationState.viaPoints = via
        // Each start gets a new session id, which separates navigation photo drafts.
        NavigationState.sessionId = UUID.randomUUID().toString()
        NavigationState.active = true
        NavigationState.paused = false
        NavigationState.message = "Navigation läuft"
        // Remaining distance starts at the full route length until the first fix updates it.
        NavigationState.remaining = route.distance.toDouble()
        progress = RouteProgress(route.points)
        spoken = null
        prepareSpeech()
        gpsWatch.restart(SystemClock.elapsedRealtime())
        listen()
    }

    /**
     * Speech is created once and kept; its status callback writes the text shown in the navigation
     * panel.
     */
    private fun prepareSpeech() { if (speech == null) speech = OfflineSpeech(this) { NavigationState.speechStatus = it } }

    private fun stopNavigation() {
        NavigationState.active = false
        NavigationState.paused = false
        NavigationState.message = "Navigation beendet"
        speech?.silence()
        gpsWarning = null
        progress = null
        // Both features share one listener, so GPS stays on while a recording runs.
        if (!RecordingState.active) stopListening()
    }

    private fun listen() {
        if (listening) return
        // Without permission the request is launched and its callback calls listen again when
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION); return
        }
        // GPS fixes at most every 1000 ms with no minimum distance, delivered on the main looper,
        // so onFix may change state and draw directly.
        getSystemService(LocationManager::class.java)?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, locationListener, mainLooper)
        listening = true
    }

    private fun stopListening() {
        getSystemService(LocationManager::class.java)?.removeUpdates(locationListener)
        listening = false
    }

    /**
     * Each fix feeds the recording first and then, only during navigation, progress, hints, speech
     * and rerouting.
     */
    private fun onFix(location: Location) {
        val point = RoutePoint(location.latitude, location.longitude, if (location.hasAltitude()) location.altitude else null)
        val now = SystemClock.elapsedRealtime()
        // A fix counts as good only when it reports an accuracy under 30 m.
        gpsWatch.received(now, location.hasAccuracy() && location.accuracy < 30f)
        // Recording extends independently of navigation, before the early return below.
        if (RecordingState.active && !RecordingState.paused) {
            RecordingState.points = RecordingState.points + point
            RecordingState.message = "Aufzeichnung läuft · ${RecordingState.points.size} Punkte"
            drawRoute()
        }
        if (!NavigationState.active) return
        // Position and speed are stored even while paused, but progress and hints below are not
        // updated then.
        NavigationState.lastPosition = point
        NavigationState.lastFix = now
        // Location speed is in m/s; times 3.6 gives km/h, so 5 m/s shows as 18 km/h.
        NavigationState.speed = if (location.hasSpeed()) location.speed * 3.6 else 0.0
        gpsWarning = gpsWatch.warning(now, NavigationState.paused)
        val route = NavigationState.route ?: return
        if (NavigationState.paused) return
        // After the activity is recreated, a new tracker looks for the fix along the whole route until it lies on it.
        val tracker = progress ?: RouteProgress(route.points)
        // The search window is the whole route for a fresh tracker and 200 m otherwise.
        val projection = tracker.update(point, if (progress == null) tracker.total else 200.0)
        // The tracker is kept only when the fix lies within 40 m of the route, so a fresh tracker
        // far away searches again on the next fix.
        if (projection.distance <= 40.0) progress = tracker
        NavigationState.remaining = (tracker.total - tracker.progress).coerceAtLeast(0.0)
        // The next instruction is the first with a valid track index more than 5 m ahead: at 1200
        // m progress, one at 1203 m counts as passed and one at 1300 m is chosen.
        val next = route.instructions.firstOrNull { it.index in tracker.lengths.indices && tracker.lengths[it.index] > tracker.progress + 5.0 }
        if (next != null) {
            val distance = tracker.lengths[next.index] - tracker.progress
            NavigationState.arrow = arrow(next.command)
            NavigationState.nextDistance = distance
            NavigationState.message = turnText(next)
            // Each instruction is spoken once, when it is 100 m or less away: the 1300 m example
            // above says "In 100 Metern …".
            if (distance <= 100.0 && spoken != next.index) { spoken = next.index; say("In ${distance.roundToInt()} Metern ${NavigationState.message}") }
        } else if (NavigationState.remaining <= 30.0) {
            NavigationState.arrow = "⚑"; NavigationState.nextDistance = null
            NavigationState.message = "Ziel erreicht"
            if (spoken != -1) { spoken = -1; say("Ziel erreicht") }
        } else {
            NavigationState.arrow = "↑"; NavigationState.nextDistance = NavigationState.remaining
            NavigationState.message = "Dem Weg zum Ziel folgen"
        }
        // RerouteGate decides from time, distance to the route, pause and busy routing; the new
        // route runs from the fix to the old route's end with no via points.
        if (rerouteGate.check(now, projection.distance, NavigationState.paused, routing.busy)) {
            rerouting = true
            NavigationState.message = "Neue Route wird berechnet …"
            routing.calculate(point, route.points.last(), route.profile, preferences)
        }
    }

    /**
     * speech is null until prepareSpeech has run, so nothing is said before that.
     */
    private fun say(text: String) { if (NavigationState.speechEnabled) speech?.say(text) }

    /** The arrow for each command of the routing engine's voice hints. */
    private fun arrow(command: Int) = when (command) {
        2 -> "←"; 3 -> "↖"; 4 -> "↙"; 5 -> "→"; 6 -> "↗"; 7 -> "↘"; 8 -> "↶"; else -> "↑"
    }

    private fun turnText(instruction: TurnInstruction): String {
        // A roundabout exit takes precedence over the command.
        if (instruction.exit > 0) return "im Kreisverkehr die ${instruction.exit}. Ausfahrt nehmen"
        return when (instruction.command) {
            2 -> "links abbiegen"; 3 -> "leicht links halten"; 4 -> "scharf links abbiegen"
            5 -> "rechts abbiegen"; 6 -> "leicht rechts halten"; 7 -> "scharf rechts abbiegen"
            8 -> "wenden"; else -> "geradeaus weiter"
        }
    }

    private fun startRecording() {
        // Starting discards points from an earlier recording.
        RecordingState.points = emptyList()
        RecordingState.paused = false
        RecordingState.active = true
        RecordingState.message = "Aufzeichnung läuft · 0 Punkte"
        listen()
    }

    private fun stopRecording() {
        RecordingState.active = false
        RecordingState.paused = false
        // GPS stays on while navigation still needs it.
        if (!NavigationState.active) stopListening()
        val points = RecordingState.points
        // With fewer than two points the points stay in RecordingState and no route is imported.
        if (points.size < 2) { RecordingState.message = "Aufzeichnung beendet: zu wenige Punkte für eine Route."; return }
        val path = GpxPath("Aufzeichnung", points)
        // The recording is imported like a GPX track and becomes the new draft.
        routing.importRoute(path.preview(profile, preferences))
        start = LatLng(points.first().latitude, points.first().longitude)
        goal = LatLng(points.last().latitude, points.last().longitude)
        via = path.viaPoints()
        RecordingState.points = emptyList()
        RecordingState.message = "Aufzeichnung beendet: ${points.size} Punkte als Route übernommen."
        saveDraft(); drawDraft()
    }

    /**
     * Returns a message when the visible map is too large for an offline download, null when it
     * fits or the map is not ready.
     */
    private fun selectionError(): String? {
        val bounds = map?.projection?.visibleRegion?.latLngBounds ?: return null
        val middle = (bounds.latitudeNorth + bounds.latitudeSouth) / 2
        // Width is measured along the middle latitude, because a degree of longitude gets shorter
        // toward the poles.
        val width = routeDistance(RoutePoint(middle, bounds.longitudeWest, null), RoutePoint(middle, bounds.longitudeEast, null))
        val height = routeDistance(RoutePoint(bounds.latitudeNorth, bounds.longitudeWest, null), RoutePoint(bounds.latitudeSouth, bounds.longitudeWest, null))
        // Either side above 50 km fails: a 62.4 × 40 km view gives "62 × 40 km" with German number
        // formatting.
        return if (width > 50_000 || height > 50_000) String.format(Locale.GERMAN, "Der Ausschnitt ist %.0f × %.0f km groß. Zoome hinein: höchstens 50 km breit und hoch.", width / 1000, height / 1000) else null
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun MapScreen() {
        // Runs for each new route; if it came from rerouting during navigation it replaces the
        // navigation route, resets progress and speech, and drops via points.
        LaunchedEffect(routing.route) {
            val route = routing.route
            if (rerouting && route != null && NavigationState.active) {
                rerouting = false
                NavigationState.route = route; NavigationState.viaPoints = emptyList()
                progress = RouteProgress(route.points); spoken = null
                NavigationState.message = "Neue Route übernommen"
            }
            refreshRouteView()
        }
        // The screen is kept on while routing works or any offline map download is active.
        val downloading = routing.busy || offline.maps.any { it.active }
        LaunchedEffect(downloading) { updateScreenOn(downloading) }
        LaunchedEffect(NavigationState.lastPosition) { centerOnLastPosition() }
        LaunchedEffect(Unit) { restoreNavigationRoute() }
        // Fixes only update the GPS warning when they arrive, so this loop re-evaluates it every 5
        // s; the coroutine is cancelled when navigation ends and the key changes.
        LaunchedEffect(NavigationState.active) {
            while (NavigationState.active) {
                delay(5_000)
                gpsWarning = gpsWatch.warning(SystemClock.elapsedRealtime(), NavigationState.paused)
            }
        }
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // Map and panel share the height equally through equal weights.
                AndroidView({ mapView }, Modifier.fillMaxWidth().weight(1f))
                Column(
                    Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // During navigation the navigation panel replaces the planner.
                    if (NavigationState.active) NavigationPanel()
                    else if (showPlanner) Planner()
                    else TextButton({ setPlannerVisible(true) }) { Text("Planer anzeigen") }
                    Text(routing.status, style = MaterialTheme.typography.bodySmall)
                    if (routing.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // Offers the routing data dialog when routing reported tiles it lacks.
                    if (routing.missingTiles.isNotEmpty()) OutlinedButton({ dialog = "routing" }) { Text("Routingdaten laden") }
                    if (info.isNotEmpty()) Text(info, style = MaterialTheme.typography.bodySmall)
                    Text(RecordingState.message, style = MaterialTheme.typography.bodySmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (routing.route != null && !NavigationState.active) Button(::startNavigation) { Text("Navigation starten") }
                        if (routing.route != null) OutlinedButton({ openAccount(routeForWebsite(routing.route!!, via)) }) { Text("Route ins Konto") }
                        if (!RecordingState.active) OutlinedButton(::startRecording) { Text("Aufzeichnen") } else {
                            // Pausing only sets the flag; onFix then skips appending points.
                            OutlinedButton({ RecordingState.paused = !RecordingState.paused }) { Text(if (RecordingState.paused) "Aufzeichnung fortsetzen" else "Aufzeichnung pausieren") }
                            OutlinedButton(::stopRecording) { Text("Aufzeichnung beenden") }
                        }
                        TextButton({ dialog = "routing" }) { Text("Routingdaten") }
                        TextButton({ dialog = "maps" }) { Text("Offline-Karten") }
                        // Any file type is offered; GpxImport decides whether it can be read.
                        TextButton({ gpxPicker.launch("*/*") }) { Text("GPX öffnen") }
                        TextButton({ openAccount() }) { Text("Mein Konto") }
                    }
                }
            }
        }
        Dialogs()
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun Planner() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            listOf("Fahrrad", "Wandern").forEach { option ->
                TextButton({ profile = option; preferences = RoutePreferences.load(this@MainActivity, option); saveDraft() }) {
                    Text((if (profile == option) "✓ " else "") + option)
                }
            }
            TextButton({ dialog = "preferences" }) { Text("Routenprofil") }
        }
        Text("Start: ${start?.let(::label) ?: "auf die Karte tippen"} · Ziel: ${goal?.let(::label) ?: "danach tippen"}" +
            if (via.isEmpty()) "" else " · ${via.size} Zwischenziele", style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text("Adresse") }, singleLine = true)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A non-blank query clears offline hits so the online results show; the button is
            // disabled while a search runs.
            TextButton({ if (query.isNotBlank()) { offlineHits = null; offlineStatus = null }; online.search(query) }, enabled = !online.searching) { Text("Suchen") }
            TextButton(::searchOffline) { Text("Offline suchen") }
        }
        // An offline status takes precedence over the online status text.
        Text(offlineStatus ?: online.status, style = MaterialTheme.typography.bodySmall)
        if (online.searching) LinearProgressIndicator(Modifier.fillMaxWidth())
        (offlineHits ?: online.results).forEach { hit -> TextButton({ choose(hit) }) { Text(hit.label) } }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Button(::calculate, enabled = start != null && goal != null && !routing.busy) { Text("Route berechnen") }
            OutlinedButton(::clearPoints) { Text("Punkte löschen") }
        }
    }

    /**
     * Four decimals of latitude are steps of about 11 m.
     */
    private fun label(point: LatLng) = String.format(Locale.GERMAN, "%.4f, %.4f", point.latitude, point.longitude)

    @Composable
    private fun NavigationPanel() {
        // The distance prefix is left out when nextDistance is null, as on arrival.
        Text("${NavigationState.arrow}  ${NavigationState.nextDistance?.let { "${it.roundToInt()} m · " } ?: ""}${NavigationState.message}", style = MaterialTheme.typography.titleLarge)
        Text(String.format(Locale.GERMAN, "Noch %.1f km · %.0f km/h", NavigationState.remaining / 1000, NavigationState.speed), style = MaterialTheme.typography.bodyMedium)
        gpsWarning?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sprachausgabe", Modifier.weight(1f))
            // Turning speech off also silences what is being said.
            Switch(NavigationState.speechEnabled, { NavigationState.speechEnabled = it; if (!it) speech?.silence() })
        }
        Text(NavigationState.speechStatus, style = MaterialTheme.typography.bodySmall)
        Row {
            OutlinedButton({
                NavigationState.paused = !NavigationState.paused
                // Resuming restarts the GPS watch from now, as the return from a navigation photo
                // does.
                if (!NavigationState.paused) gpsWatch.restart(SystemClock.elapsedRealtime())
            }) { Text(if (NavigationState.paused) "Fortsetzen" else "Pausieren") }
            OutlinedButton(::navigationPhoto) { Text("Foto") }
            TextButton(::stopNavigation) { Text("Beenden") }
        }
    }

    @Composable
    private fun Dialogs() {
        // Each dialog closes itself by setting dialog back to null.
        when (dialog) {
            "routing" -> RoutingDownloadDialog(routing) { dialog = null }
            "preferences" -> RoutePreferencesDialog(profile, preferences, { it.save(this, profile); preferences = it }) { dialog = null }
            "maps" -> OfflineMapsDialog(
                offline, offlineOnly, map?.projection?.visibleRegion?.latLngBounds, selectionError(), { dialog = null },
                onModeChange = {
                    offlineOnly = it
                    getSharedPreferences("map_settings", MODE_PRIVATE).edit().putBoolean("offline_only", it).apply()
                    MapLibre.setConnected(!it)
                },
                onDownload = { name, bounds -> offline.download(name, bounds, resources.displayMetrics.density) },
                onShow = { region -> map?.animateCamera(CameraUpdateFactory.newLatLngBounds(region.definition.bounds, 32)) },
                addresses = addresses,
                onAddresses = { if (addresses.packages.isEmpty()) packagePicker.launch("*/*") else dialog = "addresses" },
            )
            "addresses" -> AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = { TextButton({ dialog = null }) { Text("Schließen") } },
                dismissButton = { TextButton({ packagePicker.launch("*/*") }) { Text("Adresspaket hinzufügen") } },
                title = { Text("Adresspakete") },
                text = {
                    Column {
                        if (addresses.packages.isEmpty()) Text("Kein Adresspaket gespeichert.")
                        addresses.packages.forEach { item ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("${item.region} · Stand ${item.date} · ${item.count} Adressen", Modifier.weight(1f))
                                TextButton({ addresses.remove(item) }) { Text("Entfernen") }
                            }
                        }
                    }
                },
            )
        }
        // The GPX choice dialog does not depend on the dialog key and can appear on top of another
        // dialog.
        if (gpxChoices.isNotEmpty()) AlertDialog(
            onDismissRequest = { gpxChoices = emptyList() },
            confirmButton = { TextButton({ gpxChoices = emptyList() }) { Text("Abbrechen") } },
            title = { Text("Strecke wählen") },
            text = { Column { gpxChoices.forEach { path -> TextButton({ importGpx(path) }) { Text(path.name) } } } },
        )
    }
}
