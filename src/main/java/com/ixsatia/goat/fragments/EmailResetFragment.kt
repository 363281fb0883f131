/*
 * Requests a Firebase password-reset email for a given address and reports the outcome to the
 * hosting activity through EmailResetListener. The listener is bound in onAttach and cleared in
 * onDetach, and the fragment is retained so one instance outlives activity recreation.
 */
package com.ixsatia.goat.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

class EmailResetFragment : Fragment() {
    /**
     * Non-null only between onAttach and onDetach, so a result that arrives while detached is
     * dropped by the safe calls.
     */
    private var listener: EmailResetListener? = null

    fun getListener(): EmailResetListener? {
        return listener
    }

    fun sendPasswordResetEmail(email: String) {

        // The completion callback runs later. Success calls onPasswordResetSent, and failure
        // passes the exception's localized message, which is null when there is no exception or
        // message.
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    listener?.onPasswordResetSent()
                    Log.d("tag", "email login success")
                } else {
                    val e: Exception? = task.exception
                    Log.d("tag", "createUserWithEmail:failure", task.exception)
                    var msg: String? = null
                    if (e != null) {
                        msg = e.localizedMessage?.toString()
                    }
                    listener?.onPasswordResetError(msg)
                }
            }
        }
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement EmailResetListener, or this cast throws ClassCastException.
        listener = context as EmailResetListener?
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Keeping the instance across configuration changes lets a pending result reach the newly
        // attached activity through the refreshed listener.
        retainInstance = true
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface EmailResetListener {
        fun onPasswordResetSent()
        fun onPasswordResetError(message: String?)
    }
}
