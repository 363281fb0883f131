package com.ixsatia.goat.fragments

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.facebook.a
import com.facebook.login.m
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.ixsatia.goat.Global

class FacebookLoginFragment : Fragment() {
    private var listener: FacebookLoginListener? = null

    fun getListener(): FacebookLoginListener? {
        return listener
    }

    fun loginWithFacebook(token: a, mAuth: FirebaseAuth) {
        val credential = FacebookAuthProvider.getCredential(token.n())

        mAuth.currentUser?.y1(credential)?.addOnCompleteListener { task ->
            if (task.r()) {
                Global.getInstance().markFbLinked()
                listener?.onSignInSuccess()
            } else {
                m.e().q()
                listener?.onSignInFailure()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as FacebookLoginListener?
    }

    override fun n0(bundle: Bundle?) {
        super.n0(bundle)
        A1(true)
    }

    override fun v0() {
        super.v0()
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
