/*
 * Allows a reroute once distance stays above 45 for 5,000 units of now, with attempts at least
 * 30,000 apart. Pausing or coming back within range resets the wait.
 */
package eu.belvinex.malichgo

class RerouteGate {
    private var outsideSince: Long? = null
    private var attemptedAt: Long? = null

    fun check(now: Long, distance: Double, paused: Boolean, busy: Boolean): Boolean {
        if (paused || distance <= 45.0) {
            outsideSince = null
            return false
        }
        if (outsideSince == null) outsideSince = now
        // A busy call does not reset outsideSince, so the wait keeps running.
        if (busy || now - (outsideSince ?: return false) < 5_000L) return false
        attemptedAt?.let { if (now - it < 30_000L) return false }
        attemptedAt = now
        outsideSince = null
        return true
    }
}
