package eu.belvinex.malichgo

import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng

/**
 * Centers the camera on the last known position during active navigation.
 */
internal suspend fun MainActivity.centerOnLastPosition() {
    // Does nothing outside navigation, without a last position, or before the map exists.
    if (NavigationState.active) NavigationState.lastPosition?.let { position ->
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(position.latitude, position.longitude), 16.0))
    }
}
