// Stand-in for MapLibre's coordinate (see org.maplibre.android.MapLibre).
package org.maplibre.android.geometry

data class LatLng(var latitude: Double, var longitude: Double)
