/*
 * Links a Facebook access token to the Firebase user who is already signed in, and reports the
 * result to the host through `FacebookLoginListener`. The fragment is retained, and the listener
 * is bound in `onAttach` and cleared in `onDetach`, so an outcome that arrives while detached is
 * lost.
 */
package com.ixsatia.goat.taskfragment

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.ixsatia.goat.Global

class TaskFragmentLinkAccount : Fragment() {
    private var listener: FacebookLoginListener? = null

    fun getListener(): FacebookLoginListener? {
        return listener
    }

    fun loginWithFacebook(token: AccessToken, mAuth: FirebaseAuth) {
        val credential = FacebookAuthProvider.getCredential(token.token)

        // With no signed-in user, the safe calls skip linking entirely, and no callback fires. On
        // failure, the Facebook session is logged out before the host is told.
        mAuth.currentUser?.linkWithCredential(credential)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The linked mark is recorded even when no listener is attached to hear the
                // success.
                Global.instance.markFbLinked()
                listener?.onSignInSuccess()
            } else {
                LoginManager.getInstance().logOut()
                listener?.onSignInFailure()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context is non-null, so a host that doesn't implement the interface makes this cast
        // throw `ClassCastException`.
        listener = context as FacebookLoginListener?
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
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
    interface FacebookLoginListener {
        fun onSignInSuccess()
        fun onSignInFailure()
    }
}
