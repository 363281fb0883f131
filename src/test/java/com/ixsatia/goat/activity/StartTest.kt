/*
 * Launches the app as Android would and checks which screen opens for each account state. The
 * states run from no user, through a missing name, a missing team and a ban, to a complete user.
 * Each test first sets up the account with Backend helpers, because the start screen decides from
 * the state it finds.
 */
package com.ixsatia.goat.activity

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.auth
import com.ixsatia.goat.Backend.await
import com.ixsatia.goat.R
import com.ixsatia.goat.fragment.NewsFeedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Where the app opens, as Android starts it, for each state of the signed-in account. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Class of the activity the launch ends on.
     */
    private fun opens() = AppHost.launch().javaClass

    @Test
    fun noUserOpensLogin() = assertEquals(LoginActivity::class.java, opens())

    @Test
    fun unverifiedEmailAccountOpensVerification() {
        // An account made with e-mail and password is signed in but not verified.
        await(auth.createUserWithEmailAndPassword("fan@example.com", "secret1"))
        assertEquals(EmailVerificationActivity::class.java, opens())
    }

    @Test
    fun userWithoutNameOrPhotoOpensProfileSetup() {
        // A Google account with an empty name.
        Backend.signInWithGoogle(name = "")
        assertEquals(SetupProfActivity::class.java, opens())
    }

    @Test
    fun userWithoutTeamOpensTeamSelection() {
        Backend.signInWithGoogle()
        // The profile is complete, and the users document has no club.
        Backend.completeProfile()
        Backend.storeUser(mapOf("name" to "Fan"))
        assertEquals(TeamSelectActivity::class.java, opens())
    }

    @Test
    fun userWithTeamGetsMainScreenOnNewsFeed() {
        Backend.signInWithTeam()
        // The cast gives access to the fragment manager used below.
        val main = AppHost.launch() as FragmentActivity
        assertEquals(TestMainactivity::class.java, main.javaClass)
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(View.VISIBLE, nav.visibility)
        assertEquals(R.id.navigation_newsfeed, nav.selectedItemId)
        // The news feed is the navigation host's primary fragment.
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        assertTrue(host.childFragmentManager.primaryNavigationFragment is NewsFeedFragment)
    }

    @Test
    fun bannedUserOpensBan() {
        Backend.signInWithTeam()
        // The ban wins even though the user has a team.
        Backend.storeUser(Backend.team + ("is_banned" to true))
        assertEquals(BanActivity::class.java, opens())
    }
}
