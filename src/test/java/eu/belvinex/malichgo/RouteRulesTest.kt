/*
 * Checks the rules behind planning and calculating directly, through the top-level tile, grade and
 * detour functions, RoutePreferences and OfflineRouting, with no UI. OfflineRouting reports
 * through status, missingTiles and busy; the tests poll busy while idling the main looper so that
 * results posted there arrive.
 */
package eu.belvinex.malichgo

import android.os.Looper
import eu.belvinex.malichgo.StandIn.context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that planning and calculating rest on. */
@RunWith(RobolectricTestRunner::class)
class RouteRulesTest {
    private fun point(latitude: Double, longitude: Double, elevation: Double? = null) = RoutePoint(latitude, longitude, elevation)

    @Test fun routingTilesCoverTheBoxWithItsMarginAndRefuseTheDateLine() {
        // Tiles are 5° squares named by their south-west corner, so 50.5–50.6 N and 7.1–8.9 E stay
        // inside E5_N50.
        assertEquals(listOf("E5_N50.rd5"), routingTiles(point(50.5, 7.1), point(50.6, 8.9)))
        // The box is widened by a margin: 49.9–50.1 N crosses 50 N, and 9.95 E plus the margin
        // crosses 10 E, giving four tiles.
        assertEquals(listOf("E5_N45.rd5", "E5_N50.rd5", "E10_N45.rd5", "E10_N50.rd5"), routingTiles(point(49.9, 9.9), point(50.1, 9.95)))
        // Negative coordinates give W and S names.
        assertEquals(listOf("W5_S5.rd5"), routingTiles(point(-1.0, -1.0), point(-2.0, -2.0)))
        assertEquals(9, germanyRoutingTiles.size)
        // A box across the date line and a point at 86 N both throw.
        assertTrue(runCatching { routingTiles(point(0.0, -179.0), point(0.0, 179.0)) }.isFailure)
        assertTrue(runCatching { routingTiles(point(86.0, 0.0), point(0.0, 0.0)) }.isFailure)
    }

    @Test fun maximumUphillGradeCountsClimbsOnly() {
        val flat = point(50.0, 7.0, 100.0)
        // 100 m north, as 1° of latitude is taken as 111,195 m, and 10 m higher: a 10 % grade.
        val north = point(50.0 + 100 / 111_195.0, 7.0, 110.0)
        assertEquals(10.0, maximumUphillGrade(listOf(flat, north))!!, 0.01)
        // The same pair reversed only descends, so the maximum is 0.
        assertEquals(0.0, maximumUphillGrade(listOf(north, flat))!!, 0.0)
        // A point without elevation, a single point, or two points at the same spot give null.
        assertNull(maximumUphillGrade(listOf(flat, point(50.001, 7.0))))
        assertNull(maximumUphillGrade(listOf(flat)))
        assertNull(maximumUphillGrade(listOf(flat, point(50.0, 7.0, 101.0))))
    }

    @Test fun withinDetourAllowsThePercentAndNegativeDisables() {
        // 1,250 m against a 1,000 m direct route is exactly 25 % longer and passes; 1,251 m fails.
        assertTrue(withinDetour(1250, 1000, 25))
        assertFalse(withinDetour(1251, 1000, 25))
        assertTrue(withinDetour(5000, 1000, -1))
        // Equal lengths at the top of the Int range still pass at 0 %.
        assertTrue(withinDetour(Int.MAX_VALUE, Int.MAX_VALUE, 0))
    }

    @Test fun calculateRefusesTooCloseTooFarAndMissingTiles() {
        val routing = OfflineRouting(context)
        // 0.00001° is about 1 m apart.
        routing.calculate(point(50.5, 7.5), point(50.50001, 7.5), "Fahrrad")
        assertEquals("Start und Ziel liegen zu dicht beieinander.", routing.status)
        routing.calculate(point(50.5, 7.5), point(51.5, 9.0), "Fahrrad")
        assertEquals("Bitte plane vorerst Etappen bis 100 km Luftlinie.", routing.status)
        routing.calculate(point(50.5, 7.5), point(50.5, 7.6), "Fahrrad")
        // The missing tile is reported and busy is already false, with no background work started.
        assertEquals(listOf("E5_N50.rd5"), routing.missingTiles)
        assertFalse(routing.busy)
        routing.close()
    }

    @Test fun calculateWithoutElevationCannotCheckTheGradeLimit() {
        // A segment file with only the header line, so the route has no elevation.
        File(context.filesDir, "routing/segments").apply { mkdirs() }.resolve("E5_N50.rd5").writeText("malich-segments 1\n")
        val routing = OfflineRouting(context)
        routing.calculate(point(50.5, 7.5), point(50.51, 7.5), "Fahrrad")
        // Polls up to 200 times, 20 ms apart, idling the main looper so results posted there
        // arrive.
        repeat(200) { if (routing.busy) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals("Höhendaten fehlen. Die 7-%-Grenze lässt sich für diese Strecke nicht prüfen.", routing.status)
        // Wandern accepts the route without elevation, while Fahrrad reports that the 7 % limit
        // cannot be checked.
        routing.calculate(point(50.5, 7.5), point(50.51, 7.5), "Wandern")
        repeat(200) { if (routing.busy) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(routing.status, routing.status.startsWith("Offline berechnet: 1,1 km · 0 m bergauf."))
        routing.close()
    }

    @Test fun preferencesParametersAndLoadClamp() {
        val cycling = RoutePreferences(considerGrade = false).parameters(true, 0.5)
        // With considerGrade false and true as the first argument, elevation is off.
        assertEquals("0", cycling["consider_elevation"])
        assertEquals("15", cycling["maxSpeed"])
        assertEquals("0.5", cycling["malich_weight"])
        assertFalse(cycling.containsKey("prefer_hiking_paths"))
        val walking = RoutePreferences(considerGrade = false, hikingPaths = false).parameters(false)
        // With false as the first argument, elevation stays on even though considerGrade is false.
        assertEquals("1", walking["consider_elevation"])
        assertEquals("0", walking["prefer_hiking_paths"])
        assertEquals("5", walking["maxSpeed"])
        RoutePreferences(maximumGrade = 40, planningSpeed = 22).save(context, "Fahrrad")
        val loaded = RoutePreferences.load(context, "Fahrrad")
        // A saved maximum grade of 40 loads back as 15, while the planning speed of 22 is kept.
        assertEquals(15, loaded.maximumGrade)
        assertEquals(22, loaded.speed(true))
        assertTrue(RoutePreferences.load(context, "Wandern").steps)
        // Without considering grade there is no limit, which is Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, RoutePreferences(considerGrade = false).effectiveGradeLimit)
    }
}
