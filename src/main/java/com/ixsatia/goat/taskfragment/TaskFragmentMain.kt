/*
 * Performs start-up checks for the signed-in user in a retained fragment, reporting to the host
 * through `UserDataListener`. `checkTeamMembership` routes the user to email not verified, profile
 * incomplete, team found or no team, reading the users document from the local cache only.
 * `syncUserData` refreshes that document from the server, stores a changed FCM token, and keeps
 * one snapshot listener that reports `is_banned`. `db` and `remoteConfig` are set in `onCreate`,
 * and the token callback uses `db`, so `onCreate` must run before `syncUserData`.
 */
package com.ixsatia.goat.taskfragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserInfo
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Source
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global

class TaskFragmentMain : Fragment() {
    private var listener: UserDataListener? = null
    /**
     * This holds at most one ban listener. `syncUserData` replaces it, and `onDestroy` removes it.
     */
    private var banRegistration: ListenerRegistration? = null

    fun checkTeamMembership() {
        val mAuth: FirebaseAuth = FirebaseAuth.getInstance()
        val emailVerified: Boolean? = mAuth.currentUser?.isEmailVerified
        val db: FirebaseFirestore = FirebaseFirestore.getInstance()

        // With no signed-in user, `toString` on the null uid gives the text "null", which is then
        // used as a document id.
        val mUid: String =
            (FirebaseAuth.getInstance().currentUser?.uid).toString()

        val photo: Uri? = mAuth.currentUser?.photoUrl
        val displayName: String? = mAuth.currentUser?.displayName
        // set when one of the user's providers is email and password
        var passwordProvider: Int = 0
        for (profile: UserInfo in mAuth.currentUser?.providerData ?: emptyList()) {
            if (profile.providerId == "password") {
                passwordProvider = 1
            }
        }
        // `emailVerified == false` is false for null, so with no user this branch is skipped. The
        // photo then is null, and the next branch reports `onNotLoggedIn`.
        if (passwordProvider == 1 && emailVerified == false) {
            listener?.onEmailNotVerified()
        } else if ((photo == null) || (displayName == "")) {
            listener?.onNotLoggedIn()
        } else {
            // `Source.CACHE` never contacts the server. If the document isn't cached, the read
            // fails and the failure listener reports `onNoTeam`.
            db.collection("users").document(mUid).get(Source.CACHE)
                .addOnSuccessListener(OnSuccessListener<DocumentSnapshot?> { documentSnapshot ->
                    if (documentSnapshot != null) {
                        // All three club fields must be non-null and non-empty. For example, club
                        // "A", club_id "" and club_pic "p" fails the second test and gives
                        // `onNoTeam`.
                        if ((!(documentSnapshot.getString("club") == "")) &&
                            (!(documentSnapshot.getString("club_id") == "")) &&
                            (!(documentSnapshot.getString("club_pic") == "")) &&
                            (documentSnapshot.getString("club") != null) && (documentSnapshot.getString(
                                "club_id"
                            ) != null) &&
                            (documentSnapshot.getString("club_pic") != null)
                        ) {
                            listener?.onTeamFound()
                        } else {
                            listener?.onNoTeam()
                            Log.d("tag", "no team stored")
                        }
                    } else {
                        listener?.onNoTeam()
                        Log.d("tag", "no team stored no such doc")
                    }
                })
                .addOnFailureListener(OnFailureListener { exception ->
                    listener?.onNoTeam()
                    Log.d("tag", "failed$exception")
                })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as UserDataListener?
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        retainInstance = true

        db = FirebaseFirestore.getInstance()
        remoteConfig = FirebaseRemoteConfig.getInstance()

        Global.instance.configureRemoteConfig(remoteConfig)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ban listener is removed only when the fragment is destroyed, not on detach. A ban
        // seen while detached finds `listener` null and is not delivered.
        banRegistration?.remove()
    }

    /*
    Updates the user's FCM token and listens for the user being banned.
     */
    fun syncUserData() {
        val users = FirebaseFirestore.getInstance()

        val mAuth: FirebaseAuth = FirebaseAuth.getInstance()
        val mUser: FirebaseUser? = mAuth.currentUser
        // With no user this is "null", so every document path below becomes users/null.
        val uid: String = mUser?.uid.toString()

        // A successful server read also updates the local cache that the `Source.CACHE` reads here
        // and in `checkTeamMembership` rely on.
        users.collection("users").document(uid)
            .get(Source.SERVER) // note: fire-and-forget. We do not care about later errors.
            .addOnSuccessListener(NoOpFirestoreListener.Companion.instance)


        val firebaseInstanceId =
            FirebaseInstanceId.getInstance()
        firebaseInstanceId.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    Log.d(
                        "tag", "getInstanceId failed", task.exception
                    )
                    return
                }
                // Get new Instance ID token
                val token: String? = task.result?.token
                Log.d("token", if (token != null) "token received" else "null")
                // The cache read is tried first, and the server read runs only if it fails.
                db.collection("users").document(uid)
                    .get(
                        Source.CACHE
                    )
                    .addOnSuccessListener(FcmTokenUpdateListener(token))
                    // Not cached yet (first sign-in on this device): read the server's copy.
                    .addOnFailureListener { db.collection("users").document(uid).get(Source.SERVER).addOnSuccessListener(FcmTokenUpdateListener(token)) }
            }
        }
        )

        // Updating the query to listen for changes on the user's profile. Should detect when a user
        // has been banned.
        val colRef: CollectionReference = FirebaseFirestore.getInstance().collection("users")
        val mAuth2: FirebaseAuth = FirebaseAuth.getInstance()
        val mUser2: FirebaseUser? = mAuth2.currentUser
        val mUid =
            (mUser2?.uid).toString()

        val docRef: DocumentReference = colRef.document(mUid)

        // The previous registration is removed first, so repeated calls leave a single active
        // listener.
        banRegistration?.remove()
        banRegistration = docRef.addSnapshotListener(object : EventListener<DocumentSnapshot> {
            override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.d("tag", "Listen failed.", e)
                    return
                }
                // Snapshots served from cache are ignored, so only server-confirmed data can
                // report a ban.
                if (snapshot != null && snapshot.exists() && !snapshot.metadata.isFromCache) {
                    val isBanned = snapshot.getBoolean("is_banned")
                    // A missing `is_banned` field, or the value false, reports nothing.
                    if (isBanned != null && isBanned) {
                        // user is banned
                        listener?.onBanned()
                    }
                }
            }
        })
    }

    fun getListener(): UserDataListener? {
        return listener
    }

    /**
     * `db` is assigned in `onCreate` and must be set before the token callback in `syncUserData`
     * runs.
     */
    lateinit var db: FirebaseFirestore
    lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface UserDataListener {
        fun onNoTeam()
        fun onTeamFound()
        fun onEmailNotVerified()
        fun onNotLoggedIn()
        fun onBanned()
    }

    /**
     * One shared instance serves every fire-and-forget read.
     */
    private class NoOpFirestoreListener : OnSuccessListener<DocumentSnapshot?> {
        override fun onSuccess(documentSnapshot: DocumentSnapshot?) {}

        companion object {
            val instance: NoOpFirestoreListener =
                NoOpFirestoreListener()
        }
    }

    private class FcmTokenUpdateListener(private val token: String?) :
        OnSuccessListener<DocumentSnapshot?> {
        override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
            if (documentSnapshot != null) {
                // check if token is already stored
                val storedToken: String? =
                    documentSnapshot.getString("fcm_token")
                // The nullable `equals` treats two nulls as equal. For example, a stored null and
                // a token "abc" don't match, so an update is attempted.
                if (!storedToken.equals(token)) {
                    // retrieve user and update the token.
                    val uid =
                        (FirebaseAuth.getInstance().currentUser?.uid).toString()
                    // `uid` comes from `toString`, so only a non-null token decides whether to
                    // write.
                    if (uid != null && token != null) {
                        // `update` changes only `fcm_token`. Because only success is listened for,
                        // a failed write is silent.
                        FirebaseFirestore.getInstance().collection("users").document(uid)
                            .update(mutableMapOf<String, Any>().also {
                                it.put("fcm_token", token.toString())
                            }
                            ).addOnSuccessListener(NoOpWriteListener.Companion.instance)
                    }
                }
            }
        }

        /**
         * This is a shared no-op listener for the token write.
         */
        private class NoOpWriteListener : OnSuccessListener<Void?> {
            override fun onSuccess(aVoid: Void?) {}

            companion object {
                val instance: NoOpWriteListener =
                    NoOpWriteListener()
            }
        }
    }
}
