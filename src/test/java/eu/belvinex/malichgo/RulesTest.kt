/*
 * Robolectric tests that pin down the download, address, GPX, navigation, speech and tour-site
 * account code, each one driving a component through its edge cases and checking its exact German
 * messages. Most tests build the object, feed it crafted input or a lambda that takes the place of
 * the network, and then poll while draining the main looper until the background work ends. The
 * two tile-transfer tests read reference tiles from a shared segment folder and write the
 * destination, .part and .version files into the app's files directory.
 */
package eu.belvinex.malichgo

import eu.belvinex.malichgo.StandIn.context
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that downloads, addresses, GPX, navigation and the account rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Reference tiles whose bytes the resume test compares against; the malichgo.segments system
     * property overrides the folder, otherwise a path relative to the working directory is used.
     */
    private val segments = File(System.getProperty("malichgo.segments") ?: "target/standin/segments")

    /**
     * Runs transferRoutingTile for the tile named by the destination file against the brouter
     * segments4 URL. It passes a no-op lambda, a lambda returning Long.MAX_VALUE and a no-op
     * two-argument lambda, so only the HTTP and file handling are exercised. The default validator
     * fails with the message the integrity test expects whenever PhysicalFile.checkFileIntegrity
     * reports a problem.
     */
    private fun transfer(destination: File, validate: (File) -> Unit = { require(btools.mapaccess.PhysicalFile.checkFileIntegrity(it) == null) { "Routingdatei beschädigt" } }) =
        transferRoutingTile(destination, { URL("https://brouter.de/brouter/segments4/${destination.name}").openConnection() as HttpURLConnection },
            {}, { Long.MAX_VALUE }, { _, _ -> }, validate)

    /**
     * Three cases on the .part and .version side files. A 100-byte prefix with the server's
     * current ETag must be completed. A part twice the file's length makes the range
     * unsatisfiable, so the transfer must start over. A zero-filled part with another version
     * string must be replaced by the full body.
     */
    @Test fun transferResumesWithIfRangeAndRestartsWhenThePartIsWrong() {
        val original = File(segments, "E10_N50.rd5").readBytes()
        val destination = File(context.filesDir, "E10_N50.rd5")
        // The server's ETag is fetched first so that the first two parts look like the same file
        // version as the one on the server.
        val etag = (URL("https://brouter.de/brouter/segments4/E10_N50.rd5").openConnection() as HttpURLConnection).getHeaderField("ETag")
        File("${destination.path}.part").writeBytes(original.copyOf(100))
        File("${destination.path}.version").writeText(etag)
        transfer(destination)
        assertTrue(original.contentEquals(destination.readBytes()))
        // The finished file is removed so that each case begins with only the side files present.
        destination.delete()
        File("${destination.path}.part").writeBytes(original + original)
        File("${destination.path}.version").writeText(etag)
        transfer(destination)
        assertTrue("416 starts over", original.contentEquals(destination.readBytes()))
        destination.delete()
        File("${destination.path}.part").writeBytes(ByteArray(100))
        File("${destination.path}.version").writeText("\"anders\"")
        transfer(destination)
        assertTrue("a 200 to a range request rewrites the part", original.contentEquals(destination.readBytes()))
        // After a completed transfer the .version side file is expected to be gone as well.
        assertFalse(File("${destination.path}.version").exists())
    }

    /**
     * A validator that always throws must surface its message unchanged and leave neither the
     * destination nor its .part file behind. A tile the server does not have (E0_N0) must fail
     * with a message containing HTTP 404.
     */
    @Test fun transferDropsAFileThatFailsTheIntegrityCheck() {
        val destination = File(context.filesDir, "E5_N45.rd5")
        val error = runCatching { transfer(destination) { error("Routingdatei beschädigt") } }.exceptionOrNull()
        assertEquals("Routingdatei beschädigt", error?.message)
        assertFalse(destination.exists() || File("${destination.path}.part").exists())
        assertTrue(runCatching { transfer(File(context.filesDir, "E0_N0.rd5")) }.exceptionOrNull()!!.message!!.contains("HTTP 404"))
    }

    /**
     * In this environment, a download started after a route request must not fail; it must stay
     * busy with the paused, waiting-for-WLAN status.
     */
    @Test fun downloadWithoutWifiWaitsWithItsPausedStatus() {
        val routing = OfflineRouting(context)
        routing.calculate(RoutePoint(50.5, 7.5, null), RoutePoint(50.51, 7.5, null), "Fahrrad")
        routing.download()
        // Polls up to 100 times, 20 ms apart (about 2 s), draining the main looper each time so
        // that status changes posted there take effect. Once the prefix appears, the remaining
        // iterations do nothing.
        repeat(100) { if (!routing.status.startsWith("Download pausiert")) { Thread.sleep(20); org.robolectric.shadows.ShadowLooper.idleMainLooper() } }
        assertEquals("Download pausiert · wartet auf WLAN. Lass Malichgo geöffnet oder setze später fort.", routing.status)
        assertTrue(routing.busy)
        routing.close()
    }

    /**
     * Only the pattern (true, false, true, true) is allowed: setting the second argument to true
     * or the fourth to false refuses, and isRoutingWifi(null) is false.
     */
    @Test fun routingNetworkNeedsValidatedWifiWithoutCellular() {
        assertTrue(routingNetworkAllowed(true, false, true, true))
        assertFalse(routingNetworkAllowed(true, true, true, true))
        assertFalse(routingNetworkAllowed(true, false, true, false))
        assertFalse(isRoutingWifi(null))
    }

    /**
     * Of the four features, the one with longitude 200 and the LineString are dropped. The
     * street-type feature gets postcode, city and the no-house-number suffix, and the named point
     * joins name and city. Coordinates are in GeoJSON order [lon, lat], so latitude 51.53 comes
     * from the second element.
     */
    @Test fun onlineAddressesAreParsedSkippingBadFeatures() {
        val json = """{"features":[
            {"geometry":{"type":"Point","coordinates":[9.93,51.53]},"properties":{"street":"Marktstraße","type":"street","postcode":"37073","city":"Göttingen"}},
            {"geometry":{"type":"Point","coordinates":[200,51.53]},"properties":{"name":"Falsch"}},
            {"geometry":{"type":"LineString","coordinates":[]},"properties":{"name":"Linie"}},
            {"geometry":{"type":"Point","coordinates":[9.9,51.5]},"properties":{"name":"Gänseliesel","city":"Göttingen"}}]}"""
        val hits = parseOnlineAddresses(json)
        assertEquals(listOf("Marktstraße, 37073 Göttingen · Straße ohne Hausnummer", "Gänseliesel, Göttingen"), hits.map { it.label })
        assertEquals(51.53, hits[0].latitude, 0.0)
    }

    /**
     * Two searches for the same text must call the fetch lambda once, because the repeat is
     * answered from the cache, and a new text fetches again. The check for at least 1 s elapsed
     * covers the spacing between online requests. An empty feature list yields the no-hit status.
     */
    @Test fun onlineSearchKeepsItsSpacingAndCache() {
        var calls = 0
        val online = OnlineAddresses { calls++; """{"features":[]}""" }
        val started = System.currentTimeMillis()
        repeat(2) {
            online.search("Göttingen")
            // Waits until the background search ends, draining the main looper so its result can
            // be delivered.
            while (online.searching) { Thread.sleep(20); org.robolectric.shadows.ShadowLooper.idleMainLooper() }
        }
        assertEquals(1, calls)
        online.search("Kassel")
        while (online.searching) { Thread.sleep(20); org.robolectric.shadows.ShadowLooper.idleMainLooper() }
        assertEquals(2, calls)
        assertTrue(System.currentTimeMillis() - started >= 1_000)
        assertEquals("Kein Online-Treffer. Ergänze Ort oder Postleitzahl oder suche offline.", online.status)
        online.close()
    }

    /**
     * Folding lowercases, writes ö as oe and ß as ss, drops accents and turns hyphens into spaces.
     * A package is a tab-separated header line followed by label, latitude and longitude lines;
     * anything else, such as HTML, is refused.
     */
    @Test fun addressPackagesAreFoldedAndStrangeFilesRefused() {
        assertEquals("koeln strasse 1", normalizeAddress("Köln-Straße 1"))
        assertEquals("cafe", normalizeAddress("Café"))
        val addresses = OfflineAddresses(context)
        assertEquals("Das ist kein Adresspaket.", runCatching { addresses.add(ByteArrayInputStream("<html>".toByteArray())) }.exceptionOrNull()?.message)
        addresses.add(ByteArrayInputStream("Köln\t2026-10\nDomkloster 4, Köln\t50.94\t6.96\nHohe Straße 1, Köln\t50.93\t6.95\n".toByteArray()))
        // Queries are folded the same way, so "hohe strasse koeln" finds only the Hohe Straße
        // entry, and a blank query finds nothing.
        assertEquals(listOf("Hohe Straße 1, Köln"), addresses.search("hohe strasse koeln").map { it.label })
        assertTrue(addresses.search("   ").isEmpty())
        // A fresh OfflineAddresses on the same context still lists the package with its 2 entries,
        // so the import outlives the instance.
        assertEquals(2L, OfflineAddresses(context).packages.single().count)
    }

    /**
     * Each track and each route becomes one path. The unnamed track is called "GPX-Strecke 1" and
     * the named route keeps "Runde". A trkpt inside rte is not counted, so the route has 2 points,
     * and the trailing one-point track yields no path.
     */
    @Test fun gpxImportReadsTracksAndRoutesAndRefusesWhatItMustNot() {
        val paths = GpxImport.read(ByteArrayInputStream(("<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"2\"><ele>5</ele></trkpt><trkpt lat=\"1.1\" lon=\"2\"/></trkseg></trk>" +
            "<rte><name>Runde</name><rtept lat=\"3\" lon=\"4\"/><rtept lat=\"3.1\" lon=\"4\"/><trkpt lat=\"9\" lon=\"9\"/></rte><trk><trkseg><trkpt lat=\"1\" lon=\"1\"/></trkseg></trk></gpx>").toByteArray()))
        assertEquals(listOf("GPX-Strecke 1", "Runde"), paths.map { it.name })
        assertEquals(5.0, paths[0].points[0].elevation!!, 0.0)
        assertEquals(2, paths[1].points.size)
        // The number in a default name follows the path's position: here the unnamed route comes
        // second and becomes "GPX-Strecke 2".
        val named = GpxImport.read(ByteArrayInputStream(("<gpx><trk><name>Tal</name><trkseg><trkpt lat=\"1\" lon=\"2\"/><trkpt lat=\"1.1\" lon=\"2\"/></trkseg></trk>" +
            "<rte><rtept lat=\"3\" lon=\"4\"/><rtept lat=\"3.1\" lon=\"4\"/></rte></gpx>").toByteArray()))
        assertEquals(listOf("Tal", "GPX-Strecke 2"), named.map { it.name })
        // Returns the message of the exception thrown while reading the text, or null when it
        // parses.
        fun message(text: String) = runCatching { GpxImport.read(ByteArrayInputStream(text.toByteArray())) }.exceptionOrNull()?.message
        // A DOCTYPE is refused, 40 nested elements inside gpx are too deep, a point without lat is
        // refused, and a file with no path gets the not-found message.
        assertEquals("GPX-Dateien mit externen Dokumentdefinitionen werden nicht unterstützt.", message("<!DOCTYPE gpx [<!ENTITY x \"y\">]><gpx/>"))
        assertEquals("Die GPX-Datei ist zu stark verschachtelt.", message("<gpx>" + "<a>".repeat(40) + "</a>".repeat(40) + "</gpx>"))
        assertEquals("Ein GPX-Punkt hat keinen gültigen Breitengrad.", message("<gpx><rte><rtept lon=\"1\"/></rte></gpx>"))
        assertTrue(message("<gpx></gpx>")!!.startsWith("Keine Strecke gefunden."))
    }

    @Test fun gpxPathPreviewAndViaPoints() {
        // The path has 1000 points running north 0.0001° apart, with elevation alternating between
        // 100 and 101.
        val points = (0 until 1000).map { RoutePoint(50.0 + it / 10_000.0, 7.0, 100.0 + it % 2) }
        val via = GpxPath("Lang", points).viaPoints()
        // The long path yields 198 via points, from index 5 to index 993, and a 3-point path
        // yields only its middle point.
        assertEquals(198, via.size)
        assertEquals(points[5], via.first())
        assertEquals(points[993], via.last())
        assertEquals(listOf(points[1]), GpxPath("Kurz", points.take(3)).viaPoints())
        val preview = GpxPath("Lang", points).preview("Wandern", RoutePreferences(maximumGrade = 9))
        // Only rises count: each step from an even to an odd index climbs 1 m, and 0→1 … 998→999
        // are 500 steps.
        assertEquals(500, preview.ascent)
        assertTrue(preview.originalGpx && preview.requiresRecalculation && !preview.meetsBicycleLimit)
        assertEquals(9, preview.gradeLimit)
    }

    /**
     * The three points lie 0.001° apart northward, giving 2 × 111.2 m ≈ 222.4 m in total. A fix
     * 0.0005° north projects to 55.6 m along the route. A later fix further back leaves progress
     * unchanged, and one about 700 m east reports a distance over 40 m without moving progress.
     */
    @Test fun routeProgressProjectsAndNeverGoesBack() {
        val progress = RouteProgress(listOf(RoutePoint(50.0, 7.0, null), RoutePoint(50.001, 7.0, null), RoutePoint(50.002, 7.0, null)))
        assertEquals(222.4, progress.total, 0.5)
        assertEquals(55.6, progress.update(RoutePoint(50.0005, 7.0001, null)).progress, 0.5)
        progress.update(RoutePoint(50.0001, 7.0, null))
        assertEquals(55.6, progress.progress, 0.5)
        val far = progress.update(RoutePoint(50.001, 7.01, null))
        assertTrue(far.distance > 40)
        assertEquals(55.6, progress.progress, 0.5)
    }

    /**
     * After a restart at 0 ms the missing-signal warning appears at exactly 30 000 ms. A fix
     * received with false gives the inaccuracy warning, and one received with true clears it.
     */
    @Test fun gpsWatchAndRerouteGateKeepTheirWindows() {
        val watch = GpsSignalWatch()
        watch.restart(0)
        assertNull(watch.warning(29_999, false))
        assertEquals("GPS-Signal fehlt – Abbiegehinweise pausieren", watch.warning(30_000, false))
        watch.received(30_000, false)
        assertEquals("GPS noch ungenau – warte auf ein besseres Signal", watch.warning(31_000, false))
        watch.received(32_000, true)
        assertNull(watch.warning(40_000, false))
        assertNull(watch.warning(60_000, true))
        // check first returns true 5 000 ms after the first call, then stays false until 30 000 ms
        // after that true, at 35 000. A true fourth argument or 10.0 instead of 50.0 keeps it
        // false.
        val gate = RerouteGate()
        assertFalse(gate.check(0, 50.0, false, false))
        assertFalse(gate.check(4_999, 50.0, false, false))
        assertTrue(gate.check(5_000, 50.0, false, false))
        assertFalse(gate.check(20_000, 50.0, false, false))
        assertFalse(gate.check(34_999, 50.0, false, false))
        assertTrue(gate.check(35_000, 50.0, false, false))
        assertFalse(gate.check(70_000, 50.0, false, true))
        assertFalse(gate.check(80_000, 10.0, false, false))
    }

    /**
     * Two texts queued before the engine reports successful initialisation must leave only the
     * later one spoken. The report callback gets the ready message once.
     */
    @Test fun offlineSpeechSpeaksOnlyTheLastWaitingText() {
        val reports = mutableListOf<String>()
        org.robolectric.shadows.ShadowTextToSpeech.addVoice(android.speech.tts.Voice("de", java.util.Locale.GERMAN, 400, 200, false, emptySet()))
        val speech = OfflineSpeech(context) { reports += it }
        speech.say("erster"); speech.say("zweiter")
        val tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()
        org.robolectric.Shadows.shadowOf(tts).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        assertEquals(listOf("zweiter"), org.robolectric.Shadows.shadowOf(tts).spokenTextList)
        assertEquals(listOf("Deutsche Offline-Stimme bereit"), reports)
    }

    /**
     * The lambda's fourth argument is the nonce. The first request goes without one, and the
     * page's MalichTours nonce "n" must be sent with the next one. An HTML page lacking it means
     * not signed in, an empty cookie asks to sign in first, a 500 surfaces its JSON message, and
     * list() after a failed connect asks for sign-in.
     */
    @Test fun malichApiErrorPathsAndTheRouteRoundTrip() {
        val refused = MalichApi { _, _, _, _, _, _ -> ApiReply(200, "<html></html>".toByteArray()) }
        assertTrue(runCatching { refused.connect("a=b") }.exceptionOrNull()!!.message!!.startsWith("Bitte melde dich an."))
        assertEquals("Bitte melde dich zuerst auf touren.example an.", runCatching { refused.connect("") }.exceptionOrNull()?.message)
        val replies = ArrayDeque(listOf(ApiReply(200, "var MalichTours = {\"nonce\":\"n\"};".toByteArray()), ApiReply(500, "{\"message\":\"kaputt\"}".toByteArray())))
        val broken = MalichApi { _, _, _, nonce, _, _ -> assertEquals(if (replies.size == 1) "n" else null, nonce); replies.removeFirst() }
        assertEquals("kaputt", runCatching { broken.connect("a=b") }.exceptionOrNull()?.message)
        assertEquals("Bitte melde dich an.", runCatching { broken.list() }.exceptionOrNull()?.message)
        // A photo one byte over MAX_PHOTO_BYTES and account deletion with an empty password are
        // both refused.
        assertTrue(runCatching { MalichApi().upload(1, "p", "", ByteArray(MalichApi.MAX_PHOTO_BYTES + 1)) }.exceptionOrNull() is IllegalArgumentException)
        assertEquals("Bitte gib dein aktuelles Passwort ein.", runCatching { MalichApi().deleteAccount("") }.exceptionOrNull()?.message)
        // In the round trip, the via point becomes the second waypoint, named "Zwischenziel 1".
        // Reading it back keeps the profile, the ascent of 300 and the original-GPX flag, while a
        // single coordinate is refused.
        val route = ComputedRoute(listOf(RoutePoint(50.0, 7.0, null), RoutePoint(50.01, 7.0, 300.0)), 1112, 300, null, "Wandern", originalGpx = true)
        val tour = routeForWebsite(route, listOf(RoutePoint(50.005, 7.0, null)))
        assertEquals("Zwischenziel 1", tour.getJSONObject("data").getJSONArray("waypoints").getJSONObject(1).getString("name"))
        val back = routeFromWebsite(JSONObject(tour.toString()), 7)
        assertEquals("Wandern", back.profile)
        assertEquals(300, back.ascent)
        assertTrue(back.originalGpx)
        assertTrue(runCatching { routeFromWebsite(JSONObject("{\"data\":{\"coordinates\":[[7,50]]}}"), 7) }.isFailure)
    }

    /**
     * Each draft references one photo, and draft.json also carries localId eins. Deleting
     * draft-eins.json removes it, draft.json and the photo only it used. A name containing .. is
     * refused, and delete() without a name empties the folder.
     */
    @Test fun localDraftStoreDeletesDraftsAndTheirUnreferencedPhotos() {
        val folder = File(context.filesDir, "account-9").apply { mkdirs() }
        val kept = "a".repeat(32) + ".jpg"
        val dropped = "b".repeat(32) + ".jpg"
        File(folder, "draft-eins.json").writeText("""{"_localId":"eins","_pending":[{"file":"$dropped"}]}""")
        File(folder, "draft-zwei.json").writeText("""{"_localId":"zwei","_pending":[{"file":"$kept"}]}""")
        File(folder, "draft.json").writeText("""{"_localId":"eins"}""")
        listOf(kept, dropped).forEach { File(folder, it).writeText("jpeg") }
        LocalDraftStore(folder).delete("draft-eins.json")
        assertEquals(setOf("draft-zwei.json", kept), folder.list()!!.toSet())
        assertTrue(runCatching { LocalDraftStore(folder).delete("../x.json") }.isFailure)
        LocalDraftStore(folder).delete()
        assertTrue(folder.list()!!.isEmpty())
    }

    @Test fun offlineMapsNeedSpaceStopAt250MbRunOneAtATimeAndPauseOnStop() {
        // Advances the main looper's clock 30 × 100 ms = 3 s so that delayed posted work runs.
        fun idle() = repeat(30) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        val maps = OfflineMaps(context)
        // MapLibre's order is north, east, south, west, so this is a 0.05° square; the second area
        // spans 3° by 4°.
        val small = org.maplibre.android.geometry.LatLngBounds(51.55, 9.95, 51.5, 9.9)
        maps.download("Klein", small, 1f)
        assertEquals("Zum Herunterladen werden mindestens 500 MB freier Speicher benötigt.", maps.message)
        // Registers 1 000 000 available blocks, about 4 GB with Robolectric's 4096-byte blocks, so
        // the 500 MB check passes.
        org.robolectric.shadows.ShadowStatFs.registerStats(context.filesDir, 1_000_000, 1_000_000, 1_000_000)
        maps.download("Groß", org.maplibre.android.geometry.LatLngBounds(53.0, 12.0, 50.0, 8.0), 1f)
        idle()
        assertEquals("Download bei 250 MB angehalten. Bitte verwende einen kleineren Ausschnitt.", maps.message)
        assertFalse(maps.maps.single().active)
        maps.download("Klein", small, 1f)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // While the small map waits, resuming the first listed map leaves exactly one map active,
        // since downloads run one at a time; onStop then deactivates all of them.
        maps.resume(maps.maps[0].region)
        assertEquals(listOf(true, false), maps.maps.map { it.active })
        maps.onStop()
        assertTrue(maps.maps.none { it.active })
        maps.close()
    }
}
