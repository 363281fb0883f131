/*
 * Performs Firebase sign-in by email and password, by Google account or by Facebook token, and
 * routes each asynchronous outcome to the host's `SignInListener`. For Google, the host passes the
 * finished Google sign-in task to `handleGoogleSignInResult`, which extracts the account and
 * exchanges its ID token through `firebaseAuthWithGoogle`. Facebook failures log out of the
 * Facebook SDK, and an account collision gets its own callback. The fragment is retained, and the
 * listener is null while detached, so outcomes arriving then are dropped.
 */
package com.ixsatia.goat.taskfragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider

class TaskFragmentLogin : Fragment() {
    /**
     * The listener is bound in `onAttach` and cleared in `onDetach`. Every callback uses a safe
     * call on it.
     */
    private var listener: SignInListener? = null

    fun getListener(): SignInListener? {
        return listener
    }

    fun signInWithEmail(email: String, password: String) {

        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                if (task.isSuccessful) {
                    listener?.onEmailSignInSuccess()
                    Log.d("tag", "email login success")
                } else {
                    val e: Exception? = task.exception
                    // If sign in fails, display a message to the user.
                    Log.d("tag", "createUserWithEmail:failure", task.exception)
                    var msg: String? = null
                    if (e != null) {
                        // `msg` stays null when the task has no exception or the exception has no
                        // localized message, and the host receives that null.
                        msg = e.localizedMessage?.toString()
                    }
                    listener?.onEmailSignInError(msg)
                }
            }
        }
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context is non-null, so a host lacking `SignInListener` makes this cast throw
        // `ClassCastException`.
        listener = context as SignInListener?
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        retainInstance = true
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount, mAuth: FirebaseAuth) {
        Log.d("tag", "firebaseAuthWithGoogle:" + acct.id)

        // Only the Google ID token is used, and no access token is passed.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        Log.d("tag", "signInWithCredential:success")
                        listener?.onSignInSuccess()
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.d("google auth", "fail")
                        listener?.onSignInFailure()
                    }
                }
            })
    }

    /**
     * A null `completedTask`, or a null account from `getResult`, makes a `!!` throw
     * `NullPointerException`. That exception is caught below and reported as `onSignInFailure`.
     */
    fun handleGoogleSignInResult(
        completedTask: Task<GoogleSignInAccount>?,
        mAuth: FirebaseAuth
    ) {
        try {
            val account: GoogleSignInAccount =
                completedTask!!.getResult(ApiException::class.java)!!
            // Signed in to Google successfully.
            firebaseAuthWithGoogle(account, mAuth)
            // This logs right after the Firebase exchange starts, before its outcome is known.
            Log.d("success", "yes")
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            Log.d("ApiException", "signInResult:failed code=" + e.statusCode)
            // Google sign-in itself failed here, so Firebase is never contacted.
            listener?.onSignInFailure()
        } catch (e: NullPointerException) {
            listener?.onSignInFailure()
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface SignInListener {
        fun onEmailSignInSuccess()
        fun onEmailSignInError(message: String?)
        fun onSignInSuccess()
        fun onSignInFailure()
        /**
         * Only `signInWithFacebook` calls this.
         */
        fun onAccountCollision()
        fun onFacebookSignInFailure()
    }

    fun signInWithFacebook(token: AccessToken, mAuth: FirebaseAuth) {
        val credential: AuthCredential =
            FacebookAuthProvider.getCredential(token.token)
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    // `FirebaseAuthUserCollisionException` means the credential's account already
                    // exists under another sign-in method. That case goes to `onAccountCollision`,
                    // and every other failure goes to `onFacebookSignInFailure`.
                    if (task.isSuccessful) listener?.onSignInSuccess() else if (task.exception is FirebaseAuthUserCollisionException) {
                        // Both failure branches log out of the Facebook SDK before notifying the
                        // host.
                        LoginManager.getInstance().logOut()
                        listener?.onAccountCollision()
                    } else {
                        Log.d("fb auth", "fail")
                        LoginManager.getInstance().logOut()
                        listener?.onFacebookSignInFailure()
                    }
                }
            })
    }
}
