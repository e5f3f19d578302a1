/*
 * Downloads one routing tile over HTTP into a ".part" file next to the destination, resuming from
 * a partial file when one exists, then validates it and renames it into place. A ".version" file
 * stores the server's ETag or Last-Modified value for that partial file so a later call can send
 * Range and If-Range. checkAllowed is called before connecting, before reading the status and
 * around every buffer read, and it stops the transfer by throwing. connectionChanged receives the
 * open connection and then null once it is closed.
 */
package eu.belvinex.malichgo

import android.net.NetworkCapabilities
import btools.mapaccess.PhysicalFile
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection

/**
 * Evaluated once, when this file's top-level members are first used.
 */
internal val germanyRoutingTiles = routingTiles(RoutePoint(47.27, 5.86, null), RoutePoint(55.06, 15.04, null))

/**
 * Null capabilities give false through the "== true" comparison.
 */
internal fun isRoutingWifi(capabilities: NetworkCapabilities?) = capabilities?.let { routingNetworkAllowed(it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR), it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) } == true

/**
 * A network that reports both Wi-Fi and cellular transport is rejected, as is one without
 * validated internet.
 */
internal fun routingNetworkAllowed(wifiTransport: Boolean, cellularTransport: Boolean, internet: Boolean, validated: Boolean) =
    wifiTransport && !cellularTransport && internet && validated

internal fun transferRoutingTile(
    destination: File, open: () -> HttpURLConnection, checkAllowed: () -> Unit, availableBytes: () -> Long,
    progress: (Long, Long) -> Unit,
    validate: (File) -> Unit = {
        require(PhysicalFile.checkFileIntegrity(it) == null) { "Routingdatei beschädigt" }
    },
    connectionChanged: (HttpURLConnection?) -> Unit = {}
) {
    val temp = File("${destination.path}.part")
    // Holds the ETag or Last-Modified value of the partial download, used for If-Range on resume
    val etagFile = File("${destination.path}.version")
    // A resume needs both the partial file and its version file; otherwise the download starts at
    // byte 0.
    val resume = if (temp.isFile && etagFile.isFile) temp.length() else 0L
    val previousEtag = if (resume > 0) etagFile.readText() else ""
    checkAllowed()
    val connection = open()
    connectionChanged(connection)
    connection.connectTimeout = 15_000
    connection.readTimeout = 15_000
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("User-Agent", "MapGo/1.4.2 (+https://mapgo.example)")
    // Without a stored version, no Range header is sent and the server returns the whole file.
    if (resume > 0 && previousEtag.isNotBlank()) {
        connection.setRequestProperty("Range", "bytes=$resume-")
        connection.setRequestProperty("If-Range", previousEtag)
    }
    try {
    checkAllowed()
    val code = connection.responseCode
    // Range not satisfiable: drop the partial file and start over
    if (code == 416 && resume > 0) {
        temp.delete(); etagFile.delete(); connection.disconnect()
        transferRoutingTile(destination, open, checkAllowed, availableBytes, progress, validate, connectionChanged)
        return
    }
    require(code == 200 || code == 206) { "Routingserver antwortet mit HTTP $code" }
    // A 200 after a Range request means the server ignored it or the If-Range did not match, so
    // the file is rewritten from byte 0.
    val resumed = code == 206 && resume > 0
    val etag = connection.getHeaderField("ETag")
    // Weak ETags are not usable for If-Range, fall back to Last-Modified
    val version = if (etag?.startsWith("W/") == false) etag else connection.getHeaderField("Last-Modified").orEmpty()
    var start = if (resumed) resume else 0L
    val total = if (resumed) {
        // Resuming at 1000 of 5000 bytes needs "bytes 1000-4999/5000" and a content length of
        // 4000.
        val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(connection.getHeaderField("Content-Range").orEmpty()) ?: error("Ungültige Download-Fortsetzung")
        require(range.groupValues[1].toLong() == resume && version == previousEtag) { "Routingdaten geändert; erneut starten" }
        range.groupValues[3].toLong().also {
            require(range.groupValues[2].toLong() == it - 1 && connection.contentLengthLong == it - resume)
        }
    } else connection.contentLengthLong
    // An unknown length arrives as -1 and fails this check.
    require(total in 201..1_500_000_000L && start < total) { "Downloadgröße unbekannt oder zu groß" }
    // With 500 MB still to fetch, more than 600 MB must be free.
    require(availableBytes() > total - start + 100L * 1024 * 1024) { "Nicht genug freier Speicher" }
    // Truncates any stale partial file before a fresh download.
    if (!resumed) FileOutputStream(temp).use {}
    // The version is stored before any data is written, so an interrupted transfer can resume.
    etagFile.writeText(version)
    var last = 0L
    connection.inputStream.use { input ->
        FileOutputStream(temp, resumed).use { output ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                checkAllowed()
                val read = input.read(buffer)
                if (read < 0) break
                checkAllowed()
                // Stops a server from sending more bytes than it announced.
                require(start + read <= total) { "Ungültige Downloadgröße" }
                output.write(buffer, 0, read)
                start += read
                // Progress is reported at most every 250 ms; the final value is sent after the
                // loop.
                if (System.currentTimeMillis() - last > 250) { last = System.currentTimeMillis(); progress(start, total) }
            }
            // Forces the data to disk before the rename.
            output.fd.sync()
        }
    }
    require(start == total) { "Download unvollständig" }
    progress(start, total)
    // A corrupt file is removed together with its version, so the next attempt downloads it again
    // from the start.
    try { validate(temp) } catch (error: Exception) { temp.delete(); etagFile.delete(); throw error }
    checkAllowed()
    require(temp.renameTo(destination)) { "Download konnte nicht gespeichert werden" }
    etagFile.delete()
    } finally { connection.disconnect(); connectionChanged(null) }
}
