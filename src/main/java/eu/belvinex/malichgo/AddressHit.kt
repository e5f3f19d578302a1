/*
 * Pairs a text label with a latitude and longitude as one value.
 */
package eu.belvinex.malichgo

data class AddressHit(val label: String, val latitude: Double, val longitude: Double)
