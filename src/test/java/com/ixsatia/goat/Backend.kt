/*
 * Seeds the Firebase services the app reads (Auth accounts, Firestore documents, Storage files),
 * serves local HTTP pages, and lets a test wait for the resulting tasks. Every helper that starts
 * a Task ends in await, which drains the main looper and then reads the result, so a test can
 * treat these calls as blocking. Several helpers read auth.currentUser (storeUser, completeProfile
 * and storePost's default userId), so a sign-in must come first.
 */
package com.ixsatia.goat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** What tests put into the stand-ins, as the services would hold it, and a way to wait for them. */
object Backend {
    /**
     * Getters, not stored values, so each use asks for the current default instance.
     */
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    /**
     * Club fields shared by tests, which combine them with + to build a user document.
     */
    val team = mapOf("club" to "Arsenal", "club_id" to "1", "club_pic" to "teams/1.png")

    /** Runs what is queued on the main thread, where the stand-ins complete their work. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T> await(task: Task<T>): T? {
        idle()
        // task.result throws IllegalStateException if the task is still not complete after idling,
        // and rethrows wrapped if it failed.
        return task.result
    }

    /** Signs in with a Google account; an empty name leaves the account without a profile. */
    fun signInWithGoogle(name: String = "Fan", email: String = "fan@example.com"): String {
        // The token given to registerGoogleAccount is the one presented as the credential below,
        // which lets the sign-in find this account.
        auth.registerGoogleAccount("token-$email", email, name)
        await(auth.signInWithCredential(GoogleAuthProvider.getCredential("token-$email", null)))
        return auth.currentUser!!.uid
    }

    fun completeProfile(name: String = "Fan") = await(auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder()
        .setDisplayName(name).setPhotoUri(Uri.parse("gs://goat-app.appspot.com/profile/p.jpg")).build()))

    /**
     * set replaces the whole document, so each call drops fields that an earlier call stored.
     */
    fun storeUser(fields: Map<String, Any>) =
        await(db.collection("users").document(auth.currentUser!!.uid).set(fields))

    /** A signed-in user with a name, a photo and a team, as the main screen expects. */
    fun signInWithTeam(name: String = "Fan"): String {
        val uid = signInWithGoogle(name)
        completeProfile(name)
        // The name pair is added last, and + keeps the right-hand value for a duplicate key, so it
        // overrides any name in team.
        storeUser(team + ("name" to name))
        return uid
    }

    /**
     * Seconds since the epoch minus minutes*60 with zero nanoseconds; for example minutes 5 gives
     * now minus 300 s. 60L makes the product a Long.
     */
    fun minutesAgo(minutes: Int) = Timestamp(System.currentTimeMillis() / 1000 - minutes * 60L, 0)

    /** A post as the server completes it (is_updated, name, club, time), by default the signed-in user's. */
    fun storePost(id: String, minutes: Int, fields: Map<String, Any> = emptyMap(), userId: String = auth.currentUser!!.uid) =
        await(db.collection("chatroom/global/messages").document(id).set(mapOf("user_id" to userId, "name" to "Ann",
            "club" to "Arsenal", "text_new" to "post $id", "time" to minutesAgo(minutes), "is_updated" to true,
            "is_report_block" to false, "is_deleted" to false) + fields))

    /**
     * The path is taken from the storage root, for example teams/1.png.
     */
    fun storeFile(path: String, bytes: ByteArray) = await(FirebaseStorage.getInstance().reference.child(path).putBytes(bytes, null))

    /** A PNG picture of the given size. */
    fun png(width: Int, height: Int): ByteArray = java.io.ByteArrayOutputStream().also {
        // The pixels are left at their initial value, so the size is what tells pictures apart in
        // the tests.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Serves on this machine what page gives for each path (null: not found); the test stops it when done. */
    fun serve(page: (path: String) -> ByteArray?): HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val body = page(exchange.requestURI.path)
            // A length of -1 means no response body, which fits the 404; otherwise the length is
            // the exact byte count.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // use closes the body stream, which ends the exchange even when nothing was written.
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }

    /** What Google's sign-in screen returns for an account: its id token, which the Auth stand-in knows. */
    fun googleSignInResult(name: String, email: String): Intent {
        auth.registerGoogleAccount("token-$email", email, name)
        // The account is built from JSON through GoogleSignInAccount.zaa. Its tokenId must equal
        // the token registered above, and expirationTime is one hour from now in seconds.
        val account = GoogleSignInAccount.zaa(JSONObject().put("tokenId", "token-$email").put("email", email)
            .put("displayName", name).put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
            .put("obfuscatedIdentifier", email).put("grantedScopes", org.json.JSONArray()).toString())
        return Intent().putExtra("googleSignInAccount", account)
    }

    /** Answers the Facebook login screen that activity opened, as Facebook does: with an access token for the account. */
    fun answerFacebookLogin(activity: Activity, name: String, email: String) {
        auth.registerFacebookAccount("fb-$email", email, name)
        // Reading the started-for-result intent removes it from the queue, so each call answers
        // one login.
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        val request = login.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("fb-$email", FacebookSdk.getApplicationId(), email, listOf("email", "public_profile"),
            null, null, null, null, null, null)
        // createTokenResult is not public, so it is called by reflection with its exact parameter
        // types; a different signature fails here with NoSuchMethodException.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        // Delivers RESULT_OK with the result under the login fragment's result key, then idles so
        // the sign-in that follows completes.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        idle()
    }
}
