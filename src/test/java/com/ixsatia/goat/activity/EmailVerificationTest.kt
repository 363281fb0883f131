/*
 * Checks the e-mail verification screen against the fake auth outbox. An unverified e-mail account
 * launched into the app lands on EmailVerificationActivity, and one mail is sent, which is
 * recorded in Global.instance.isEmailVerificationSent. The test then checks that relaunching the
 * app does not send a second mail, that the resend button does, and that once the link in the mail
 * is opened the screen finishes and starts the main screen.
 */
package com.ixsatia.goat.activity

import android.os.Looper
import android.view.View
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.auth
import com.ixsatia.goat.Backend.await
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The verification screen that an unverified e-mail account is sent to. */
@RunWith(RobolectricTestRunner::class)
class EmailVerificationTest {

    @Test
    fun mailIsSentOnceResentOnRequestAndFollowedLinkOpensMainScreen() {
        await(auth.createUserWithEmailAndPassword("fan@example.com", "secret1"))
        val verification = AppHost.launch()
        assertEquals(EmailVerificationActivity::class.java, verification.javaClass)
        assertEquals(listOf("verifyEmail"), auth.outbox.map { it.mode })
        assertTrue(Global.instance.isEmailVerificationSent)
        assertEquals(View.VISIBLE, verification.findViewById<View>(R.id.cl_success).visibility)

        // Coming back to the screen sends no second mail.
        AppHost.launch()
        assertEquals(1, auth.outbox.size)

        verification.findViewById<View>(R.id.buttonResend).performClick()
        Backend.idle()
        assertEquals(2, auth.outbox.size)

        // Three seconds pass with the address still unverified, and the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(verification.isFinishing)
        // Opening the link from the resent mail verifies the address. Within the next seven
        // seconds of main-looper time, the screen notices this and moves on.
        auth.openLink(auth.outbox.last().link)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertTrue(verification.isFinishing)
        assertEquals(TestMainactivity::class.java.name, AppHost.started()!!.component!!.className)
    }
}
