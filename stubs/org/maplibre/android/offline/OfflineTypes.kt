// Stand-in for MapLibre's offline value types (see org.maplibre.android.MapLibre).
package org.maplibre.android.offline

import org.maplibre.android.geometry.LatLngBounds

class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
    val includeIdeographs: Boolean,
)

class OfflineRegionStatus internal constructor(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long,
) {
    /**
     * Always true here; MapLibre reports false until the count is final.
     */
    val isRequiredResourceCountPrecise = true
    val isComplete get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError internal constructor(val reason: String, val message: String)
