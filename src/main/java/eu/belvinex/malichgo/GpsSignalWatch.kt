/*
 * Keeps fix timestamps after restart and turns them into a warning when fixes stop or stay
 * inaccurate; restart sets the grace-period start.
 */
package eu.belvinex.malichgo

class GpsSignalWatch {
    private var waitingSince = 0L
    private var receivedAt: Long? = null
    private var accurateAt: Long? = null

    fun restart(now: Long) {
        waitingSince = now
        receivedAt = null
        accurateAt = null
    }

    fun received(now: Long, accurate: Boolean) {
        receivedAt = now
        if (accurate) accurateAt = now
    }

    fun warning(now: Long, paused: Boolean): String? {
        if (paused || now - waitingSince < 30_000) return null
        val lastFix = receivedAt
        if (lastFix == null || now - lastFix > 15_000) return "GPS-Signal fehlt – Abbiegehinweise pausieren"
        val lastAccuracy = accurateAt
        // Reached only with a recent fix; e.g. accurate at 0, inaccurate at 20000, check at 31000
        // warns here.
        if (lastAccuracy == null || now - lastAccuracy > 15_000) return "GPS noch ungenau – warte auf ein besseres Signal"
        return null
    }
}
