package eu.belvinex.malichgo

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import eu.belvinex.malichgo.StandIn.context
import eu.belvinex.malichgo.StandIn.settle
import eu.belvinex.malichgo.StandIn.waitForText
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

/** Jobs M1, M2, M4 and M5 of MainActivity: planning and calculating a route offline. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MapScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var controller: ActivityController<MainActivity>? = null

    @After fun close() { controller?.run { runCatching { pause() }; runCatching { stop() }; destroy() } }

    private fun launch(): MainActivity {
        compose.mainClock.autoAdvance = false
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.settle()
        return controller!!.get()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.settle() }

    /** A tap on the map view, dx and dy pixels from its middle. */
    private fun tap(activity: MainActivity, dx: Float, dy: Float) {
        val x = activity.mapView.width / 2f + dx
        val y = activity.mapView.height / 2f + dy
        val time = SystemClock.uptimeMillis()
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        compose.settle()
    }

    private fun segments(vararg areas: String) {
        val folder = File(context.filesDir, "routing/segments").apply { mkdirs() }
        File(folder, "E5_N50.rd5").writeText("malich-segments 1\n" + areas.joinToString("\n"))
    }

    /** Start and goal tapped about 1.2 km apart, south to north, near 50.5 N 7.5 E. */
    private fun plannedRoute(): MainActivity {
        val activity = launch()
        activity.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(50.5, 7.5), 13.0))
        tap(activity, 0f, 50f)
        tap(activity, 0f, -50f)
        return activity
    }

    @Test fun m1StartBringsBackTheRouteDraft() {
        context.getSharedPreferences("route_draft", Context.MODE_PRIVATE).edit()
            .putFloat("start_lat", 50.5f).putFloat("start_lng", 7.5f).putFloat("goal_lat", 50.6f).putFloat("goal_lng", 7.6f)
            .putString("via", "[[50.55,7.55]]").putString("profile", "Wandern").commit()
        val activity = launch()
        assertEquals(MAP_STYLE, activity.map!!.styleUri)
        compose.onNodeWithText("Start: 50,5000, 7,5000 · Ziel: 50,6000, 7,6000 · 1 Zwischenziele").assertExists()
        compose.onNodeWithText("✓ Wandern").assertExists()
        assertEquals(3, activity.map!!.markers.size)
    }

    @Test fun m2TapsSetStartGoalAndViaPointsThatAreDrawnAndSaved() {
        val activity = plannedRoute()
        tap(activity, 40f, 0f)
        assertEquals(listOf("Start", "Ziel", "Zwischenziel 1"), activity.map!!.markers.map { it.title })
        val draft = context.getSharedPreferences("route_draft", Context.MODE_PRIVATE)
        assertTrue(draft.getFloat("goal_lat", 0f) > draft.getFloat("start_lat", 0f))
        assertEquals(1, org.json.JSONArray(draft.getString("via", "[]")).length())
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
        click("Speichern")
        assertEquals(10, RoutePreferences.load(context, "Wandern").maxDetourPercent)
        assertEquals(25, RoutePreferences.load(context, "Fahrrad").maxDetourPercent)
        assertEquals("Wandern", context.getSharedPreferences("route_draft", Context.MODE_PRIVATE).getString("profile", ""))
    }

    @Test fun m5CalculatesDrawsAndHidesThePlanner() {
        segments("area 50 5 55 10 100 0 0")
        val activity = plannedRoute()
        click("Route berechnen")
        compose.waitForText("Offline berechnet: 1,")
        compose.onNodeWithText("0 m bergauf", substring = true).assertExists()
        assertEquals(1, activity.map!!.polylines.size)
        click("Planer anzeigen")
        compose.onNodeWithText("Route berechnen").assertExists()
    }

    @Test fun m5SteepAreaGivesThePreviewWithSteepPartsInRed() {
        segments("area 50 5 55 10 100 100 0")
        val activity = plannedRoute()
        click("Route berechnen")
        compose.waitForText("Vorschau: Keine der drei geprüften Varianten hält 7 % ein.")
        assertEquals(false, activity.routing.route!!.meetsBicycleLimit)
        assertEquals(android.graphics.Color.RED, activity.map!!.polylines.last().color)
    }

    @Test fun m5MissingSegmentFileIsTold() {
        val activity = plannedRoute()
        click("Route berechnen")
        compose.waitForText("Für diese Strecke fehlen Routingdaten.")
        assertEquals(listOf("E5_N50.rd5"), activity.routing.missingTiles)
        click("Routingdaten laden")
        compose.onNodeWithText("Offline-Routing Deutschland").assertExists()
    }
}
