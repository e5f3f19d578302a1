package eu.belvinex.malichgo

import org.maplibre.android.geometry.LatLng

/**
 * Restores the route, via points and route start of an active navigation session.
 */
internal suspend fun MainActivity.restoreNavigationRoute() {
    if (NavigationState.active) NavigationState.route?.let { active ->
        routing.importRoute(active)
        setRouteVia(NavigationState.viaPoints)
        // The route's first point becomes the start; first() throws if the route has no points.
        setRouteStart(LatLng(active.points.first().latitude, active.points.first().longitude))
        saveDraft()
        drawDraft()
        drawRoute()
    }
}
