/*
 * Checks that a user whose document has is_banned true is routed to BanActivity at launch, and
 * that its button finishes that activity.
 */
package com.ixsatia.goat.activity

import android.view.View
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A banned user is shown the ban screen, whose button closes it. */
@RunWith(RobolectricTestRunner::class)
class BanTest {

    @Test
    fun bannedUserSeesBanScreenAndItsButtonClosesIt() {
        Backend.signInWithTeam()
        // storeUser replaces the document that signInWithTeam wrote, so the ban flag is set on top
        // of the team fields.
        Backend.storeUser(Backend.team + ("is_banned" to true))
        val ban = AppHost.launch()
        assertEquals(BanActivity::class.java, ban.javaClass)
        ban.findViewById<View>(R.id.button2).performClick()
        assertTrue(ban.isFinishing)
    }
}
