/*
 * Checks LinkFacebookActivity, which is reached from the first row of the profile tab for a user
 * signed in with Google. linkScreen walks that path and taps the Facebook button. Each test then
 * answers the pending Facebook login through Backend and checks the provider list of the current
 * auth user. On success the screen finishes, and on failure it stays open with the button enabled
 * again.
 */
package com.ixsatia.goat.activity

import android.app.Activity
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.auth
import com.ixsatia.goat.Backend.await
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Linking a Facebook account to a Google-signed-in user, from the profile tab's prompt. */
@RunWith(RobolectricTestRunner::class)
class LinkFacebookTest {

    /**
     * Selecting the profile tab loads its list asynchronously, so the backend is idled before row
     * 0 is tapped. The screen is returned while the Facebook login is still waiting for an answer.
     */
    private fun linkScreen(): Activity {
        Backend.signInWithTeam()
        val main = AppHost.launch()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        Backend.idle()
        Rows.view(main.findViewById(R.id.recyclerViewProfile), 0, R.id.imageViewLinkFacebook).performClick()
        val link = AppHost.next()
        assertEquals(LinkFacebookActivity::class.java, link.javaClass)
        link.findViewById<View>(R.id.imageButtonFacebook).performClick()
        return link
    }

    /**
     * The provider ids come back in the order the user's provider data lists them.
     */
    private fun providers() = auth.currentUser!!.providerData.map { it.providerId }

    @Test
    fun facebookProviderIsAddedAndScreenCloses() {
        val link = linkScreen()
        Backend.answerFacebookLogin(link, "Fan", "fan@facebook.example")
        assertEquals(listOf("google.com", "facebook.com"), providers())
        assertEquals(link.getString(R.string.facebook_linked), ShadowToast.getTextOfLatestToast())
        assertTrue(link.isFinishing)
    }

    @Test
    fun facebookAccountOfAnotherUserFailsWithToast() {
        // An e-mail account first takes the address that the Facebook login will return. Signing
        // out then makes launch start from a fresh Google sign-in.
        await(auth.createUserWithEmailAndPassword("other@example.com", "secret1"))
        auth.signOut()
        val link = linkScreen()
        Backend.answerFacebookLogin(link, "Other", "other@example.com")
        // The failed link leaves Google as the only provider.
        assertEquals(listOf("google.com"), providers())
        assertEquals(link.getString(R.string.facebook_linking_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(link.findViewById<View>(R.id.imageButtonFacebook).isEnabled)
        assertFalse(link.isFinishing)
    }
}
