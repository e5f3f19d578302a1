/*
 * Pairs a MapLibre offline region with its name, completion flag, byte count, status text and
 * active flag.
 */
package eu.belvinex.malichgo

import org.maplibre.android.offline.OfflineRegion

data class SavedMap(val region: OfflineRegion, val name: String, val complete: Boolean = false, val bytes: Long = 0, val progress: String = "Status wird geladen …", val active: Boolean = false)
