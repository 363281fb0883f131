/*
 * Links a Facebook login to the Firebase user who is already signed in. The activity closes at
 * once if the user's providers already include both Google and Facebook. Otherwise a tapped image
 * button marks a request as in flight, disables itself and clicks a hidden Facebook LoginButton.
 * The resulting token is handed to a retained TaskFragmentLinkAccount, and the outcome comes back
 * through the FacebookLoginListener methods. The callingServer flag drives the button state and is
 * kept across recreation through the saved-instance bundle.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.ixsatia.goat.R
import com.ixsatia.goat.taskfragment.TaskFragmentLinkAccount

class LinkFacebookActivity : AppCompatActivity(),
        TaskFragmentLinkAccount.FacebookLoginListener {
    /**
     * The same tag is used to add the fragment and to look it up, so a recreated activity finds
     * the existing fragment.
     */
    private val fragmentTag = "taglinkfbfrag"
    /**
     * True while a login or link request is in flight, and restored from saved state in onCreate.
     */
    private var callingServer: Boolean = false

    lateinit var firebaseAuth: FirebaseAuth
    lateinit var callbackManager: CallbackManager
    /**
     * Assigned in onCreate only after the already-linked check, so it stays uninitialized when the
     * activity finishes early.
     */
    lateinit var taskFragment: TaskFragmentLinkAccount

    /**
     * The token goes to the retained fragment rather than being handled here, so the request is
     * not tied to this activity instance.
     */
    private fun linkWithAccessToken(token: AccessToken) {
        taskFragment.loginWithFacebook(token, firebaseAuth)
    }

    /**
     * Disabled at half opacity with the spinner shown while a request is in flight. The view only
     * refreshes when this is called after callingServer changes.
     */
    private fun updateLoginButtons() {
        if (callingServer) {
            findViewById<ImageButton>(R.id.imageButtonFacebook).isEnabled = false
            findViewById<ImageButton>(R.id.imageButtonFacebook).alpha = 0.5f
            findViewById<ProgressBar>(R.id.progressBarLogin).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.imageButtonFacebook).isEnabled = true
            findViewById<ImageButton>(R.id.imageButtonFacebook).alpha = 1f
            findViewById<ProgressBar>(R.id.progressBarLogin).visibility = View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Logs link_facebook with linked=true and closes the screen. callingServer is not reset
     * because the activity is finishing.
     */
    override fun onSignInSuccess() {
        val bundle = Bundle()
        bundle.putBoolean("linked", true)
        FirebaseAnalytics.getInstance(this).logEvent("link_facebook", bundle)
        Toast.makeText(this, getString(R.string.facebook_linked), Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Also reached when Facebook login is cancelled or fails. The button is re-enabled so the user
     * can retry.
     */
    override fun onSignInFailure() {
        val bundle = Bundle()
        bundle.putBoolean("linked", false)
        FirebaseAnalytics.getInstance(this).logEvent("link_facebook", bundle)
        Toast.makeText(this, getString(R.string.facebook_linking_failed), Toast.LENGTH_LONG).show()
        callingServer = false
        updateLoginButtons()
    }

    /**
     * Only sets the flag, so callers must call updateLoginButtons afterwards.
     */
    fun setCallingServer(callingServer: Boolean) {
        this.callingServer = callingServer
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Facebook login results arrive here and must be forwarded to the callback manager, or the
        // callback registered in onCreate never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link_facebook)
        val ab = supportActionBar
        if (ab != null) {
            ab.setTitle("Link Facebook")
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
        }
        var isLinked = false
        var isValidLink = false
        // A signed-in Firebase user is required; the call throws if there is none.
        val currentUser = FirebaseAuth.getInstance().currentUser!!

        currentUser.providerData.forEach {
            if (it.providerId == GoogleAuthProvider.PROVIDER_ID)
                isValidLink = true
            if (it.providerId == FacebookAuthProvider.PROVIDER_ID)
                isLinked = true
        }

        // The screen exits only when both providers are present. A user with Facebook but no
        // Google provider still reaches the linking UI.
        if (isLinked && isValidLink) {
            Toast.makeText(this, getString(R.string.facebook_already_linked), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Find the retained fragment on activity restarts
        val fm = supportFragmentManager
        // commitNow makes the new fragment findable immediately by the lookup that follows.
        if (fm.findFragmentByTag(fragmentTag) == null) {
            fm.beginTransaction().apply {
                add(TaskFragmentLinkAccount(), fragmentTag)
                commitNow()
            }
        }

        taskFragment = fm.findFragmentByTag(fragmentTag) as TaskFragmentLinkAccount

        firebaseAuth = FirebaseAuth.getInstance()

        // Initialize Facebook Login button
        callbackManager = CallbackManager.Factory.create()
        findViewById<com.facebook.login.widget.LoginButton>(R.id.loginButton).setReadPermissions("email", "public_profile")
        // On success the token is passed on for linking. Cancel and error both go through
        // onSignInFailure, which resets the button.
        findViewById<com.facebook.login.widget.LoginButton>(R.id.loginButton)
                .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        Log.d("tag", "facebook:onSuccess:$loginResult")
                        linkWithAccessToken(loginResult.accessToken)
                    }

                    override fun onCancel() {
                        Log.d("tah", "facebook:onCancel")
                        onSignInFailure()
                    }

                    override fun onError(error: FacebookException) {
                        Log.d("tah", "facebook:onError", error)
                        onSignInFailure()
                    }
                })

        // Set up the custom facebook sign in button
        findViewById<ImageButton>(R.id.imageButtonFacebook).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The flag and UI are updated before the hidden button is clicked, so the
                        // button is already disabled against repeat taps.
                        setCallingServer(true)
                        updateLoginButtons()
                        findViewById<com.facebook.login.widget.LoginButton>(R.id.loginButton).performClick()
                    }
                })

        // Restored before updateLoginButtons runs, so the spinner and disabled button survive a
        // rotation during a request.
        if (savedInstanceState != null)
            callingServer = savedInstanceState.getBoolean("isCallingServer")
        else
            callingServer = false

        updateLoginButtons()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isCallingServer", callingServer)
    }
}
