/*
 * Checks LoginActivity, which AppHost.launch opens whenever no user is signed in. E-mail and
 * password, Google and Facebook sign-in are driven through the fake auth. Each success ends with
 * the main screen started and login finishing. Each failure leaves no current user, shows a toast
 * or the error text, and enables the controls again.
 */
package com.ixsatia.goat.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.auth
import com.ixsatia.goat.Backend.await
import com.ixsatia.goat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Signing in from the login screen: e-mail and password, Google, Facebook, and the privacy policy. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * The assertion holds only while no user is signed in, which is why the tests that create an
     * account sign out first.
     */
    private fun login(): Activity {
        val login = AppHost.launch()
        assertEquals(LoginActivity::class.java, login.javaClass)
        return login
    }

    /**
     * Fills in both fields and taps login, then idles the backend so the sign-in result has been
     * handled when the call returns.
     */
    private fun Activity.logInWith(email: String, password: String) {
        findViewById<EditText>(R.id.editTextEmail).setText(email)
        findViewById<EditText>(R.id.editTextPassword).setText(password)
        findViewById<View>(R.id.buttonLogin).performClick()
        Backend.idle()
    }

    private fun assertOpensMain(login: Activity) {
        assertEquals(TestMainactivity::class.java.name, AppHost.started()!!.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun emailAndPasswordOpenMainScreen() {
        await(auth.createUserWithEmailAndPassword("fan@example.com", "secret1"))
        auth.signOut()
        val login = login()
        // The spaces around the address are trimmed before signing in, so the stored address
        // matches.
        login.logInWith(" fan@example.com ", "secret1")
        assertEquals("fan@example.com", auth.currentUser!!.email)
        assertOpensMain(login)
    }

    @Test
    fun wrongPasswordShowsErrorAndEnablesForm() {
        await(auth.createUserWithEmailAndPassword("fan@example.com", "secret1"))
        auth.signOut()
        val login = login()
        login.logInWith("fan@example.com", "wrong")
        assertNull(auth.currentUser)
        // After the failure, the form is usable again and the progress bar is hidden rather than
        // left spinning.
        assertEquals("The password is wrong, or this account has no password.", ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<View>(R.id.buttonLogin).isEnabled)
        assertTrue(login.findViewById<View>(R.id.editTextEmail).isEnabled)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBarLogin).visibility)
    }

    @Test
    fun emptyOrInvalidFieldsAreRefusedBeforeAnyCall() {
        val login = login()
        // Each case is refused by the screen's own checks, in this order: a blank e-mail, an
        // address with nothing after the at sign, and a blank password.
        for ((email, password, message) in listOf(
            Triple(" ", "secret1", "Enter email"),
            Triple("fan@", "secret1", "Enter valid email"),
            Triple("fan@example.com", " ", "Enter password"))) {
            login.logInWith(email, password)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertTrue(login.findViewById<View>(R.id.buttonLogin).isEnabled)
        }
        // None of the refused attempts started any activity.
        assertNull(AppHost.started())
    }

    @Test
    fun googleSignInOpensMainScreen() {
        val login = login()
        login.findViewById<View>(R.id.imageButtonGoogle).performClick()
        // Google sign-in goes out as an activity started for a result. The test answers it with a
        // fake sign-in result for the same intent.
        val google = shadowOf(login).nextStartedActivityForResult.intent
        shadowOf(login).receiveResult(google, Activity.RESULT_OK, Backend.googleSignInResult("Fan", "fan@gmail.com"))
        Backend.idle()
        assertEquals("fan@gmail.com", auth.currentUser!!.email)
        assertOpensMain(login)
    }

    @Test
    fun cancelledGoogleSignInShowsGoogleError() {
        val login = login()
        login.findViewById<View>(R.id.imageButtonGoogle).performClick()
        val google = shadowOf(login).nextStartedActivityForResult.intent
        // A cancelled result carries no data intent.
        shadowOf(login).receiveResult(google, Activity.RESULT_CANCELED, null)
        Backend.idle()
        assertNull(auth.currentUser)
        assertEquals(login.getString(R.string.error_while_google_login), ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<View>(R.id.imageButtonGoogle).isEnabled)
    }

    @Test
    fun facebookSignInOpensMainScreen() {
        val login = login()
        login.findViewById<View>(R.id.imageButtonFacebook).performClick()
        Backend.answerFacebookLogin(login, "Fan", "fan@facebook.example")
        assertEquals("fan@facebook.example", auth.currentUser!!.email)
        assertOpensMain(login)
    }

    @Test
    fun facebookAddressUsedByAnotherMethodShowsCollisionError() {
        // The address is already held by an e-mail account, so a Facebook login for the same
        // address collides with it.
        await(auth.createUserWithEmailAndPassword("fan@example.com", "secret1"))
        auth.signOut()
        val login = login()
        login.findViewById<View>(R.id.imageButtonFacebook).performClick()
        Backend.answerFacebookLogin(login, "Fan", "fan@example.com")
        assertNull(auth.currentUser)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.textViewErrorLogin).visibility)
        assertTrue(login.findViewById<View>(R.id.imageButtonFacebook).isEnabled)
        assertFalse(login.isFinishing)
    }

    @Test
    fun privacyPolicyOpensInCustomTab() {
        val login = login()
        login.findViewById<View>(R.id.textViewTerms).performClick()
        // Tapping the terms starts a view intent for the privacy page. The custom-tabs session
        // extra marks it as a Custom Tab rather than a plain browser intent.
        val tab = AppHost.started()!!
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse("https://example.com/privacy"), tab.data)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
    }
}
