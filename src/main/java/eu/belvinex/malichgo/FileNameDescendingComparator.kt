package eu.belvinex.malichgo

import java.io.File

/**
 * Orders files by name in reverse alphabetical order.
 */
internal class FileNameDescendingComparator : Comparator<File> {
    /**
     * Swapped operands reverse the order; comparison is case-sensitive by character code.
     */
    override fun compare(a: File, b: File): Int = b.name.compareTo(a.name)
}
