/*
 * Holds process-wide navigation state in a single object. Every field except sessionId is Compose
 * state, so assigning to it recomposes whatever reads it.
 */
package eu.belvinex.malichgo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object NavigationState {
    var active by mutableStateOf(false)
    var paused by mutableStateOf(false)
    /**
     * This is a plain field, so changing it does not trigger recomposition.
     */
    var sessionId = ""
    var viaPoints by mutableStateOf<List<RoutePoint>>(emptyList())
    var message by mutableStateOf("Navigation bereit")
    var arrow by mutableStateOf("↑")
    var nextDistance by mutableStateOf<Double?>(null)
    var remaining by mutableStateOf(0.0)
    var speed by mutableStateOf(0.0)
    var speechEnabled by mutableStateOf(true)
    var speechStatus by mutableStateOf("Sprachausgabe wird vorbereitet")
    var lastPosition by mutableStateOf<RoutePoint?>(null)
    var lastFix by mutableStateOf(0L)
    var route by mutableStateOf<ComputedRoute?>(null)
}
