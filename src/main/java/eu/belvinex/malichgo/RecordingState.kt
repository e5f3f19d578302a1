/*
 * Holds app-wide recording flags, the recorded route points and a status message as Compose state
 * that any code can read or write.
 */
package eu.belvinex.malichgo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object RecordingState {
    var active by mutableStateOf(false)
    var paused by mutableStateOf(false)
    var points by mutableStateOf<List<RoutePoint>>(emptyList())
    var message by mutableStateOf("Aufzeichnung bereit")
}
