/*
 * Runs the login screen, which offers email and password, Google and Facebook sign-in, and passes
 * the Firebase work to a TaskFragmentLogin added with no container. That fragment reports back
 * through the SignInListener callbacks. Each start path hides the error text, sets isCallingServer
 * to true and calls updateLoadingState to lock the form. Each failure callback clears the flag and
 * unlocks the form again, while each success callback logs a "login" analytics event and moves to
 * TestMainactivity. The busy flag and the error text's visibility are saved in onSaveInstanceState
 * and read back in onCreate.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentTransaction

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.taskfragment.TaskFragmentLogin
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity(), TaskFragmentLogin.SignInListener {

    // Created in onCreate before loginButton registers its callback; onActivityResult forwards
    // every result to it, so the Facebook callback only fires through that forwarding.
    lateinit var mCallbackManager: CallbackManager

    // Google results are recognised in onActivityResult only by this code; results with any other
    // code skip the Google handling.
    private val googleSignInRequestCode = 123

    // Lets onCreate find the fragment again after recreation, so one instance is reused instead of
    // a second one being added.
    private val fragmentTag = "tagloginfrag"

    lateinit var taskFragmentLogin: TaskFragmentLogin

    lateinit var gso: GoogleSignInOptions

    // True while a sign-in request is pending. Only updateLoadingState reads it for the UI, so
    // every change is paired with a call to that method.
    private var isCallingServer: Boolean = false

    // A collision is reported through the persistent error text instead of a toast, then the form
    // is unlocked.
    override fun onAccountCollision() {
        textViewErrorLogin.visibility = View.VISIBLE
        setCallingServer(false)
        updateLoadingState()
    }

    lateinit var remoteConfig: FirebaseRemoteConfig

    /* Google SignInClient */
    lateinit var mGoogleSignInClient: GoogleSignInClient

    /* FireBase Instance */
    lateinit var mAuth: FirebaseAuth

    // The two branches mirror each other, so a new control must be handled in both. Text links are
    // only disabled, while inputs and buttons are also dimmed to half alpha.
    private fun updateLoadingState() {
        when(isCallingServer) {
            true -> {
                editTextEmail.isEnabled = false
                editTextEmail.alpha = 0.5F

                editTextPassword.isEnabled = false
                editTextPassword.alpha = 0.5F
                textViewForgotPassword.isEnabled = false

                buttonLogin.isEnabled = false
                buttonLogin.alpha = 0.5F

                textViewCreate.isEnabled = false

                imageButtonGoogle.isEnabled = false
                imageButtonGoogle.alpha = 0.5F

                imageButtonFacebook.isEnabled = false
                imageButtonFacebook.alpha = 0.5F

                textViewTerms.isEnabled = false

                progressBarLogin.visibility = ProgressBar.VISIBLE
            }
            false -> {
                editTextPassword.isEnabled = true
                editTextPassword.alpha = 1.0F

                textViewForgotPassword.isEnabled = true

                editTextEmail.isEnabled = true
                editTextEmail.alpha = 1.0F

                textViewCreate.isEnabled = true

                buttonLogin.isEnabled = true
                buttonLogin.alpha = 1.0F

                imageButtonGoogle.isEnabled = true
                imageButtonGoogle.alpha = 1.0F

                imageButtonFacebook.isEnabled = true
                imageButtonFacebook.alpha = 1.0F

                textViewTerms.isEnabled = true

                progressBarLogin.visibility = ProgressBar.GONE
            }
        }
    }

    // Logs state false so email logins can be told apart in analytics from onSignInSuccess, which
    // logs true; finish keeps this screen off the back stack.
    override fun onEmailSignInSuccess() {
        val state = false
        val bundle = Bundle()
        bundle.putBoolean("state", state)
        FirebaseAnalytics.getInstance(this).logEvent("login", bundle)

        val intent =  Intent(this, TestMainactivity::class.java)
        startActivity(intent)
        finish()
    }

    // A null message falls back to "Login Failed" so the toast always has text.
    override fun onEmailSignInError(exception: String?) {
        val exceptionMessage = exception ?: "Login Failed"
        setCallingServer(false)
        updateLoadingState()
        Toast.makeText(this, exceptionMessage, Toast.LENGTH_SHORT).show()
    }

    // Same navigation as email success, but the analytics "state" is true.
    override fun onSignInSuccess() {
        val state = true
        val bundle = Bundle()
        bundle.putBoolean("state", state)
        FirebaseAnalytics.getInstance(this).logEvent("login", bundle)

        val intent =  Intent(this, TestMainactivity::class.java)
        startActivity(intent)
        finish()
    }

    // Uses the Google error string, so it is meant for the Google path; Facebook failures go
    // through onFacebookSignInFailure.
    override fun onSignInFailure() {
        setCallingServer(false)
        updateLoadingState()
        Toast.makeText(this, getString(R.string.error_while_google_login), Toast.LENGTH_SHORT).show()
    }

    override fun onFacebookSignInFailure() {
        setCallingServer(false)
        updateLoadingState()
        Toast.makeText(this, getString(R.string.error_while_facebook_login), Toast.LENGTH_SHORT).show()
    }

    // Only stores the flag and does not refresh the UI; callers follow it with updateLoadingState.
    fun setCallingServer(value: Boolean) {
        isCallingServer = value
    }


    private fun signInWithFacebookToken(accessToken: AccessToken) {
        taskFragmentLogin.signInWithFacebook(accessToken, mAuth)
    }


    // Every result goes to mCallbackManager first whatever its code; the Google task is built only
    // when the request code is 123.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mCallbackManager.onActivityResult(requestCode, resultCode, data)

        if(requestCode == googleSignInRequestCode) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            taskFragmentLogin.handleGoogleSignInResult(task, mAuth)
        }
    }

    // The form is locked before the Google picker opens, so no second request can start while one
    // is pending.
    private fun startGoogleSignIn() {
        textViewErrorLogin.visibility = View.GONE
        setCallingServer(true)
        updateLoadingState()

        val signInIntent = mGoogleSignInClient.signInIntent
        // The result comes back through onActivityResult under googleSignInRequestCode.
        startActivityForResult(signInIntent, googleSignInRequestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        supportActionBar?.setTitle("Login")
        supportActionBar?.hide()

        // Kept in a field because the terms link later reads "urlPrivacyPolicy" from it.
        remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(remoteConfig)

        val fragManager = supportFragmentManager
        // After recreation the fragment manager has already restored the fragment, so it is added
        // only when the tag lookup fails; commitNow makes it findable on the next line straight
        // away.
        if(fragManager.findFragmentByTag(fragmentTag) == null) {
            val ft: FragmentTransaction = fragManager.beginTransaction()
            ft.add(TaskFragmentLogin(), fragmentTag)
            ft.commitNow()
        }
        taskFragmentLogin = fragManager.findFragmentByTag(fragmentTag) as TaskFragmentLogin

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance()

        // Configure Google Sign In
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(getString(R.string.default_web_client_id))
            .build()
        // This client provides the sign-in intent and is also signed out below on a fresh start.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        signInButton.setSize(SignInButton.SIZE_STANDARD)
        signInButton.setOnClickListener {
            startGoogleSignIn()
        }

        imageButtonGoogle.setOnClickListener {
            startGoogleSignIn()
        }

        mCallbackManager = CallbackManager.Factory.create()

        // imageButtonFacebook triggers this button with performClick, so both Facebook entry
        // points use this one registered callback.
        loginButton.setReadPermissions("email", "public_profile")
        loginButton.registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.d("tag", "facebook:onSuccess:$loginResult")
                signInWithFacebookToken(loginResult.accessToken)
            }

            // A cancel is treated like a failure, so the form is unlocked and the Facebook error
            // toast is shown.
            override fun onCancel() {
                onFacebookSignInFailure()

                Log.d("tah", "facebook:onCancel")
            }

            override fun onError(error: FacebookException) {
                Log.d("tah", "facebook:onError", error)
                onFacebookSignInFailure()
            }
        })

        imageButtonFacebook.setOnClickListener {
            textViewErrorLogin.visibility = View.GONE
            setCallingServer(true)
            updateLoadingState()

            loginButton.performClick()
        }
        // do we have a restored instance of this activity
        savedInstanceState?.let {
            // Only the flag is restored here; the updateLoadingState call at the end of onCreate
            // applies it to the controls.
            isCallingServer = it.getBoolean("isCallingServer")
            textViewErrorLogin.run { if(it.getBoolean("textViewErrorLogin")) visibility = View.VISIBLE else visibility = View.GONE }
        } ?: run {
            // If came from anywhere but onSaveInstanceState
            LoginManager.getInstance()?.logOut()
            // With no saved state, both Facebook and Google sessions are signed out, so an earlier
            // account is not reused silently on a fresh login.
            mGoogleSignInClient.signOut()
            textViewErrorLogin.visibility = View.GONE
            isCallingServer = false
        }

        textViewTerms.setOnClickListener {
            // The terms link opens whatever URL remote config currently holds for
            // "urlPrivacyPolicy" in a custom tab.
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(remoteConfig.getString("urlPrivacyPolicy")))
        }

        // finish removes the login screen, so leaving registration does not return here.
        textViewCreate.setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            startActivity(intent)
            finish()
        }

        // Checks run in order (empty email, invalid email, empty password), and only the first
        // failure is toasted. Both fields are trimmed, so a password of "  abc " is sent as "abc",
        // and an all-space password counts as empty.
        buttonLogin?.setOnClickListener {
            val email = editTextEmail.text.toString().trim()
            val password = editTextPassword.text.toString().trim()
            when {
                email == "" -> Toast.makeText(this, "Enter email", Toast.LENGTH_SHORT).show()
                !Global.instance.isValidEmail(email) -> Toast.makeText(this, "Enter valid email", Toast.LENGTH_SHORT).show()
                password == "" -> Toast.makeText(this, "Enter password", Toast.LENGTH_SHORT).show()
                else -> {
                    textViewErrorLogin.visibility = View.GONE
                    setCallingServer(true)
                    updateLoadingState()
                    taskFragmentLogin.signInWithEmail(email, password)
                }
            }
        }

        textViewForgotPassword?.setOnClickListener {
            val intent = Intent(this, PasswordResetActivity::class.java)
            startActivity(intent)
            finish()
        }

        // Runs after both the restore and fresh-start branches, so the controls match
        // isCallingServer either way.
        updateLoadingState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // isShown is true only when the view and all its ancestors are visible and attached, so it
        // can be false even though its own visibility is VISIBLE.
        outState.putBoolean("textViewErrorLogin", textViewErrorLogin.isShown)

        outState.putBoolean("isCallingServer", isCallingServer)
    }

}
