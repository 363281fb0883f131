/*
 * Runs the password reset screen: it checks the typed email, passes it to an EmailResetFragment
 * that sends the reset request, and reacts to that fragment's success and error callbacks. The
 * isCallingServer flag records whether a request is in flight. updateLoadingState turns that flag
 * into the UI, disabling input and showing the progress bar while a request runs. The flag is
 * saved in onSaveInstanceState and restored in onCreate, so the loading state survives recreation.
 * Success and back both lead to LoginActivity and finish this activity.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.fragments.EmailResetFragment

class PasswordResetActivity : AppCompatActivity(), EmailResetFragment.EmailResetListener {
    /**
     * The fragment is looked up by this tag after recreation, so onCreate adds only one instance.
     */
    private val fragmentTag = "tagresetfrag"
    lateinit var taskFragmentPasswordReset: EmailResetFragment
    /**
     * Set just before a request starts and cleared only by the error callback.
     */
    private var isCallingServer = false

    /**
     * Called by the fragment on success: it logs "password_reset" with reset=true, then moves to
     * login; the flag is not cleared because the activity finishes.
     */
    override fun onPasswordResetSent() {
        val params = Bundle()
        params.putBoolean("reset", true)
        FirebaseAnalytics.getInstance(this).logEvent("password_reset", params)
        val successToast = Toast.makeText(this, "Link sent successfully." +
                "Check your email for password reset link", Toast.LENGTH_LONG)
        successToast.show()

        val loginActivityIntent = Intent(this, LoginActivity::class.java)
        startActivity(loginActivityIntent)
        finish()
    }

    override fun onPasswordResetError(error: String?) {
        // The generic text is used only when the fragment passes a null error; the same text goes
        // to the toast and to the analytics "message".
        var message = "Sending link failed"
        if (error != null)
            message = error

        // Clearing the flag re-enables the field and button so the user can retry.
        isCallingServer = false
        updateLoadingState()
        val params = Bundle()
        params.putBoolean("reset", false)
        params.putString("message", message)
        FirebaseAnalytics.getInstance(this).logEvent("password_reset", params)
        val failedToast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        failedToast.show()
    }

    /**
     * Back always opens a new LoginActivity instead of returning to whatever screen was below.
     */
    override fun onBackPressed() {
        val loginActivityIntent = Intent(this, LoginActivity::class.java)
        startActivity(loginActivityIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
        var actionBar = getSupportActionBar()
        if (actionBar != null) {
            actionBar.hide()
        }

        val fragmentManager = supportFragmentManager
        // commitNow adds the fragment at once, so the lookup on the next lines finds it and the
        // cast does not fail on null.
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            val fragTransaction = fragmentManager.beginTransaction()
            fragTransaction.add(EmailResetFragment(), fragmentTag)
            fragTransaction.commitNow()
        }
        taskFragmentPasswordReset = fragmentManager.findFragmentByTag(fragmentTag) as EmailResetFragment

        // A recreated activity keeps the loading state of a request that was still running.
        if (savedInstanceState != null)
            isCallingServer = savedInstanceState.getBoolean("isCallingServer")
        else
            isCallingServer = false


        val buttonGetLink = findViewById<Button>(R.id.buttonGetLink)
        if (buttonGetLink != null) {
            buttonGetLink?.setOnClickListener {
                val editTextEmail = findViewById<EditText>(R.id.editTextEmail)
                val email = editTextEmail.getText().toString()
                val trimmedEmail = email.trim()
                // An input of only spaces trims to empty and is rejected here, before the format
                // check.
                if (trimmedEmail == "") {
                    val emailToast = Toast.makeText(
                        this,
                        "Enter email", Toast.LENGTH_SHORT
                    )
                    emailToast?.show()
                    return@setOnClickListener
                }

                var isValid = Global.instance.isValidEmail(trimmedEmail)
                if (!isValid) {
                    var emailToast = Toast.makeText(
                        this,
                        "Enter valid email", Toast.LENGTH_SHORT
                    )
                    emailToast?.show()

                    return@setOnClickListener
                }

                // The UI is locked before the request is sent, so a second tap cannot send another
                // request.
                isCallingServer = true
                updateLoadingState()
                taskFragmentPasswordReset.sendPasswordResetEmail(trimmedEmail)
            }
        }
        // Applies the flag once the views exist; for example, after a rotation during a request,
        // the field stays disabled.
        updateLoadingState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isCallingServer", isCallingServer)
    }

    /**
     * Only the flag decides the state: true gives a disabled field, a button at 0.5 alpha and a
     * visible progress bar; false reverses all three.
     */
    private fun updateLoadingState() {
        if (isCallingServer) {
            val editTextEmail = findViewById<EditText>(R.id.editTextEmail)
            editTextEmail.setEnabled(false)
            val buttonGetLink = findViewById<Button>(R.id.buttonGetLink)
            buttonGetLink.setEnabled(false)
            buttonGetLink.setAlpha(0.5f)
            val progressBarLogin = findViewById<ProgressBar>(R.id.progressBarLogin)
            progressBarLogin.setVisibility(View.VISIBLE)
        } else {
            val editTextEmail = findViewById<EditText>(R.id.editTextEmail)
            editTextEmail.setEnabled(true)
            val buttonGetLink = findViewById<Button>(R.id.buttonGetLink)
            buttonGetLink.setEnabled(true)
            buttonGetLink.setAlpha(1f)
            val progressBarLogin = findViewById<ProgressBar>(R.id.progressBarLogin)
            progressBarLogin.setVisibility(View.GONE)
        }
    }
}
