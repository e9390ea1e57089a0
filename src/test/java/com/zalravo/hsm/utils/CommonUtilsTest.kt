/*
 * Checks versionCompare where numeric and string order differ, such as 1.9 against 1.10, and where
 * a trailing part is missing.
 */
package com.zalravo.hsm.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CommonUtilsTest {
    @Test
    fun versionCompareReturnsOneWhenTheFirstIsLower() {
        assertEquals(1, CommonUtils.versionCompare("1.9", "1.10"))
        assertEquals(-1, CommonUtils.versionCompare("2.0", "1.99.9"))
        assertEquals(0, CommonUtils.versionCompare("1.2", "1.2.0"))
        assertEquals(1, CommonUtils.versionCompare("1.2", "1.2.1"))
    }
}
