/*
 * Bundles a file with its region, a date string and a count.
 */
package eu.belvinex.malichgo

import java.io.File

data class AddressPackage(val file: File, val region: String, val date: String, val count: Long)
