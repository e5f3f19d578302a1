// Stand-in for MapLibre's offline region (see org.maplibre.android.MapLibre). Its status counts
// the tiles of its pyramid (zoom min to max over its bounds); while active it advances on the
// main looper, a twentieth of the tiles per tick, and tells its observer. No tiles are fetched.
package org.maplibre.android.offline

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
    internal var completedCount: Long,
    internal var completedSize: Long,
) {
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    private var observer: OfflineRegionObserver? = null
    private var state = STATE_INACTIVE
    private var ticking = false
    private var deleted = false

    /**
     * Counts only the tiles of this one pyramid, ignoring pixelRatio and includeIdeographs;
     * MapLibre's count also takes in the style, sprites and glyphs.
     */
    private val requiredCount: Long by lazy {
        val bounds = definition.bounds
        (definition.minZoom.toInt()..definition.maxZoom.toInt()).sumOf { zoom ->
            val n = 2.0.pow(zoom)
            fun x(longitude: Double) = floor((longitude + 180) / 360 * n).toLong().coerceIn(0, n.toLong() - 1)
            fun y(latitude: Double) = floor((1 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / PI) / 2 * n).toLong().coerceIn(0, n.toLong() - 1)
            (x(bounds.longitudeEast) - x(bounds.longitudeWest) + 1) * (y(bounds.latitudeSouth) - y(bounds.latitudeNorth) + 1)
        }
    }

    private fun status() = OfflineRegionStatus(state, completedCount, completedSize, requiredCount)

    fun setObserver(observer: OfflineRegionObserver?) { this.observer = observer }

    fun setDownloadState(state: Int) {
        this.state = state
        if (state == STATE_ACTIVE && !ticking) { ticking = true; manager.handler.post(::tick) }
    }

    private fun tick() {
        if (state != STATE_ACTIVE || deleted) { ticking = false; return }
        val step = maxOf(1L, requiredCount / 20)
        val done = minOf(requiredCount, completedCount + step) - completedCount
        completedCount += done
        completedSize += done * TILE_BYTES
        runCatching { manager.save() }.onFailure { observer?.onError(OfflineRegionError("STORAGE", it.message ?: "")) }
        observer?.onStatusChanged(status())
        if (completedCount < requiredCount && state == STATE_ACTIVE) manager.handler.postDelayed(::tick, 100) else ticking = false
    }

    fun getStatus(callback: OfflineRegionStatusCallback) { manager.handler.post { callback.onStatus(status()) } }

    fun delete(callback: OfflineRegionDeleteCallback) {
        manager.handler.post {
            runCatching { manager.remove(this) }
                .onSuccess { deleted = true; callback.onDelete() }
                .onFailure { callback.onError(it.message ?: "Offline-Region nicht gelöscht") }
        }
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
        /** The size this stand-in counts for each tile. */
        const val TILE_BYTES = 20_000L
    }
}
