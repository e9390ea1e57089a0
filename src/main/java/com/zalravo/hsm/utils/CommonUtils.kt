/*
 * Compares dotted version strings as numbers, part by part, so that 1.10 ranks above 1.9.
 */
package com.zalravo.hsm.utils

object CommonUtils {
    /**
     * Compares dot-separated versions part by part as numbers; a missing part counts as 0.
     * Returns 1 when [version1] is lower than [version2] (an update is due), 0 when they are
     * equal and -1 when it is higher.
     */
    fun versionCompare(version1: String, version2: String): Int {
        val parts1 = version1.split(".")
        val parts2 = version2.split(".")
        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            // A part that is not a whole number, such as "1a", or an empty part, as in "1..2",
            // makes toInt throw NumberFormatException.
            val part1 = parts1.getOrNull(i)?.toInt() ?: 0
            val part2 = parts2.getOrNull(i)?.toInt() ?: 0
            if (part1 != part2) {
                return if (part1 < part2) 1 else -1
            }
        }
        return 0
    }
}
