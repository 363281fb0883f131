package com.ixsatia.goat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalTest {

    @Test
    fun notificationCountAndFullNameAreKeptInPreferences() {
        val global = Global.instance

        assertEquals(0, global.notificationCount)
        global.incrementNotificationCount()
        global.incrementNotificationCount()
        assertEquals(2, global.notificationCount)
        global.resetNotificationCount()
        assertEquals(0, global.notificationCount)

        assertEquals("", global.fullName)
        global.setFullName("Ada Lovelace")
        assertEquals("Ada Lovelace", global.fullName)
    }

    @Test
    fun emailValidationAndCountFormatting() {
        val global = Global.instance

        assertTrue(global.isValidEmail("fan@example.com"))
        assertFalse(global.isValidEmail("fan@"))
        assertFalse(global.isValidEmail("my mail fan@example.com"))

        assertEquals("999", global.formatCount(999))
        assertEquals("-5", global.formatCount(-5))
        assertEquals("1.5 k", global.formatCount(1500))
        assertEquals("2.5 M", global.formatCount(2_500_000))
    }
}
