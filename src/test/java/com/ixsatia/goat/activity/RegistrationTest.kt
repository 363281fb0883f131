/*
 * Checks the registration screen reached from the login screen's create link. A good sign-up signs
 * the user in, keeps the trimmed name in Global and opens the main screen. Mismatched passwords or
 * an e-mail already in use leave no signed-in user and no name. register fills all four fields,
 * taps register and waits with Backend.idle for the auth call to settle.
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
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Creating an account on the registration screen, opened from login. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    private fun registration(): Activity {
        // With nobody signed in, launch shows login, and its create link starts registration.
        AppHost.launch().findViewById<View>(R.id.textViewCreate).performClick()
        return AppHost.next().also { assertEquals(RegistrationActivity::class.java, it.javaClass) }
    }

    private fun Activity.register(name: String, email: String, password: String, confirm: String) {
        findViewById<EditText>(R.id.editTextName).setText(name)
        findViewById<EditText>(R.id.editTextEmail).setText(email)
        findViewById<EditText>(R.id.editTextPassword).setText(password)
        findViewById<EditText>(R.id.editTextPasswordConfirm).setText(confirm)
        findViewById<View>(R.id.buttonRegister).performClick()
        Backend.idle()
    }

    @Test
    fun registeringKeepsNameAndOpensMainScreen() {
        val registration = registration()
        // Spaces around the name are trimmed before it is kept.
        registration.register(" Ada Lovelace ", "ada@example.com", "secret1", "secret1")
        assertEquals("ada@example.com", auth.currentUser!!.email)
        assertEquals("Ada Lovelace", Global.instance.fullName)
        assertEquals(TestMainactivity::class.java.name, AppHost.started()!!.component!!.className)
        assertTrue(registration.isFinishing)
    }

    @Test
    fun mismatchedPasswordsAndAddressInUseAreRefused() {
        val registration = registration()
        // A different confirm text is refused before any account is made.
        registration.register("Ada", "ada@example.com", "secret1", "secret2")
        assertEquals("Confirm password", ShadowToast.getTextOfLatestToast())
        assertNull(auth.currentUser)

        // Creates the address with another password and signs out, so the next sign-up hits an
        // address already in use.
        await(auth.createUserWithEmailAndPassword("ada@example.com", "other1"))
        auth.signOut()
        registration.register("Ada", "ada@example.com", "secret1", "secret1")
        // The toast shows the message of the failed sign-up.
        assertEquals("The e-mail address is already used by another account.", ShadowToast.getTextOfLatestToast())
        assertNull(auth.currentUser)
        // After the failure the button is enabled again and no name was kept.
        assertTrue(registration.findViewById<View>(R.id.buttonRegister).isEnabled)
        assertEquals("", Global.instance.fullName)
    }

    @Test
    fun privacyPolicyOpensInCustomTab() {
        // The terms link opens the privacy policy as a view intent.
        registration().findViewById<View>(R.id.textViewTerms).performClick()
        val tab = AppHost.started()!!
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse("https://example.com/privacy"), tab.data)
    }
}
