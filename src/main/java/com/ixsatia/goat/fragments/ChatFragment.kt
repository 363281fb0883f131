/*
 * Loads the signed-in user's profile from Firestore and then one message document, and reports
 * each outcome to the host through ChatListener. On the loadProfile path, the cache is tried
 * first, then the server, and loadMessages runs only after a profile converts, so onProfileFound
 * comes before any message callback. The listener lives only between onAttach and onDetach, and
 * callbacks read it when they fire, so results that arrive after detach are dropped. The messages
 * list is never filled by the fetches; it is only read and replaced through its getter and setter.
 */
package com.ixsatia.goat.fragments

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import com.ixsatia.goat.model.ModelProfile
import com.ixsatia.goat.model.ModelProfileDetail

class ChatFragment : Fragment() {

    private var cache : HashMap<*, *>? = null
    private var listener: ChatListener? = null
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig
    private var messages : ArrayList<ModelProfile> = ArrayList()

    /**
     * The host context must implement this, because onAttach casts the context to it.
     */
    interface ChatListener {
        fun onProfileFound(profile: ModelProfileDetail)
        fun onMessagesLoaded(messages: ArrayList<ModelProfile>)
        fun onMessagesFailed()
    }

    /**
     * Reports the profile first and then starts the message fetch with the same postId.
     */
    private fun onProfileLoaded(detail: ModelProfileDetail, postId: String) {

        listener?.onProfileFound(detail)
        loadMessages(postId)

    }

    /**
     * Looks up the signed-in user's document in the local cache only; postId names no document
     * here and is only handed on to loadMessages. A cache miss, an unconvertible document or a
     * failed cache read falls back to the server.
     */
    private fun loadCachedProfile(postId: String) {

        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // With no signed-in user, uid is null and toString turns it into the text "null", which
        // then becomes the document id.
        val userStr = user?.uid.toString()

        db.collection("users")
                .document("$userStr")
                .get(Source.CACHE)
                .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                    override fun onSuccess(document: DocumentSnapshot) {

                        val data = document.toObject(ModelProfileDetail::class.java)

                        if (data != null) {

                            onProfileLoaded(data, postId)

                        } else {

                            loadProfileFromServer(postId)

                        }

                    }


                })

                .addOnFailureListener(object : OnFailureListener {

                    override fun onFailure(exception: Exception) {

                        loadProfileFromServer(postId)

                    }

                })

    }

    fun loadProfile(postId: String) {

        loadCachedProfile(postId)

    }

    fun loadMessages(postId: String) {

        // Holds at most one entry, because only the single document named by postId is read.
        val loadedMessages : ArrayList<ModelProfile> = ArrayList()
        val db = FirebaseFirestore.getInstance()

        db.collection("chatroom/global/messages")
                .document("$postId")
                .get(Source.SERVER)
                .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot?> {

                    override fun onSuccess(document: DocumentSnapshot?) {

                        // A document that does not exist still arrives here. toObject gives null,
                        // nothing is added, and onMessagesLoaded receives an empty list.
                        if (document != null) {

                            val data = document.toObject(ModelProfile::class.java)

                            if (data != null) {

                                val id = document.id
                                // Copies the Firestore document id onto the model object.
                                data.id = id

                            }

                            // Marks the entry as a message rather than an ad. The ?. calls do
                            // nothing when conversion gave null.
                            data?.isMessage = true
                            data?.isAD = false

                            if (data != null) {

                                loadedMessages.add(data)

                            }

                            getListener()?.onMessagesLoaded(loadedMessages)

                        } else {

                            getListener()?.onMessagesFailed()

                        }

                    }

                })

                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {

                        getListener()?.onMessagesFailed()

                    }
                })

    }

    // A profile that cannot be read from the server is reported as a failed load.
    fun loadProfileFromServer(postId: String) {

        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        val userStr = user?.uid.toString()

        db.collection("users")
                .document("$userStr")
                .get(Source.SERVER)
                .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                    override fun onSuccess(document: DocumentSnapshot) {

                        val data = document.toObject(ModelProfileDetail::class.java)

                        if (data != null) {

                            onProfileLoaded(data, postId)

                        } else {

                            getListener()?.onMessagesFailed()

                        }

                    }


                })

                .addOnFailureListener(object : OnFailureListener {

                    override fun onFailure(exception: Exception) {

                        getListener()?.onMessagesFailed()

                    }

                })

    }

    /**
     * The listener is stored here, so loads started before attach report to no one.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws ClassCastException if the host does not implement ChatListener.
        listener = context as ChatListener

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Keeps this instance across configuration changes, so messages and remoteConfig survive
        // the host being recreated.
        retainInstance = true

        val db = FirebaseFirestore.getInstance()

        remoteConfig = FirebaseRemoteConfig.getInstance()
        // Hands the instance to Global for setup before any load uses it.
        Global.instance.configureRemoteConfig(remoteConfig)


    }

    override fun onDetach() {

        super.onDetach()

        // After this, getListener returns null and every pending callback becomes a no-op.
        listener = null

    }

    fun clearCache() {

        // Does nothing while cache is null.
        cache?.clear()

    }

    override fun onDestroyView() {

        super.onDestroyView()

        // The cache is emptied each time the view is torn down, while the retained instance lives
        // on.
        clearCache()

    }

    fun getMessages() : ArrayList<ModelProfile> {

        return messages

    }

    fun setMessages(arrayList: java.util.ArrayList<ModelProfile>) {

        // Stores the caller's list itself, not a copy, so later changes made by either side are
        // seen by both.
        this.messages = arrayList

    }

    /**
     * Callbacks call this when they fire rather than capturing the listener at request time, so a
     * detach in between is respected.
     */
    fun getListener() : ChatListener? {

        return listener

    }

}
