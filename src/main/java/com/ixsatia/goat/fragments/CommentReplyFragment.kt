/*
 * Loads the signed-in user's profile, then a comment and its replies from Firestore, pages through
 * older replies, and posts new replies, reporting every outcome to the host through
 * CommentReplyListener. Control runs startProfileLoad, then the cached profile read (falling back
 * to the server read), then onProfileLoaded, loadComment and loadReplies, each started from the
 * previous step's success callback. loadReplies leaves an already-running Task for the next page
 * in nextQuery, which loadMoreReplies consumes and replaces. Page size comes from the remote
 * config value "commentlimit".
 */
package com.ixsatia.goat.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import com.ixsatia.goat.model.ModelComment
import com.ixsatia.goat.model.ModelProfileDetail
import com.ixsatia.goat.model.ModelReply

class CommentReplyFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so results that arrive while detached are dropped
     * by the safe calls.
     */
    var listener: CommentReplyListener? = null
        private set

    lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * Assigned by loadComment only when the document maps to a ModelComment.
     */
    var comment: ModelComment? = null
    var replies: ArrayList<ModelReply> = arrayListOf()
    /**
     * Assigned only after a page with at least one reply; loadMoreReplies reads it, and reading an
     * unassigned lateinit throws.
     */
    lateinit var nextQuery: Task<QuerySnapshot>

    interface CommentReplyListener {



        fun onProfileReceived(profile: ModelProfileDetail)

        fun onRepliesLoaded(replies: ArrayList<ModelReply>)
        fun onRepliesFailed()
        fun onCommentFailed()
        fun onMoreRepliesLoaded(replies: ArrayList<ModelReply>)
        fun onReplyPosted()
        fun onPostFailed()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement CommentReplyListener, or this cast throws ClassCastException.
        listener = context as CommentReplyListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with comment and nextQuery, across recreation of the host activity.
        retainInstance = true
        // Must be set before loadReplies, which reads "commentlimit" from it.
        remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(remoteConfig)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Hands the profile to the host first, then continues the chain with the comment.
     */
    private fun onProfileLoaded(detail: ModelProfileDetail, messageId: String) {
        listener?.onProfileReceived(detail)

        loadComment(messageId)
    }

    /**
     * Reads users/{uid} from the local cache only; a missing document or failed read retries
     * against the server.
     */
    private fun loadCachedProfile(messageId: String) {
        val db = FirebaseFirestore.getInstance()
        val user = FirebaseAuth.getInstance().currentUser
        // With no signed-in user, uid is null and toString() yields the text "null", which is then
        // used as the document ID.
        val userID: String = user?.uid.toString()

        db.collection("users")
                .document(userID)
                .get(Source.CACHE)
                .addOnSuccessListener { document ->

                    var md: ModelProfileDetail? = document.toObject(ModelProfileDetail::class.java)
                    // toObject returns null when the cached document does not exist.
                    if(md == null) {
                        loadServerProfile(messageId)
                    } else {
                        onProfileLoaded(md!!, messageId)
                    }

                }
                .addOnFailureListener { exception -> loadServerProfile(messageId) }
    }

    /**
     * Reads the comment from the server only; a missing document, an unmappable one or a failed
     * read all report onCommentFailed.
     */
    fun loadComment(messageId: String) {
        val db = FirebaseFirestore.getInstance()
        db.collection("comments")
                .document(messageId)
                .get(Source.SERVER)
                .addOnSuccessListener { document ->
                    if (document != null) {
                        val model = document.toObject(ModelComment::class.java)
                        if(model != null) {
                            comment = model
                            loadReplies(messageId)
                        } else {
                            listener?.onCommentFailed()
                        }

                    } else {
                        listener?.onCommentFailed()
                    }
                }
                .addOnFailureListener { e ->
                    listener?.onCommentFailed()
                }
    }

    fun startProfileLoad(messageId: String) {
        loadCachedProfile(messageId)
    }

    /**
     * Fetches the newest page of replies. Example: with "commentlimit" set to "10" and 25 replies,
     * it returns the 10 newest and starts fetching replies 11 to 20.
     */
    fun loadReplies(messageId: String) {
        val db = FirebaseFirestore.getInstance()
        val model: ArrayList<ModelReply> = arrayListOf()
        val repliesQuery = db.collection("replies").whereEqualTo("comment_id", messageId)
        repliesQuery
                .limit(remoteConfig.getString("commentlimit").toLong())
                .orderBy("time", Query.Direction.DESCENDING)
                .get(Source.SERVER)
                .addOnSuccessListener { snapshot ->
                    if (snapshot.size() > 0) {
                        // Despite its name, this is the oldest document of the page, used as the
                        // cursor for the next page.
                        val first = snapshot.documents[snapshot.size() - 1]
                        // The next page's get() starts now; the Task is stored so loadMoreReplies
                        // can attach to it later, even after it completes. An empty page leaves
                        // nextQuery unchanged.
                        nextQuery = db.collection("replies").whereEqualTo("comment_id", messageId)
                                .orderBy("time", Query.Direction.DESCENDING)
                                .startAfter(first)
                                .limit(remoteConfig.getString("commentlimit").toLong())
                                .get(Source.SERVER)
                    }


                    // Each reply carries its document ID, and its "time" field is copied when
                    // present.
                    for (document in snapshot) {
                        val reply = document.toObject(ModelReply::class.java)
                        reply.id = document.id
                        reply.isCommentManual = true
                        if (document.get("time") != null)
                            reply.timesssss = document.get("time") as Timestamp
                        reply.isAD = false
                        model.add(reply)
                    }

                    listener?.onRepliesLoaded(model)

                }
                .addOnFailureListener { exception ->
                    Log.d("tag", "Error getting documents: ", exception)
                    // A failed first page reports onCommentFailed, not onRepliesFailed.
                    listener?.onCommentFailed()
                }


    }

    /**
     * Waits on the prefetched page, then immediately starts the following one. Continuing the
     * example, it delivers replies 11 to 20 and prefetches 21 to 25.
     */
    fun loadMoreReplies(messageId: String) {
        val db = FirebaseFirestore.getInstance()
        val model: ArrayList<ModelReply> = arrayListOf()


        nextQuery.addOnSuccessListener { snapshot ->
            if (snapshot.size() > 0) {
                val first = snapshot.documents[snapshot.size() - 1]
                nextQuery = db.collection("replies").whereEqualTo("comment_id", messageId)
                        .orderBy("time", Query.Direction.DESCENDING)
                        .startAfter(first)
                        .limit(remoteConfig.getString("commentlimit").toLong())
                        .get(Source.SERVER)
            }


            for (document in snapshot) {
                val reply = document.toObject(ModelReply::class.java)
                reply.id = document.id
                reply.isCommentManual = true
                if (document.get("time") != null)
                    reply.timesssss = document.get("time") as Timestamp

                reply.isAD = false
                model.add(reply)
            }

            // An empty list here means no older replies remain.
            listener?.onMoreRepliesLoaded(model)

        }
                .addOnFailureListener { exception ->
                    Log.d("tag", "Error getting documents: ", exception)
                    listener?.onRepliesFailed()
                }


    }


    /**
     * Reads the profile from the server; a missing profile is reported through onCommentFailed.
     */
    fun loadServerProfile(messageId: String) {
        val db = FirebaseFirestore.getInstance()
        val user = FirebaseAuth.getInstance().currentUser
        val userID: String = user?.uid.toString()

        db.collection("users")
                .document(userID)
                .get(Source.SERVER)
                .addOnSuccessListener { document ->

                    var md: ModelProfileDetail? = document.toObject(ModelProfileDetail::class.java)
                    if(md == null) {
                        listener?.onCommentFailed()
                    } else {
                        onProfileLoaded(md!!, messageId)
                    }
                }
                .addOnFailureListener { exception ->
                    listener?.onCommentFailed()
                }
    }

    /**
     * Checks the cached profile, copies its club and name fields into a new reply document, adds
     * it, then replaces its time with the server's.
     */
    fun postReply(comment:String, messageId:String, anonymous:Boolean) {

        val user = FirebaseAuth.getInstance().currentUser
        val userID: String = user?.uid.toString()

        // Only the cache is read, so a profile that was never cached fails the post.
        FirebaseFirestore.getInstance().collection("users")
                .document(userID)
                .get(Source.CACHE)
                .addOnSuccessListener { document ->

                    if (document != null) {

                        // A reply is only posted when every profile field is filled in
                        if (document.getString("club").isNullOrEmpty() || document.getString("club_id").isNullOrEmpty() || document.getString("club_pic").isNullOrEmpty() || document.getString("name").isNullOrEmpty() || document.getString("profile_pic").isNullOrEmpty()) {

                            listener?.onPostFailed()

                        } else {

                            val postedComment = HashMap<String, Any>()

                            postedComment["comment"] = comment
                            postedComment["comment_id"] = messageId
                            // The device time gives the document a time value at once; it is
                            // overwritten after the add succeeds.
                            val timestamp = Timestamp.now()
                            postedComment["time"] = timestamp
                            postedComment["user_id"] = userID //User ID
                            // Each toString() here receives a non-empty string, as checked above.
                            postedComment["club"] = document.getString("club").toString()
                            postedComment["club_id"] = document.getString("club_id").toString()
                            postedComment["club_pic"] = document.getString("club_pic").toString()
                            postedComment["name"] = document.getString("name").toString()
                            postedComment["profile_pic"] = document.getString("profile_pic").toString()

                            // onReplyPosted fires without waiting for the timestamp update, whose
                            // result only reaches the logging listeners.
                            FirebaseFirestore.getInstance().collection("replies").add(postedComment)
                                    .addOnSuccessListener { reference ->
                                        reference.update("time", FieldValue.serverTimestamp())
                                                .addOnSuccessListener(ReplyUpdateSuccessListener.instance)
                                                .addOnFailureListener(ReplyUpdateFailureListener.instance)
                                        listener?.onReplyPosted()

                                    }
                                    .addOnFailureListener { e -> listener?.onPostFailed() }

                        }

                    } else {

                        listener?.onPostFailed()

                    }


                }
                .addOnFailureListener { exce ->
                    listener?.onPostFailed()
                }

    }
}
