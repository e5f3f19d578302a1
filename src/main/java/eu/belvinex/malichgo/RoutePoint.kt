/*
 * Immutable point in degrees; elevation is null when unknown.
 */
package eu.belvinex.malichgo

data class RoutePoint(
    val latitude: Double,
    val longitude: Double,
    val elevation: Double?
)
