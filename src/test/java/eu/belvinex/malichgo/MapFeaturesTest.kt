/*
 * Drives MainActivity under Robolectric with Compose UI taps, simulated GPS fixes, picked files
 * and activity results, then checks the German texts shown, the map's markers and polylines, and
 * the preferences and files left behind. Each test first seeds what it needs, such as the route
 * draft, a segment file, disk stats, network capabilities or permissions, and only then calls
 * launch(). launch() turns off the Compose clock's auto advance, so every step is followed by
 * settle(). NavigationState and RecordingState are global objects that outlive the activity, so
 * close() destroys the activity and resets them after each test. calculated() and plannedRoute()
 * build on the smaller helpers to reach a ready route.
 */
package eu.belvinex.malichgo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import eu.belvinex.malichgo.StandIn.context
import eu.belvinex.malichgo.StandIn.settle
import eu.belvinex.malichgo.StandIn.waitForText
import java.io.File
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs M1–M12 of MainActivity, as a user runs them, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MapFeaturesTest {
    /**
     * The empty rule starts no activity itself, so a test can write preferences and files before
     * launch() creates MainActivity through Robolectric.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Null until launch(); close() tears it down, and recreate() on it simulates a configuration
     * change such as turning the phone.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After fun close() {
        // pause and stop are wrapped in runCatching so that a failure in either still lets
        // destroy() run.
        controller?.run { runCatching { pause() }; runCatching { stop() }; destroy() }
        // These objects keep their values across activities and tests, so a route or recording
        // left active here would leak into the next test.
        NavigationState.active = false; NavigationState.route = null; NavigationState.lastPosition = null
        RecordingState.active = false; RecordingState.points = emptyList()
    }

    private fun launch(): MainActivity {
        // With auto advance off, Compose time moves only through settle() or advanceTimeBy, so
        // delayed effects run exactly where a test asks for them, as in the 45 s wait of m10.
        compose.mainClock.autoAdvance = false
        // setup() takes the activity through create, start and resume before the UI is settled.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.settle()
        return controller!!.get()
    }

    /**
     * Settling after every click lets the next lookup find the recomposed UI.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.settle() }

    /**
     * Writes the draft that MainActivity reads at start: the first pair is the start, the last is
     * the goal, and any pairs between become via points. For example, three points (50.5, 7.5),
     * (50.502, 7.5), (50.502, 7.503) store via as "[[50.502,7.5]]".
     */
    private fun draft(vararg points: Pair<Double, Double>) {
        // With only two points nothing is left after dropping both ends, so via is written as
        // "[]".
        val via = points.drop(1).dropLast(1).joinToString(",", "[", "]") { "[${it.first},${it.second}]" }
        // Coordinates are stored as Float, and commit() writes before returning, so the draft is
        // in place when the activity is created.
        context.getSharedPreferences("route_draft", Context.MODE_PRIVATE).edit()
            .putFloat("start_lat", points.first().first.toFloat()).putFloat("start_lng", points.first().second.toFloat())
            .putFloat("goal_lat", points.last().first.toFloat()).putFloat("goal_lng", points.last().second.toFloat())
            .putString("via", via).commit()
    }

    /**
     * Writes E5_N50.rd5 with one area line; m5SteepArea shows that changing its sixth number from
     * 0 to 100 turns the result into a too-steep preview, so this line gives flat routes.
     */
    private fun flatSegments() = segments("area 50 5 55 10 100 0 0")

    /**
     * Answers the activity's most recent launch for a result with a file URI, as a document picker
     * would; it must come right after the click that opened the picker.
     */
    private fun pick(activity: androidx.activity.ComponentActivity, file: File) {
        // Reading nextStartedActivityForResult consumes that record, so each pick needs its own
        // preceding click.
        val request = shadowOf(activity).nextStartedActivityForResult
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.settle()
    }

    /**
     * Delivers one GPS fix at the given point with 5 m accuracy and 5 m/s speed.
     */
    private fun fix(activity: Activity, latitude: Double, longitude: Double) {
        // Moves the main looper 1.1 s ahead before each fix, so back-to-back fixes are spaced in
        // time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 5f; speed = 5f
            // Both timestamps come from the clocks at the moment of the call, so every fix carries
            // the current time.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The GPS provider is enabled before the simulated location is handed to the shadow
        // location manager.
        shadowOf(activity.getSystemService(LocationManager::class.java)).run { setProviderEnabled(LocationManager.GPS_PROVIDER, true); simulateLocation(location) }
        compose.settle()
    }

    /**
     * Only works for points inside the flat area written by flatSegments(); returns once the
     * offline result text appears.
     */
    private fun calculated(vararg points: Pair<Double, Double>): MainActivity {
        flatSegments()
        draft(*points)
        val activity = launch()
        click("Route berechnen")
        compose.waitForText("Offline berechnet")
        return activity
    }

    @Test fun m3OnlineSearchSetsTheStartAndABlankQueryDoesNothing() {
        launch()
        // The first offline search runs with no address package stored.
        compose.onNodeWithText("Adresse").performTextInput("Marktstraße 12 Göttingen"); compose.settle()
        click("Offline suchen")
        compose.onNodeWithText("Adresse").performTextClearance(); compose.settle()
        // A blank query must change nothing, so the message from the offline search above must
        // still be shown afterwards.
        click("Suchen")
        compose.onNodeWithText("Für die Adresssuche fehlt noch ein Adresspaket", substring = true).assertExists()
        compose.onNodeWithText("Adresse").performTextInput("Marktstraße 12 Göttingen"); compose.settle()
        click("Suchen")
        compose.waitForText("1 Treffer · online")
        click("Marktstraße 12, 37073 Göttingen, Niedersachsen, Deutschland")
        // The start is shown with decimal commas and four places, so 51.533 appears as 51,5330.
        compose.onNodeWithText("Start: 51,5330, 9,9350", substring = true).assertExists()
    }

    @Test fun m8AddressPackageIsAddedSearchedOfflineAndRemoved() {
        val activity = launch()
        // Package format: a header line with name and stand separated by a tab, then one line per
        // address with name, latitude and longitude separated by tabs; two lines here give "2
        // Adressen".
        val file = File(context.cacheDir, "goettingen.txt").apply {
            writeText("Göttingen\t2026-11\nMarktstraße 12, Göttingen\t51.5330\t9.9350\nKönigsallee 5, Göttingen\t51.5400\t9.9100\n")
        }
        click("Offline-Karten")
        click("Adresspaket hinzufügen")
        pick(activity, file)
        compose.onNodeWithText("Verfügbar: Göttingen.", substring = true).assertExists()
        click("Schließen")
        compose.onNodeWithText("Adresspaket Göttingen (Stand 2026-11) mit 2 Adressen hinzugefügt.").assertExists()
        // The query "koenigsallee" must find "Königsallee", so offline search matches across the
        // umlaut spelling and letter case.
        compose.onNodeWithText("Adresse").performTextInput("koenigsallee"); compose.settle()
        click("Offline suchen")
        click("Königsallee 5, Göttingen")
        compose.onNodeWithText("Start: 51,5400, 9,9100", substring = true).assertExists()
        click("Offline-Karten")
        click("Adresspakete verwalten")
        compose.onNodeWithText("Göttingen · Stand 2026-11 · 2 Adressen").assertExists()
        // Removing the only package leaves the list empty.
        click("Entfernen")
        compose.onNodeWithText("Kein Adresspaket gespeichert.").assertExists()
    }

    @Test fun m6MissingRoutingDataIsFetchedOverWifiThenCalculatedOffline() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Every network is given Wi-Fi transport with internet and validated capabilities, so the
        // download dialog treats the phone as on Wi-Fi.
        connectivity!!.allNetworks.forEach { shadowOf(connectivity).setNetworkCapabilities(it, capabilities) }
        // Registers 1,000,000 total, free and available blocks for the segment folder, so a
        // free-space check before downloading finds room.
        ShadowStatFs.registerStats(File(context.filesDir, "routing/segments"), 1_000_000, 1_000_000, 1_000_000)
        draft(50.5 to 7.5, 50.51 to 7.5)
        launch()
        click("Route berechnen")
        click("Routingdaten laden")
        // Fetches only the tiles the current start and goal need; the whole country follows in the
        // next step.
        click("Aktuelle Strecke ergänzen")
        compose.waitForText("Routingdaten gespeichert. Tippe jetzt auf Route berechnen")
        click("Deutschland laden / fortsetzen")
        compose.waitForText("Alle Routingdaten für Deutschland gespeichert · offline verfügbar.")
        // Nine packages matches germanyRoutingTiles.size in RouteRulesTest.
        compose.onNodeWithText("Deutschland: 9 von 9 Paketen gespeichert.").assertExists()
        click("Schließen")
        click("Route berechnen")
        // 0.01° of latitude is about 1,112 m, which shows as 1,1 km.
        compose.waitForText("Offline berechnet: 1,1 km")
    }

    @Test fun m7VisibleAreaDownloadsPausesShowsAndIsDeleted() {
        ShadowStatFs.registerStats(context.filesDir, 1_000_000, 1_000_000, 1_000_000)
        val activity = launch()
        // At zoom 7 the visible area is too large to download, which the next check expects.
        activity.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(51.0, 10.0), 7.0))
        click("Offline-Karten")
        compose.onNodeWithText("Zoome hinein", substring = true).assertExists()
        click("Schließen")
        // At zoom 12 over the same region a download is offered.
        activity.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(51.53, 9.93), 12.0))
        click("Offline-Karten")
        compose.onNodeWithText("Name").performTextInput("Göttingen"); compose.settle()
        click("Herunterladen")
        click("Pausieren")
        compose.onNodeWithText("Pausiert").assertExists()
        click("Fortsetzen")
        compose.waitForText("Offline verfügbar")
        click("Anzeigen")
        // "Anzeigen" must move the camera back to the saved region, within 0.01°.
        assertEquals(51.53, activity.map!!.cameraPosition.target.latitude, 0.01)
        click("Offline-Karten")
        click("Löschen")
        // The second "Löschen" node is the confirming button; onLast picks it over the list entry.
        compose.onAllNodesWithText("Löschen").onLast().performClick(); compose.settle()
        compose.waitForText("Noch keine Region gespeichert.")
        // The only toggleable node is expected to be the offline-only switch; after recreate
        // MapLibre must be disconnected and the setting stored.
        compose.onNode(isToggleable()).performClick(); compose.settle()
        controller!!.recreate(); compose.settle()
        assertFalse(MapLibre.connected)
        assertTrue(context.getSharedPreferences("map_settings", 0).getBoolean("offline_only", false))
    }

    @Test fun m9GpxWithTwoTracksOffersBothAndAFileThatIsNotGpxIsTold() {
        val activity = launch()
        val gpx = File(context.cacheDir, "touren.gpx").apply {
            // Two tracks with names, so the app has to ask which one to load.
            writeText("<gpx><trk><name>Hinweg</name><trkseg><trkpt lat=\"50.5\" lon=\"7.5\"/><trkpt lat=\"50.51\" lon=\"7.5\"/></trkseg></trk>" +
                "<trk><name>Rückweg</name><trkseg><trkpt lat=\"50.51\" lon=\"7.5\"/><trkpt lat=\"50.505\" lon=\"7.51\"/><trkpt lat=\"50.5\" lon=\"7.5\"/></trkseg></trk></gpx>")
        }
        click("GPX öffnen")
        pick(activity, gpx)
        click("Rückweg")
        compose.onNodeWithText("GPX-Tour unverändert geladen", substring = true).assertExists()
        // Choosing "Rückweg" keeps all three track points unchanged.
        assertEquals(3, activity.routing.route!!.points.size)
        // The first and last track points become start and goal, so only the middle point is
        // stored as via.
        assertEquals("[[50.505,7.51]]", context.getSharedPreferences("route_draft", 0).getString("via", ""))
        click("Planer anzeigen")
        click("GPX öffnen")
        // A file named .gpx without GPX content and a plain text file give two different messages,
        // which the next checks tell apart.
        pick(activity, File(context.cacheDir, "notiz.gpx").apply { writeText("<html></html>") })
        compose.onNodeWithText("Bitte wähle eine gültige GPX-Datei.").assertExists()
        click("GPX öffnen")
        pick(activity, File(context.cacheDir, "notiz.txt").apply { writeText("Einkaufsliste\nBrot") })
        compose.onNodeWithText("Die GPX-Datei konnte nicht gelesen werden.").assertExists()
    }

    @Test fun m12TourFromTheAccountIsShownOnTheMap() {
        // Saved before launch, so the profile loaded with the account tour must bring this 10 %
        // setting back.
        RoutePreferences(maxDetourPercent = 10).save(context, "Wandern")
        val activity = launch()
        val route = ComputedRoute(listOf(RoutePoint(50.5, 7.5, 100.0), RoutePoint(50.505, 7.502, 102.0), RoutePoint(50.51, 7.5, 104.0)), 1112, 4, 0.4, "Wandern")
        // The tour is written where MainActivity reads it once the account activity returns
        // RESULT_OK.
        File(context.filesDir, "account-import.json").writeText(routeForWebsite(route).toString())
        click("Mein Konto")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AccountActivity::class.java.name, request.intent.component?.className)
        // RESULT_OK with an empty intent is enough; the route comes from the file written above.
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent()); compose.settle()
        compose.onNodeWithText("Gespeicherte Route angezeigt", substring = true).assertExists()
        assertEquals("Wandern", activity.routing.route!!.profile)
        assertEquals(1, activity.map!!.polylines.size)
        // As with GPX, only the middle point of the three is kept as via.
        assertEquals("[[50.505,7.502]]", context.getSharedPreferences("route_draft", 0).getString("via", ""))
        click("Planer anzeigen")
        click("Routenprofil")
        compose.onNodeWithText("✓ 10 %").assertExists()
    }

    @Test fun m12CalculatedRouteGoesToTheAccountAsNewDraft() {
        val activity = calculated(50.5 to 7.5, 50.51 to 7.5)
        click("Route ins Konto")
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        // The account activity is started with new_route set, and the route itself travels in
        // account-incoming.json.
        assertTrue(intent.getBooleanExtra("new_route", false))
        val incoming = JSONObject(File(context.filesDir, "account-incoming.json").readText())
        assertEquals("planned", incoming.getJSONObject("data").getString("source"))
        // Only start and goal were drafted, so more than ten coordinates show that the calculated
        // line is sent, not the draft.
        assertTrue(incoming.getJSONObject("data").getJSONArray("coordinates").length() > 10)
    }

    @Test fun m10NavigationGuidesSpeaksWarnsReroutesAndTakesAPhoto() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Adds a high-quality German voice so the readiness text names an offline German voice.
        ShadowTextToSpeech.addVoice(Voice("de-DE", Locale.GERMANY, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
        // Route: 222 m north to 50.502, then about 212 m east to 7.503, with a right turn at the
        // via point.
        var activity = calculated(50.5 to 7.5, 50.502 to 7.5, 50.502 to 7.503)
        click("Navigation starten")
        // The shadow TextToSpeech never calls its init listener by itself, so the test reports
        // success.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS); compose.settle()
        compose.onNodeWithText("Deutsche Offline-Stimme bereit").assertExists()
        // 50.5015 is about 56 m before the turn, so the arrow points right and 56 + 212 ≈ 268 m
        // remain, below the 300 checked next.
        fix(activity, 50.5015, 7.5)
        assertEquals("→", NavigationState.arrow)
        compose.onNodeWithText("rechts abbiegen", substring = true).assertExists()
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText.endsWith("Metern rechts abbiegen"))
        assertTrue(NavigationState.remaining < 300)
        // The phone is turned: guidance goes on from a fix more than 200 m along the route.
        controller!!.recreate(); compose.settle()
        activity = controller!!.get()
        // The recreated activity makes a new TextToSpeech instance, which must be initialised
        // again.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS); compose.settle()
        // About 106 m into the east leg, so roughly 222 + 106 = 328 m along the route and 106 m
        // left, shown as 0,1 km.
        fix(activity, 50.502, 7.5015)
        compose.onNodeWithText("Dem Weg zum Ziel folgen", substring = true).assertExists()
        compose.onNodeWithText("Noch 0,1 km", substring = true).assertExists()
        // This fix lies exactly on the goal.
        fix(activity, 50.502, 7.503)
        compose.onNodeWithText("⚑  Ziel erreicht").assertExists()
        assertEquals("Ziel erreicht", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // Both the main looper and the Compose clock are moved 45 s with no fix, and the
        // lost-signal text is expected.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(45)); compose.mainClock.advanceTimeBy(45_000); compose.settle()
        compose.onNodeWithText("GPS-Signal fehlt – Abbiegehinweise pausieren").assertExists()
        // 50.5, 7.503 is about 222 m south of the goal, away from the route; two such fixes 6 s
        // apart lead to a new route that starts at the fix.
        fix(activity, 50.5, 7.503)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        fix(activity, 50.5, 7.503)
        compose.waitForText("Neue Route übernommen")
        assertEquals(50.5, NavigationState.route!!.points.first().latitude, 1e-6)
        // Taking a photo pauses navigation and hands the session id to the account activity
        // through account-incoming.json.
        click("Foto")
        assertTrue(NavigationState.paused)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertTrue(request.intent.getBooleanExtra("navigation_photo", false))
        assertEquals(NavigationState.sessionId, JSONObject(File(context.filesDir, "account-incoming.json").readText()).getString("_localId"))
        // Cancelling the photo must resume navigation.
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_CANCELED, null); compose.settle()
        assertFalse(NavigationState.paused)
    }

    @Test fun m11RecordingBecomesTheShownRoute() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launch()
        click("Aufzeichnen")
        // Two fixes while recording.
        fix(activity, 50.5, 7.5); fix(activity, 50.501, 7.5)
        click("Aufzeichnung pausieren")
        // Sent while paused, so it must not be counted.
        fix(activity, 50.6, 7.6)
        click("Aufzeichnung fortsetzen")
        fix(activity, 50.502, 7.501)
        // Two points before the pause and one after make 3.
        compose.onNodeWithText("Aufzeichnung läuft · 3 Punkte").assertExists()
        click("Aufzeichnung beenden")
        compose.onNodeWithText("Aufzeichnung beendet: 3 Punkte als Route übernommen.").assertExists()
        assertEquals(3, activity.routing.route!!.points.size)
        compose.onNodeWithText("Navigation starten").assertExists()
    }

    /** A tap on the map view, dx and dy pixels from its middle. */
    private fun tap(activity: MainActivity, dx: Float, dy: Float) {
        // Offsets are in pixels from the view's centre, so with the camera set the tapped spot is
        // fixed.
        val x = activity.mapView.width / 2f + dx
        val y = activity.mapView.height / 2f + dy
        val time = SystemClock.uptimeMillis()
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        compose.settle()
    }

    /**
     * Writes the header line and one line per area into E5_N50.rd5, the tile that covers the test
     * points near 50.5 N 7.5 E.
     */
    private fun segments(vararg areas: String) {
        val folder = File(context.filesDir, "routing/segments").apply { mkdirs() }
        File(folder, "E5_N50.rd5").writeText("malich-segments 1\n" + areas.joinToString("\n"))
    }

    /** Start and goal tapped about 1.2 km apart, south to north, near 50.5 N 7.5 E. */
    private fun plannedRoute(): MainActivity {
        val activity = launch()
        // Centring on 50.5 N 7.5 E at zoom 13 fixes where each pixel offset of the taps lands.
        activity.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(50.5, 7.5), 13.0))
        // The first tap, below the centre, sets the start.
        tap(activity, 0f, 50f)
        // The second tap, above the centre, sets the goal, so the goal lies north of the start.
        tap(activity, 0f, -50f)
        return activity
    }

    @Test fun m1StartBringsBackTheRouteDraft() {
        context.getSharedPreferences("route_draft", Context.MODE_PRIVATE).edit()
            .putFloat("start_lat", 50.5f).putFloat("start_lng", 7.5f).putFloat("goal_lat", 50.6f).putFloat("goal_lng", 7.6f)
            .putString("via", "[[50.55,7.55]]").putString("profile", "Wandern").commit()
        val activity = launch()
        // The style is checked first because the markers below need a loaded map.
        assertEquals(MAP_STYLE, activity.map!!.styleUri)
        compose.onNodeWithText("Start: 50,5000, 7,5000 · Ziel: 50,6000, 7,6000 · 1 Zwischenziele").assertExists()
        compose.onNodeWithText("✓ Wandern").assertExists()
        // Start, goal and the one via point make three markers.
        assertEquals(3, activity.map!!.markers.size)
    }

    @Test fun m2TapsSetStartGoalAndViaPointsThatAreDrawnAndSaved() {
        val activity = plannedRoute()
        // A third tap, once start and goal exist, adds a via point.
        tap(activity, 40f, 0f)
        assertEquals(listOf("Start", "Ziel", "Zwischenziel 1"), activity.map!!.markers.map { it.title })
        val draft = context.getSharedPreferences("route_draft", Context.MODE_PRIVATE)
        assertTrue(draft.getFloat("goal_lat", 0f) > draft.getFloat("start_lat", 0f))
        assertEquals(1, org.json.JSONArray(draft.getString("via", "[]")).length())
        // After recreate the via count must still be read back from the draft.
        controller!!.recreate()
        compose.settle()
        compose.onNodeWithText("1 Zwischenziele", substring = true).assertExists()
    }

    @Test fun m4ProfileAndRoutePreferencesAreKeptPerProfile() {
        launch()
        click("Wandern")
        click("Routenprofil")
        compose.onNodeWithText("Dein Routenprofil · Wandern").assertExists()
        click("10 %")
        // Sets the only slider with a progress action to 7, which must be stored as the planning
        // speed.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(7f) }
        click("Speichern")
        assertEquals(10, RoutePreferences.load(context, "Wandern").maxDetourPercent)
        assertEquals(7, RoutePreferences.load(context, "Wandern").planningSpeed)
        // Fahrrad was not touched and keeps 25 %, so the settings are kept apart per profile.
        assertEquals(25, RoutePreferences.load(context, "Fahrrad").maxDetourPercent)
        assertEquals("Wandern", context.getSharedPreferences("route_draft", Context.MODE_PRIVATE).getString("profile", ""))
    }

    @Test fun m5CalculatesDrawsAndHidesThePlanner() {
        segments("area 50 5 55 10 100 0 0")
        val activity = plannedRoute()
        click("Route berechnen")
        compose.waitForText("Offline berechnet: 1,")
        // The flat area gives no climb.
        compose.onNodeWithText("0 m bergauf", substring = true).assertExists()
        assertEquals(1, activity.map!!.polylines.size)
        click("Planer anzeigen")
        compose.onNodeWithText("Route berechnen").assertExists()
    }

    @Test fun m5SteepAreaGivesThePreviewWithSteepPartsInRed() {
        // The sixth number set to 100 makes the area too steep for the 7 % limit.
        segments("area 50 5 55 10 100 100 0")
        val activity = plannedRoute()
        click("Route berechnen")
        compose.waitForText("Vorschau: Keine der drei geprüften Varianten hält 7 % ein.")
        assertEquals(false, activity.routing.route!!.meetsBicycleLimit)
        // The steep parts are drawn as the last polyline, in red.
        assertEquals(android.graphics.Color.RED, activity.map!!.polylines.last().color)
    }

    /**
     * No segment file is written, so the tile must be reported as missing.
     */
    @Test fun m5MissingSegmentFileIsTold() {
        val activity = plannedRoute()
        click("Route berechnen")
        compose.waitForText("Für diese Strecke fehlen Routingdaten.")
        assertEquals(listOf("E5_N50.rd5"), activity.routing.missingTiles)
        click("Routingdaten laden")
        compose.onNodeWithText("Offline-Routing Deutschland").assertExists()
    }
}
