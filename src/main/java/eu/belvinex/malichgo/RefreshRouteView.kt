package eu.belvinex.malichgo

/** Redraws the route and hides the planner once a route exists. */
internal suspend fun MainActivity.refreshRouteView() {
    drawRoute()
    // This only ever hides the planner; with no route its visibility is left unchanged.
    if (routing.route != null) setPlannerVisible(false)
}
