// Stand-in for the MapLibre map renderer (its native library does not load on a JVM): only the
// members the app calls. It fetches no tiles; setConnected only records whether it may.
package org.maplibre.android

import android.content.Context

object MapLibre {
    /** False while the app allows no map data from the internet. */
    var connected = true
        private set

    @JvmStatic fun getInstance(context: Context): MapLibre = this

    @JvmStatic fun setConnected(connected: Boolean?) {
        this.connected = connected != false
    }
}
