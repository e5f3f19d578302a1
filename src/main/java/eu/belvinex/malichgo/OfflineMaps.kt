/*
 * Keeps a Compose-observable list of MapLibre offline regions and drives their downloads. refresh
 * loads the stored regions at construction and download creates new ones. watch attaches an
 * observer whose status events flow into update, which rewrites the matching SavedMap entry.
 * resume and pause switch a region's download state and mirror it in the list, and resume first
 * pauses every other region marked active. onStart/onStop set the foreground flag that decides
 * whether a newly created region starts at once, and close sets closed so that late library
 * callbacks stop changing state.
 */
package eu.belvinex.malichgo

import android.content.Context
import android.os.StatFs
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

const val MAP_STYLE = "https://tiles.openfreemap.org/styles/liberty"

/**
 * Divides by 1,048,576 and formats with the German decimal comma, e.g. 3,145,728 bytes gives "3,0
 * MB".
 */
fun mapSize(bytes: Long): String = String.format(Locale.GERMAN, "%.1f MB", bytes / 1_048_576.0)

class OfflineMaps(private val context: Context) {
    private val manager = OfflineManager.getInstance(context)
    var maps by mutableStateOf<List<SavedMap>>(emptyList()); private set
    var message by mutableStateOf(""); private set
    var creating by mutableStateOf(false); private set

    // foreground is set by onStart/onStop; closed is set once by close and checked at the top of
    // callbacks so nothing changes after teardown.
    private var foreground = true
    private var closed = false

    init { refresh() }

    private fun refresh() {
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                if (closed) return
                maps = (offlineRegions ?: emptyArray()).map { region ->
                    val name = String(region.metadata, Charsets.UTF_8).ifBlank { "Kartenausschnitt" }
                    SavedMap(region, name)
                }
                // Each loaded region gets an observer and a one-off status query, which fill in
                // progress, size and active.
                maps.forEach { watch(it.region) }
            }
            override fun onError(error: String) {
                if (!closed) message = "Gespeicherte Karten konnten nicht gelesen werden."
            }
        })
    }

    fun download(name: String, bounds: LatLngBounds, pixelRatio: Float) {
        // Only one creation may be pending at a time; calls made meanwhile are ignored.
        if (creating || closed) return
        val freeBytes = StatFs(context.filesDir.absolutePath).availableBytes
        // Requires 500 MiB (524,288,000 bytes) free in the app's files directory before anything
        // is created.
        if (freeBytes < 500L * 1024L * 1024L) {
            message = "Zum Herunterladen werden mindestens 500 MB freier Speicher benötigt."
            return
        }
        creating = true
        message = "Download wird vorbereitet …"
        // Tiles for the bounds from zoom 0 to 14 at the given pixel ratio; the false flag leaves
        // out ideographic glyphs.
        val definition = OfflineTilePyramidRegionDefinition(
            MAP_STYLE,
            bounds,
            0.0,
            14.0,
            pixelRatio,
            false,
        )
        manager.createOfflineRegion(
            definition,
            name.trim().take(60).toByteArray(Charsets.UTF_8),
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    creating = false
                    if (closed) return
                    maps = maps + SavedMap(offlineRegion, name.trim().take(60))
                    watch(offlineRegion)
                    // If the app left the foreground while the region was being created, the
                    // download is not started and the user is told to resume it manually.
                    if (foreground) resume(offlineRegion) else {
                        message = "Download vorbereitet. In Offline-Karten kannst du ihn fortsetzen."
                    }
                }

                override fun onError(error: String) {
                    if (closed) return
                    creating = false
                    message = "Download konnte nicht vorbereitet werden. Bitte versuche es erneut."
                }
            },
        )
    }

    private fun watch(region: OfflineRegion) {
        region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            // Every progress event from the library goes through update.
            override fun onStatusChanged(status: OfflineRegionStatus) = update(region, status)
            override fun onError(error: OfflineRegionError) {
                if (closed) return
                // Errors and the tile-count limit both pause the region and ask the user to act.
                pause(region)
                message = "Download unterbrochen. Prüfe Internet und Speicher und tippe auf Fortsetzen."
            }
            override fun mapboxTileCountLimitExceeded(limit: Long) {
                if (closed) return
                pause(region)
                message = "Der Ausschnitt ist zu groß. Wähle eine kleinere Region."
            }
        })
        // Fetch the current status once so the entry shows progress before any observer event
        // arrives.
        region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: OfflineRegionStatus?) {
                status?.let { update(region, it) }
            }

            override fun onError(error: String) {
                if (!closed) message = "Der Downloadstatus konnte nicht gelesen werden."
            }
        })
    }

    private fun update(region: OfflineRegion, status: OfflineRegionStatus) {
        if (closed) return
        // Ignores status for regions no longer in the list, such as one deleted in the meantime.
        if (maps.none { it.region.id == region.id }) return
        // Counted as active only while the library is downloading and the region is unfinished.
        val active = status.downloadState == OfflineRegion.STATE_ACTIVE && !status.isComplete
        val progress = when {
            status.isComplete -> "Offline verfügbar"
            // A percentage only when the required count is precise and nonzero, capped at 99 so
            // 100 appears only as complete, e.g. 999 of 1000 gives 99 %.
            status.isRequiredResourceCountPrecise && status.requiredResourceCount > 0L ->
                "${(status.completedResourceCount * 100L / status.requiredResourceCount).coerceIn(0L, 99L)} %"
            else -> "${status.completedResourceCount} Kartendateien geladen"
        }
        maps = maps.map {
            if (it.region.id == region.id) {
                it.copy(
                    complete = status.isComplete,
                    bytes = status.completedResourceSize,
                    progress = progress,
                    active = active,
                )
            } else it
        }
        // A finished region still in the active state is switched off and announced by name.
        if (status.isComplete && status.downloadState == OfflineRegion.STATE_ACTIVE) {
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            message = "„${maps.first { it.region.id == region.id }.name}“ ist offline verfügbar."
        } else if (active && status.completedResourceSize > 250L * 1024L * 1024L) {
            pause(region)
            message = "Download bei 250 MB angehalten. Bitte verwende einen kleineren Ausschnitt."
        }
    }

    fun resume(region: OfflineRegion) {
        // Pause every other region marked active first, so only this one downloads.
        maps.filter { it.active && it.region.id != region.id }.forEach { pause(it.region) }
        message = "Download läuft. Lass Malichgo geöffnet; beim Verlassen wird er pausiert."
        region.setDownloadState(OfflineRegion.STATE_ACTIVE)
        // Marks the entry active at once; the next status through update overwrites it.
        maps = maps.map { if (it.region.id == region.id) it.copy(active = true) else it }
    }

    fun pause(region: OfflineRegion) {
        region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        maps = maps.map { if (it.region.id == region.id) it.copy(active = false) else it }
    }

    fun delete(region: OfflineRegion) {
        // Stop downloading and detach the observer before deleting, so no status arrives for a
        // region being removed.
        pause(region)
        region.setObserver(null)
        region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                if (closed) return
                maps = maps.filter { it.region.id != region.id }
                message = "Kartenausschnitt gelöscht."
            }

            override fun onError(error: String) {
                if (closed) return
                message = "Die Karte konnte nicht gelöscht werden."
                // On failure the region stays in the list, so its observer and status query are
                // set up again.
                watch(region)
            }
        })
    }

    fun onStart() { foreground = true }
    fun onStop() {
        foreground = false
        // Leaving the foreground pauses every active download.
        maps.filter { it.active }.forEach { pause(it.region) }
    }

    fun close() {
        // Pauses active downloads first, then blocks all further callbacks and detaches every
        // observer.
        onStop()
        closed = true
        maps.forEach { it.region.setObserver(null) }
    }
}
