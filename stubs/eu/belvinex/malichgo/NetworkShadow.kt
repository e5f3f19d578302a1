// Host shim for Robolectric: android.net.Network.openConnection(URL) fails under Robolectric
// (it needs a hidden InetAddress method), so this shadow opens the URL plainly. Registered in
// src/test/resources/robolectric.properties; not part of the app on a device.
package eu.belvinex.malichgo

import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Network::class)
class NetworkShadow {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
