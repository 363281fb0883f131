/*
 * Checks Global.formatCount: counts below a thousand print as plain digits, and 1500 prints as 1.5
 * followed by a spaced k.
 */
package com.ixsatia.goat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalTest {

    @Test
    fun countFormatting() {
        val global = Global.instance

        assertEquals("999", global.formatCount(999))
        assertEquals("1.5 k", global.formatCount(1500))
    }
}
