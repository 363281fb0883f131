/*
 * Checks PasswordResetActivity, which is opened from the forgot-password link on the login screen.
 * requestLink enters an address, taps the button and idles the backend. The test then reads the
 * fake auth outbox: a known address gets one reset mail and login is started again, while an
 * unknown one gets no mail and a toast, and the button is enabled again.
 */
package com.ixsatia.goat.activity

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.auth
import com.ixsatia.goat.Backend.await
import com.ixsatia.goat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Asking for a password-reset link from login's "forgot password". */
@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {

    private fun requestLink(email: String): Activity {
        // No user is signed in, so launch opens login, and the forgot-password link leads to the
        // next screen.
        AppHost.launch().findViewById<View>(R.id.textViewForgotPassword).performClick()
        val reset = AppHost.next()
        assertEquals(PasswordResetActivity::class.java, reset.javaClass)
        reset.findViewById<EditText>(R.id.editTextEmail).setText(email)
        reset.findViewById<View>(R.id.buttonGetLink).performClick()
        Backend.idle()
        return reset
    }

    @Test
    fun resetMailIsSentAndLoginReopens() {
        await(auth.createUserWithEmailAndPassword("fan@example.com", "secret1"))
        auth.signOut()
        // The trailing space is trimmed, so the mail goes to the bare address.
        val reset = requestLink("fan@example.com ")
        val mail = auth.outbox.single()
        assertEquals("fan@example.com" to "resetPassword", mail.to to mail.mode)
        assertEquals(LoginActivity::class.java.name, AppHost.started()!!.component!!.className)
        assertTrue(reset.isFinishing)
    }

    @Test
    fun unknownAddressShowsErrorToast() {
        val reset = requestLink("nobody@example.com")
        assertTrue(auth.outbox.isEmpty())
        assertEquals("No account has this e-mail address.", ShadowToast.getTextOfLatestToast())
        // After the failure, the button is enabled again so the user can try another address.
        assertTrue(reset.findViewById<View>(R.id.buttonGetLink).isEnabled)
    }
}
