/*
 * Runs the sign-up screen, offering email and password registration plus Google and Facebook
 * sign-in, while the authentication calls themselves are handed to a view-less SignUpFragment that
 * reports back through the SignInListener methods implemented here. Each path that starts a
 * request sets isCallingServer and calls updateUiState to lock the form, and each failure callback
 * clears the flag and unlocks it. Success callbacks leave for TestMainactivity. Google results
 * come back through onActivityResult and are forwarded to the fragment, while Facebook results
 * pass through mCallbackManager. The flag and the error label's visibility are saved and restored
 * when the activity is recreated.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.fragments.SignUpFragment
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.android.synthetic.main.activity_registration.*

class RegistrationActivity : AppCompatActivity(),SignUpFragment.SignInListener {
    // Request code matched in onActivityResult to pick out the Google sign-in result; results with
    // any other code are not forwarded to the fragment.
    private val googleSignInRequestCode = 123
    lateinit var mAuth: FirebaseAuth
    lateinit var mGoogleSignInClient: GoogleSignInClient
    lateinit var gso: GoogleSignInOptions
    lateinit var remoteConfig:FirebaseRemoteConfig
    lateinit var mCallbackManager: CallbackManager
    // Tag used both to add and to look up the SignUpFragment, so the two uses must stay equal.
    private val fragmentTag="tagregfrag"
    lateinit var taskFragmentRegister: SignUpFragment
    // True while a sign-in or sign-up request is in flight; read by updateUiState and saved across
    // recreation.
    var isCallingServer:Boolean=false

    // Finishing after starting the next screen means Back from there does not return to this form.
    override fun onSignInSuccess() {
        startActivity(Intent(this,TestMainactivity::class.java))
        finish()
    }

    // Only the email path stores the entered name in Global before moving on.
    override fun onEmailSignUpSuccess(name: String) {
        Global.instance.setFullName(name)
        startActivity(Intent(this,TestMainactivity::class.java))
        finish()
    }

    // Shows the error label instead of a toast and re-enables the form so the user can pick
    // another method.
    override fun onAccountCollision() {
        textViewErrorLogin.visibility=View.VISIBLE
        isCallingServer=false
        updateUiState()
    }

    override fun onFacebookSignInFailed() {
        isCallingServer=false
        updateUiState()
        Toast.makeText(this,getString(R.string.error_while_facebook_login),Toast.LENGTH_SHORT).show()
    }

    override fun onGoogleSignInFailed() {
        isCallingServer=false
        updateUiState()
        Toast.makeText(this,getString(R.string.error_while_google_login),Toast.LENGTH_SHORT).show()
    }

    override fun onEmailSignUpFailed(errorMessage: String?) {
        val defaultMessage=getString(R.string.reg_failed)
        // Falls back to the generic registration-failed string when the fragment passes a null
        // message.
        val message=errorMessage?:defaultMessage
        isCallingServer=false
        updateUiState()
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is offered to the Facebook callback manager, since the Facebook login
        // button's result also arrives here; the Google branch below runs only for its own request
        // code.
        mCallbackManager.onActivityResult(requestCode,resultCode,data)
        if (requestCode == googleSignInRequestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            taskFragmentRegister.handleGoogleSignInResult(task, mAuth)
        }
    }
    // Back goes explicitly to LoginActivity and finishes this one, rather than returning to
    // whatever screen is below.
    override fun onBackPressed() {
        startActivity(Intent(this,LoginActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        supportActionBar?.title="Login"
        supportActionBar?.hide()

        remoteConfig=FirebaseRemoteConfig.getInstance()
        // Remote config is set up here because the terms link below reads urlPrivacyPolicy from
        // it.
        Global.instance.configureRemoteConfig(remoteConfig)
        val manager = supportFragmentManager
        // After recreation the fragment manager restores the fragment under the same tag, so
        // adding it only when missing avoids a duplicate; commitNow makes it findable on the next
        // line.
        if (manager.findFragmentByTag(fragmentTag) == null) {
            val transaction = manager.beginTransaction()
            transaction.add(SignUpFragment(), fragmentTag)
            transaction.commitNow()
        }
        taskFragmentRegister = manager.findFragmentByTag(fragmentTag) as SignUpFragment
        mAuth = FirebaseAuth.getInstance()
        // Requests the email and an ID token for the web client ID, so the account returned
        // through onActivityResult carries them.
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(getString(R.string.default_web_client_id))
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        signInButton.setSize(SignInButton.SIZE_STANDARD)
        signInButton.setOnClickListener { startGoogleSignIn() }
        imageButtonGoogle.setOnClickListener { startGoogleSignIn() }
        // Must be created before the Facebook button registers with it and before any result
        // reaches onActivityResult, which reads this lateinit field.
        mCallbackManager=CallbackManager.Factory.create()
        loginButton.setReadPermissions("email", "public_profile")
        loginButton.registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.d("tag", "facebook:onSuccess:$loginResult")
                handleFacebookToken(loginResult.accessToken)
            }

            override fun onCancel() {
                // Cancelling the Facebook dialog is treated like an error: the form unlocks and
                // the failure toast is shown.
                onFacebookSignInFailed()
                Log.d("tah", "facebook:onCancel")
            }

            override fun onError(error: FacebookException) {
                Log.d("tah", "facebook:onError", error)
                onFacebookSignInFailed()
            }
        })
        // The custom image button hides the error and locks the form, then clicks the Facebook
        // LoginButton in code so the callback registered above handles the outcome.
        imageButtonFacebook.setOnClickListener{
            textViewErrorLogin.visibility=View.GONE
            isCallingServer=true
            updateUiState()
            loginButton.performClick()
        }
        // On recreation the saved flag and error visibility are restored; the updateUiState call
        // at the end of onCreate then re-applies the locked or unlocked state.
        if (savedInstanceState != null) {
            isCallingServer = savedInstanceState.getBoolean("isCallingServer")
            if (savedInstanceState.getBoolean("textViewErrorLogin")) {
                textViewErrorLogin.visibility = View.VISIBLE
            }
            else{
                textViewErrorLogin.visibility = View.GONE
            }
        } else {
            // On a fresh start any earlier Facebook or Google session is signed out, so the user
            // chooses an account again.
            LoginManager.getInstance()?.logOut()
            mGoogleSignInClient.signOut()
            textViewErrorLogin.visibility = View.GONE
            isCallingServer = false
        }
        textViewTerms.setOnClickListener {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(this, Uri.parse(remoteConfig.getString("urlPrivacyPolicy")))
        }
        buttonRegister?.setOnClickListener {
            val name = editTextName.text.toString().trim()
            val email = editTextEmail.text.toString().trim()
            val originalPassword = editTextPassword.text.toString().trim()
            val confirmPassword = editTextPasswordConfirm.text.toString().trim()
            // Checks run in order and only the first failing one shows a toast; for example, an
            // empty name with a bad email reports only "Enter name". Passwords are trimmed before
            // comparing, so "abc " and "abc" count as matching.
            when {
                name=="" -> Toast.makeText(this,"Enter name",Toast.LENGTH_SHORT).show()
                email=="" -> Toast.makeText(this,"Enter email",Toast.LENGTH_SHORT).show()
                !Global.instance.isValidEmail(email) -> Toast.makeText(this,"Enter valid email",Toast.LENGTH_SHORT).show()
                originalPassword=="" -> Toast.makeText(this,"Enter password",Toast.LENGTH_SHORT).show()
                confirmPassword=="" -> Toast.makeText(this,"Enter confirm password",Toast.LENGTH_SHORT).show()
                originalPassword != confirmPassword -> Toast.makeText(this,"Confirm password",Toast.LENGTH_SHORT).show()
                else ->{
                    textViewErrorLogin.visibility = View.GONE
                    isCallingServer=true
                    updateUiState()
                    taskFragmentRegister.signUpWithEmail(email, originalPassword, name)
                }
            }
        }
        textViewLogin.setOnClickListener {
            val intent=Intent(this,LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        updateUiState()
    }
    // isShown is saved rather than visibility, so it is true only when the label and all its
    // ancestors are visible.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("textViewErrorLogin", textViewErrorLogin.isShown)
        outState.putBoolean("isCallingServer", isCallingServer)
    }
    // Locks the form and shows the progress bar while a server call is running
    private fun updateUiState(){
        // The switch-to-login and terms links are disabled too, and buttons are dimmed to half
        // alpha, so no second request or navigation can start while one runs; the else branch
        // restores each control.
        if (isCallingServer) {
            textViewLogin.isEnabled=false
            buttonRegister.isEnabled=false
            buttonRegister.alpha=0.5f
            editTextName.isEnabled=false
            editTextEmail.isEnabled=false
            editTextPassword.isEnabled=false
            editTextPasswordConfirm.isEnabled=false
            imageButtonGoogle.isEnabled=false
            imageButtonGoogle.alpha=0.5f
            imageButtonFacebook.isEnabled=false
            imageButtonFacebook.alpha=0.5f
            textViewTerms.isEnabled=false
            progressBarLogin.visibility=View.VISIBLE
        } else {
            textViewLogin.isEnabled=true
            editTextName.isEnabled=true
            editTextEmail.isEnabled=true
            editTextPassword.isEnabled=true
            editTextPasswordConfirm.isEnabled=true
            buttonRegister.isEnabled=true
            buttonRegister.alpha=1.0f
            imageButtonGoogle.isEnabled=true
            imageButtonGoogle.alpha=1.0f
            imageButtonFacebook.isEnabled=true
            imageButtonFacebook.alpha=1.0f
            textViewTerms.isEnabled=true
            progressBarLogin.visibility=View.GONE
        }
    }
    private fun startGoogleSignIn(){
        textViewErrorLogin.visibility = View.GONE
        isCallingServer=true
        updateUiState()
        val signInIntent = mGoogleSignInClient.signInIntent
        // The result of this intent comes back to onActivityResult under googleSignInRequestCode.
        startActivityForResult(signInIntent, googleSignInRequestCode)
    }
    private fun handleFacebookToken(token: AccessToken) {
        // The token and FirebaseAuth go to the fragment, and its outcome arrives through the
        // SignInListener callbacks above.
        taskFragmentRegister.signInWithFacebook(token, mAuth)
    }
}
