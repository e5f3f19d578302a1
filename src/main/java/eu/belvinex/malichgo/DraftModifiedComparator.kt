/*
 * Sorts files newest first by passing lastModified to compareValues in swapped order.
 */
package eu.belvinex.malichgo

import java.io.File

internal class DraftModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
