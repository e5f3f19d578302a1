/*
 * Immutable value pairing a segment index with progress and distance values.
 */
package eu.belvinex.malichgo

data class RouteProjection(val segment: Int, val progress: Double, val distance: Double)
