/*
 * Reads a GPX document from a stream into named point lists, one per track segment or route that
 * has at least two points. The whole input is buffered first under a size cap, then walked token
 * by token with a namespace-aware pull parser. Local variables follow the current track, segment
 * or route and point by their element depths. A malformed coordinate, a document type declaration
 * or an exceeded limit aborts the import with an IllegalArgumentException carrying a German
 * message.
 */
package eu.belvinex.malichgo

import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

object GpxImport {
    fun read(input: InputStream): List<GpxPath> {
        val data = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // The check runs before writing, so the buffer never exceeds 8 MiB; e.g. with 8 MiB
            // minus 100 bytes stored, a further 8192-byte read fails.
            if (data.size() + count > 8 * 1024 * 1024)
                throw IllegalArgumentException("Die GPX-Datei ist größer als 8 MB.")
            data.write(buffer, 0, count)
        }
        val parser = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            setInput(ByteArrayInputStream(data.toByteArray()), null)
        }
        val paths = mutableListOf<GpxPath>()
        var pending = mutableListOf<RoutePoint>()
        var pathName = ""; var trackName = ""
        // A depth of zero means the parser is not inside that element. A trk is always recorded at
        // depth 2, and activeDepth is the depth of the open trkseg (3) or rte (2), whose points
        // must be its direct children.
        var activeDepth = 0; var trackDepth = 0
        // Holds the point tag expected inside the open segment or route, "trkpt" or "rtept", and
        // is empty otherwise, so no point tag matches outside one.
        var sourceType = ""
        var pointDepth = 0; var lat = 0.0; var lon = 0.0; var ele: Double? = null
        var hasRoot = false
        var pointCount = 0
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // nextToken is used below instead of next so that DOCDECL events are reported at all;
            // the depth limit is checked on every token, including text and comments.
            if (parser.depth > 32) throw IllegalArgumentException("Die GPX-Datei ist zu stark verschachtelt.")
            if (event == XmlPullParser.DOCDECL)
                throw IllegalArgumentException("GPX-Dateien mit externen Dokumentdefinitionen werden nicht unterstützt.")
            when (event) {
                XmlPullParser.START_TAG -> {
                    val tag = parser.name
                    if (parser.depth == 1) {
                        if (tag != "gpx") throw IllegalArgumentException("Bitte wähle eine gültige GPX-Datei.")
                        hasRoot = true
                    }
                    when {
                        tag == "trk" && parser.depth == 2 -> { trackDepth = parser.depth; trackName = "" }
                        ((tag == "trkseg" && parser.depth == trackDepth + 1 && trackDepth > 0) ||
                                (tag == "rte" && parser.depth == 2)) -> {
                            // Each trkseg starts with the enclosing track's name, so all segments
                            // of one track share it; a route starts unnamed and takes only its own
                            // name child.
                            activeDepth = parser.depth
                            sourceType = if (tag == "rte") "rtept" else "trkpt"
                            pending = mutableListOf(); pathName = if (tag == "rte") "" else trackName
                        }
                        tag == "name" && pointDepth == 0 && ((parser.depth == trackDepth + 1 && trackDepth > 0) ||
                                (sourceType == "rtept" && parser.depth == activeDepth + 1)) -> {
                            // nextText moves the parser onto this element's end tag, so the
                            // END_TAG branch never sees name or ele elements. Names are trimmed
                            // and cut to 160 characters.
                            val name = parser.nextText().trim().take(160)
                            if (sourceType == "rtept") pathName = name else trackName = name
                        }
                        tag == sourceType && activeDepth > 0 && parser.depth == activeDepth + 1 -> {
                            lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                                ?: throw IllegalArgumentException("Ein GPX-Punkt hat keinen gültigen Breitengrad.")
                            lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                                ?: throw IllegalArgumentException("Ein GPX-Punkt hat keinen gültigen Längengrad.")
                            if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0)
                                throw IllegalArgumentException("Ungültige Koordinaten in der GPX-Datei.")
                            // Coordinates are held until the matching end tag; a missing,
                            // unparsable or infinite ele leaves the elevation null.
                            pointDepth = parser.depth; ele = null
                        }
                        tag == "ele" && pointDepth > 0 && parser.depth == pointDepth + 1 ->
                            ele = parser.nextText().trim().toDoubleOrNull()?.takeIf { it.isFinite() }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (pointDepth > 0 && parser.depth == pointDepth && parser.name == sourceType) {
                        // The limit counts points across all segments and routes of the file,
                        // including those later dropped for being too short.
                        if (++pointCount > 100_000)
                            throw IllegalArgumentException("Die GPX-Datei enthält mehr als 100.000 Streckenpunkte.")
                        pending += RoutePoint(lat, lon, ele); pointDepth = 0
                    }
                    if (activeDepth > 0 && parser.depth == activeDepth) {
                        // Segments or routes with fewer than two points are dropped without error.
                        // Unnamed ones get a numbered name, e.g. the third accepted path becomes
                        // "GPX-Strecke 3".
                        if (pending.size >= 2) {
                            if (paths.size >= 100)
                                throw IllegalArgumentException("Die GPX-Datei enthält mehr als 100 Streckenabschnitte.")
                            paths += GpxPath(pathName.ifBlank { "GPX-Strecke ${paths.size + 1}" }, pending.toList())
                        }
                        activeDepth = 0; sourceType = ""
                    }
                    if (parser.name == "trk" && parser.depth == trackDepth) trackDepth = 0
                }
            }
            event = parser.nextToken()
        }
        // Also fails when every segment was dropped or no gpx root element was seen.
        if (!hasRoot || paths.isEmpty())
            throw IllegalArgumentException("Keine Strecke gefunden. Die Datei muss einen Track oder eine Route mit mindestens zwei Punkten enthalten.")
        return paths
    }
}
