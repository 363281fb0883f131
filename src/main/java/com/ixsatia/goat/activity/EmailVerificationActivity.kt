/*
 * Waits for the signed-in user to verify their email, then opens the main screen. A headless task
 * fragment sends the verification mail; its callbacks set state to one of three int constants, and
 * updateStateViews shows the matching layout. Separately, verifyPoller reloads the user every 3
 * seconds from onCreate until onDestroy removes it. On success it logs an analytics event, starts
 * TestMainactivity and finishes. The state value is saved so recreation shows the same panel
 * without sending again.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.taskfragment.TaskFragmentVerification

import kotlinx.android.synthetic.main.activity_email_verification.*

class EmailVerificationActivity : AppCompatActivity(), TaskFragmentVerification.VerificationEmailListener {
    // Shows loading, success or error from the fragment's mail-send results, and polls the current
    // user until verified, then opens the main screen.
    lateinit var taskFragmentVerification: TaskFragmentVerification
    // Lets a recreated activity reuse the fragment already in the manager instead of adding
    // another.
    val fragmentTag = "tagverfrag"
    val stateLoading = 1
    private val stateSuccess = 2
    private val stateError = 3
    var state = stateLoading

    override fun onVerificationEmailSent() {
        state = stateSuccess
        updateStateViews()
    }

    override fun onVerificationEmailFailed() {
        state = stateError
        updateStateViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_verification)
        supportActionBar?.hide()


        val fragmentManager = supportFragmentManager
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            val fragment = TaskFragmentVerification()
            // commitNow makes the fragment findable on the next line before the cast.
            supportFragmentManager.beginTransaction().add(fragment,fragmentTag).commitNow()
        }

        taskFragmentVerification = supportFragmentManager.findFragmentByTag(fragmentTag) as TaskFragmentVerification

        if (savedInstanceState != null) {
            // getInt returns 0 for a missing key; 0 matches no branch in updateStateViews, so the
            // panels would stay as the layout sets them.
            state = savedInstanceState.getInt("state")
        }

        // Resend and retry do the same thing: show loading and ask the fragment for another mail.
        buttonResend?.setOnClickListener {
            state = stateLoading
            updateStateViews()
            taskFragmentVerification.sendVerificationEmail()
        }

        buttonRetry?.setOnClickListener {
            state = stateLoading
            updateStateViews()
            taskFragmentVerification.sendVerificationEmail()
        }

        // Only on first start: if the verification was already sent, success is shown without
        // another send. On recreation the restored state is kept and nothing new starts.
        if (savedInstanceState == null) {
            if (Global.instance.isEmailVerificationSent) {
                state = stateSuccess
            } else {
                state = stateLoading
                taskFragmentVerification.sendVerificationEmail()
            }
        }
        updateStateViews()
        startPolling()
    }

    private fun startPolling() {
        // A delay of 0 queues the first check on the main thread right after onCreate returns;
        // later checks are posted through handler.
        Handler().postDelayed(verifyPoller, 0)
    }

    // Reloads the user every 3 seconds and opens the main screen once verified
    private val verifyPoller = object : Runnable {
        override fun run() {
            val auth = FirebaseAuth.getInstance()
            // reload() finishes in the background, so the check below reads the state as it was
            // last loaded, and a new verification is seen on a later tick.
            auth.currentUser?.reload()
            runOnUiThread {
                val auth = FirebaseAuth.getInstance()
                // Requires a signed-in user; with none, the !! throws.
                val verified = auth.currentUser?.isEmailVerified!!
                if (verified) {
                    val bundle = Bundle()
                    bundle.putBoolean("verified", true)
                    FirebaseAnalytics.getInstance(this@EmailVerificationActivity).logEvent("email_verification", bundle)
                    val intent = Intent(this@EmailVerificationActivity, TestMainactivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
            // Reposted every 3000 ms whether or not the user was verified; only onDestroy stops
            // it.
            handler.postDelayed(this, 3000)
        }
    }

    // Declared after verifyPoller but read only when run() executes, by which time it is set.
    val handler = Handler()

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(verifyPoller)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("state", state)
    }

    private fun updateStateViews() {
        // Exactly one of the three panels is visible for each known state; the when has no else.
        when (state) {
            stateLoading -> {
                cl_error.visibility = View.GONE
                cl_loading.visibility = View.VISIBLE
                cl_success.visibility = View.GONE
            }
            stateSuccess -> {
                cl_error.visibility = View.GONE
                cl_loading.visibility = View.GONE
                cl_success.visibility = View.VISIBLE
            }
            stateError -> {
                cl_error.visibility = View.VISIBLE
                cl_loading.visibility = View.GONE
                cl_success.visibility = View.GONE
            }
        }


    }
}
