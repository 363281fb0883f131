/*
 * Asks Firebase Auth to send the signed-in user a verification mail and reports the outcome to the
 * host activity through VerificationEmailListener, which onAttach takes from the host and onDetach
 * clears. On success it records the send in Global before telling the host, so Global already
 * holds the send when the host hears of it.
 */
package com.ixsatia.goat.taskfragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.ixsatia.goat.Global

class TaskFragmentVerification : Fragment() {

    interface VerificationEmailListener {

        fun onVerificationEmailSent()
        fun onVerificationEmailFailed()

    }

    private var cache : HashMap<*, *>? = null

    private var listener: VerificationEmailListener? = null

    fun getListener() : VerificationEmailListener? {

        return listener

    }

    /**
     * Sends the signed-in user the verification mail (the screen's first send and its resend);
     * onVerificationEmailSent reports the mail sent. Does nothing, and calls no
     * listener, when no user is signed in or the request is null.
     */
    fun sendVerificationEmail() {

        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser

        if (user != null) {

            val request = user.sendEmailVerification()

            request?.addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {

                    if (task.isSuccessful) {

                        // Recorded before the listener call, so code in onVerificationEmailSent
                        // can already read the new state from Global.
                        Global.instance.markEmailVerificationSent()

                        getListener()?.onVerificationEmailSent()

                    } else {

                        // On failure Global is left unchanged.
                        Log.d("tag", "${task.exception?.localizedMessage.toString()}" + "")

                        getListener()?.onVerificationEmailFailed()

                    }


                }


            })

        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity must implement VerificationEmailListener; otherwise this cast throws
        // ClassCastException.
        listener = context as VerificationEmailListener

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The instance survives re-creation, so a send still in flight reports to the host
        // attached when it completes, and to no one if none is attached.
        retainInstance = true


    }

    override fun onDetach() {

        super.onDetach()

        listener = null

    }

    fun clearCache() {

        cache?.clear()

    }

    override fun onDestroyView() {

        super.onDestroyView()

        clearCache()

    }

}
