// Stand-in for MapLibre's offline store (see org.maplibre.android.MapLibre). Regions, with their
// definition, metadata and progress, are kept in a file under the app's files, so they are listed
// again after a restart. Callbacks arrive on the main looper. No tiles are fetched.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds

class OfflineManager private constructor(private val file: File) {
    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    internal val handler = Handler(Looper.getMainLooper())
    private var regions: MutableList<OfflineRegion>? = null

    private fun regions(): MutableList<OfflineRegion> = regions ?: run {
        val array = if (file.isFile) JSONArray(file.readText()) else JSONArray()
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val definition = OfflineTilePyramidRegionDefinition(
                item.getString("style"),
                LatLngBounds(item.getDouble("north"), item.getDouble("east"), item.getDouble("south"), item.getDouble("west")),
                item.getDouble("minZoom"), item.getDouble("maxZoom"), item.getDouble("pixelRatio").toFloat(), false,
            )
            OfflineRegion(this, item.getLong("id"), definition, Base64.getDecoder().decode(item.getString("metadata")),
                item.getLong("completed"), item.getLong("size"))
        }.toMutableList().also { regions = it }
    }

    internal fun save() {
        val array = JSONArray()
        regions().forEach { region ->
            val bounds = region.definition.bounds
            array.put(JSONObject().put("id", region.id).put("style", region.definition.styleURL)
                .put("north", bounds.latitudeNorth).put("east", bounds.longitudeEast)
                .put("south", bounds.latitudeSouth).put("west", bounds.longitudeWest)
                .put("minZoom", region.definition.minZoom).put("maxZoom", region.definition.maxZoom)
                .put("pixelRatio", region.definition.pixelRatio.toDouble())
                .put("metadata", Base64.getEncoder().encodeToString(region.metadata))
                .put("completed", region.completedCount).put("size", region.completedSize))
        }
        file.writeText(array.toString())
    }

    internal fun remove(region: OfflineRegion) {
        regions().removeAll { it.id == region.id }
        save()
    }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        handler.post {
            runCatching { regions().toTypedArray() }
                .onSuccess { callback.onList(it) }
                .onFailure { callback.onError(it.message ?: "Offline-Regionen nicht lesbar") }
        }
    }

    fun createOfflineRegion(definition: OfflineTilePyramidRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        handler.post {
            runCatching {
                val list = regions()
                OfflineRegion(this, (list.maxOfOrNull { it.id } ?: 0L) + 1, definition, metadata, 0, 0).also { list += it; save() }
            }.onSuccess { callback.onCreate(it) }.onFailure { callback.onError(it.message ?: "Offline-Region nicht angelegt") }
        }
    }

    /**
     * Each call builds a new store with its own cached region list, unlike MapLibre's single
     * shared instance; two stores over the same file overwrite each other's saves, the last one
     * winning.
     */
    companion object {
        /** A store over the app's region file; its callbacks go to the current main looper. */
        @JvmStatic fun getInstance(context: Context) = OfflineManager(File(context.filesDir, "maplibre-offline.json"))
    }
}
