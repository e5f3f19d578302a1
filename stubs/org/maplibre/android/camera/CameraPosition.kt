// Stand-in for MapLibre's camera (see org.maplibre.android.MapLibre).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

data class CameraPosition(val target: LatLng, val zoom: Double)
