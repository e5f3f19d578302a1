package eu.belvinex.malichgo

import android.location.Location

/**
 * Orders locations by their elapsed realtime timestamp, newest first.
 */
internal class ElapsedRealtimeDescendingComparator : Comparator<Location> {
    /**
     * Operands are swapped so larger, newer timestamps sort before older ones.
     */
    override fun compare(a: Location, b: Location): Int =
        b.elapsedRealtimeNanos.compareTo(a.elapsedRealtimeNanos)
}
