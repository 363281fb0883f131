/*
 * Connects Google, Facebook and email sign-up to Firebase Authentication and reports each outcome
 * to the host through SignInListener. Callers pass in a Google sign-in task, a Facebook access
 * token, or an email, password and name. Each input becomes a Firebase request whose completion
 * listener picks one callback. The listener is set in onAttach and cleared in onDetach, so a
 * result that finishes while no host is attached is dropped by the safe calls.
 */
package com.ixsatia.goat.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider

class SignUpFragment : Fragment() {
    /**
     * Public to read but written only by onAttach and onDetach; every callback goes through ?. so
     * it tolerates the detached null state.
     */
    var listener: SignInListener? = null
        private set
    /**
     * Assigned only inside signUpWithEmail, which uses it right away; the Google and Facebook
     * paths use the FirebaseAuth the caller passes in.
     */
    private lateinit var firebaseAuth: FirebaseAuth

    /**
     * Reached only from handleGoogleSignInResult once a non-null account exists. The result comes
     * back asynchronously and maps to onSignInSuccess or onGoogleSignInFailed.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount, mAuth: FirebaseAuth) {
        Log.d("tag", "firebaseAuthWithGoogle:" + acct.id)

        // Only the ID token is passed; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        Log.d("tag", "signInWithCredential:success")
                        listener?.onSignInSuccess()

                    } else {
                        Log.d("google auth", "fail")
                        listener?.onGoogleSignInFailed()
                    }
                }
    }

    /**
     * Sends the token string to Firebase, which has three outcomes: success calls onSignInSuccess,
     * a user collision calls onAccountCollision, and any other failure calls
     * onFacebookSignInFailed.
     */
    fun signInWithFacebook(token: AccessToken, mAuth: FirebaseAuth) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener {
                    if (it.isSuccessful) {


                        listener?.onSignInSuccess()

                    } else {

                        // A collision means the email already belongs to an account with another
                        // sign-in method. The Facebook session is logged out in both failure
                        // branches, so the next attempt starts a new login.
                        if(it.exception is FirebaseAuthUserCollisionException){
                            LoginManager.getInstance().logOut()
                            listener?.onAccountCollision()
                        }else {

                            Log.d("fb auth", "fail")
                            LoginManager.getInstance().logOut()
                            listener?.onFacebookSignInFailed()
                        }
                    }
                }
    }


    /**
     * Unwraps the Google sign-in task and then hands the account to firebaseAuthWithGoogle; every
     * failure before that point reports onGoogleSignInFailed.
     */
    fun handleGoogleSignInResult(task: Task<GoogleSignInAccount>?, mAuth: FirebaseAuth) {
        try {
            if (task != null) {
                val account = task.getResult(ApiException::class.java)
                    // getResult rethrows a failed sign-in as ApiException, and a null account
                    // throws NullPointerException; both catches below report onGoogleSignInFailed.
                    firebaseAuthWithGoogle(account!!, mAuth)
                    // This is logged as soon as the Firebase request is issued, before its result
                    // is known; the real outcome arrives later in firebaseAuthWithGoogle's
                    // listener.
                    Log.d("success", "yes")

            }else{
                // A null task goes down the same NullPointerException path.
                throw NullPointerException()
            }
        } catch (e: ApiException) {
            // Google Sign In failed, update UI appropriately
            Log.d("ApiException", "signInResult:failed code=" + e.statusCode)
                listener?.onGoogleSignInFailed()

        }catch (e:NullPointerException){
            listener?.onGoogleSignInFailed()
        }

    }

    /**
     * Fetches the FirebaseAuth instance on every call and creates the account; success reports
     * onEmailSignUpSuccess and failure reports onEmailSignUpFailed.
     */
    fun signUpWithEmail(email: String, password: String, name: String) {

        firebaseAuth = FirebaseAuth.getInstance()

        firebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // createUserWithEmailAndPassword takes no display name, so name is handed
                        // back to the listener on success.
                        listener?.onEmailSignUpSuccess(name)
                        Log.d("tag", "email login success")

                    } else {
                        Log.d("tag", "createUserWithEmail:failure", task.exception)
                        // The message is null when the task has no exception or the exception has
                        // no message.
                        listener?.onEmailSignUpFailed(task.exception?.localizedMessage?.toString())
                    }
                }

    }


    /**
     * Each sign-in or sign-up attempt that completes while a host is attached ends in exactly one
     * of these callbacks.
     */
    interface SignInListener {

        fun onSignInSuccess()
        fun onGoogleSignInFailed()
        fun onFacebookSignInFailed()
        fun onAccountCollision()
        fun onEmailSignUpSuccess(name: String)
        fun onEmailSignUpFailed(localizedMessage: String?)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement SignInListener or this cast throws ClassCastException.
        listener = context as SignInListener
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across configuration changes so pending sign-in callbacks reach the listener set by
        // the next onAttach.
        retainInstance = true
    }

    override fun onDetach() {
        super.onDetach()
        // Later completions then find a null listener and skip their callbacks, so a detached host
        // is not called.
        listener = null

    }

}
