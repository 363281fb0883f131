/*
 * Loads a post's comments from Firestore in pages, adds new comments, and writes or removes the
 * current user's likes, reporting every outcome to the host through CommentListener. The entry
 * point is loadCommentProfile. It reads the user's profile from the local cache, or from the
 * server if that fails, shows it, and then loads either the post with its first page or a window
 * of comments around one comment. Every non-empty page passes through markLikedComments, which
 * flags the user's liked comments and then picks the listener call from the TYPE_* code it was
 * given. The nextQuery field carries the already-started fetch of the following page from
 * loadComments to loadOlderComments. The page size is the "commentlimit" remote config string.
 */
package com.ixsatia.goat.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import com.ixsatia.goat.model.ModelComment
import com.ixsatia.goat.model.ModelLikesComment
import com.ixsatia.goat.model.ModelPost
import com.ixsatia.goat.model.ModelProfileDetail

class CommentFragment : Fragment() {

    /**
     * The host context must implement this, because onAttach casts the context to it; any other
     * host makes that cast throw ClassCastException.
     */
    interface CommentListener {
        fun showProfile(profile: ModelProfileDetail)
        fun showComments(comments: ArrayList<ModelComment>)
        fun onLoadMoreFailed()
        fun onLoadFailed()
        fun appendOlderComments(comments: ArrayList<ModelComment>)
        fun onCommentAdded()
        fun onCommentAddFailed()
        fun showLatestComments(comments: ArrayList<ModelComment>)
    }

    /**
     * Only onAttach and onDetach write this. Every callback reaches the host through ?., so
     * results that arrive while the fragment is detached are dropped without notice.
     */
    var listener: CommentListener? = null
        private set
    /**
     * Holds the parsed message once loadPost succeeds, with its id copied from the document id.
     */
    var post: ModelPost? = null
    var comments = ArrayList<ModelComment>()
    /**
     * Assigned in onCreate. The loaders read "commentlimit" from it, so they must not run before
     * onCreate.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * Holds a Task that has already been started for the page after the last one shown. It is
     * assigned only when a page returns at least one document. Calling loadOlderComments before
     * that happens throws UninitializedPropertyAccessException.
     */
    lateinit var nextQuery: Task<QuerySnapshot>

    /**
     * These codes are passed through markLikedComments to choose which listener call receives a
     * finished page.
     */
    val TYPE_INITIAL = 1
    val TYPE_NEXT = 2
    val TYPE_REFRESH = 3

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as CommentListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with post and nextQuery, across host re-creation, so paging can go
        // on where it stopped.
        retainInstance = true

        remoteConfig = FirebaseRemoteConfig.getInstance()

        // Get remote config defaults
        val global = Global.instance
        // Global prepares remoteConfig here, before any loader reads the page size from it.
        global.configureRemoteConfig(remoteConfig)

    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference stops late Firestore callbacks from reaching a host that is gone.
        listener = null
    }

    ////////////////////////////
    /// Callbacks
    ////////////////////////////
    fun loadCommentProfile(messageId: String, commentId: String){
        // The route is chosen in onProfileLoaded, after the profile has been fetched and shown.
        this.loadProfileFromCache(messageId, commentId)
    }

    fun loadComments(messageId: String){

        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        val tempArray = ArrayList<ModelComment>()

        // Only comments whose message_id equals this post's id are read.
        var commentsQuery = db.collection("comments").whereEqualTo("message_id", messageId)
        val CMT_LIMIT_STR = "commentlimit"
        // The limit is stored as a string and converted with toLong, so a non-numeric config value
        // throws NumberFormatException before the query runs.
        val defaultLimit = remoteConfig.getString(CMT_LIMIT_STR)
        // This reads the newest comments first, from the server only. For example, with
        // commentlimit "20" it returns up to the 20 latest comments of the post.
        commentsQuery.limit(defaultLimit.toLong()).orderBy("time", Query.Direction.DESCENDING).get(Source.SERVER)
            .addOnSuccessListener(OnSuccessListener { documents ->
                // Store the next query
                if(documents.size() > 0){
                    // In a descending page the last document is the oldest one, so it becomes the
                    // cursor. The next page then starts just after it.
                    val lastVisible = documents.documents[documents.size() - 1]
                    // The next page's fetch starts right away and only its Task is stored, so
                    // loadOlderComments merely attaches to a result that may already be there. An
                    // empty page leaves the previous nextQuery in place.
                    this@CommentFragment.nextQuery = db.collection("comments").whereEqualTo("message_id", messageId)
                        .orderBy("time", Query.Direction.DESCENDING).startAfter(lastVisible).limit(remoteConfig.getString(CMT_LIMIT_STR).toLong()).get(Source.SERVER)
                }
                // Send query to display and like
                for (document in documents) {
                    val item = document.toObject(ModelComment::class.java)
                    item?.id = document.id
                    item?.isCommentManual = true
                    // The timestamp is copied only when the field exists. Otherwise timesssss
                    // keeps the model's default value.
                    if(document.get("time") != null) item?.timesssss = document.get("time") as Timestamp
                    item?.isAD = false
                    // item!! throws if the document cannot be mapped to ModelComment.
                    tempArray.add(item!!)

                }
                if(tempArray.size > 0){
                    // The list runs newest first, so element 0 holds the latest time and the last
                    // element the oldest. For example, times 50 down to 31 give latestTime 50 and
                    // oldestTime 31, and these bound the like lookup.
                    this.markLikedComments(tempArray.get(0).timesssss, tempArray.get(tempArray.size-1).timesssss, Source.SERVER, TYPE_INITIAL, tempArray)

                }else{
                    // An empty page skips the like lookup and goes straight to showComments with
                    // an empty list.
                    listener?.showComments(tempArray)
                }
            })
            .addOnFailureListener(OnFailureListener { exception ->
                Log.d("tag", "Error getting documents: ", exception)
                listener?.onLoadFailed()
            })
    }

    fun loadOlderComments(messageId : String){
        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        val tempArray = ArrayList<ModelComment>()

        // A Task calls a listener added after it has completed right away, so this works whether
        // the prefetch has finished or not. On success nextQuery is replaced with the fetch for
        // the page after this one.
        nextQuery.addOnSuccessListener(OnSuccessListener { documents ->
            // Store the next query
            if(documents.size() > 0){
                val lastVisible  = documents.documents[documents.size() - 1]
                // This uses the same cursor rule as loadComments: the page after this one starts
                // after its oldest document.
                this@CommentFragment.nextQuery = db.collection("comments").whereEqualTo("message_id", messageId)
                    .orderBy("time", Query.Direction.DESCENDING).startAfter(lastVisible).limit(remoteConfig.getString("commentlimit").toLong()).get(Source.SERVER)
            }

            for (document in documents) {
                val item = document.toObject(ModelComment::class.java)
                item?.id = document.id
                item?.isCommentManual = true
                if(document.get("time") != null) item?.timesssss = document.get("time") as Timestamp
                item?.isAD = false
                tempArray.add(item!!)

            }
            if(tempArray.size > 0) {
                this.markLikedComments(
                    tempArray.get(0).timesssss,
                    tempArray.get(tempArray.size - 1).timesssss,
                    Source.SERVER,
                    this@CommentFragment.TYPE_NEXT,
                    tempArray
                )

            }else{
                // An empty page is still delivered as an empty append, which the host receives
                // when no older comments remain.
                listener?.appendOlderComments(tempArray)
            }
        })
            .addOnFailureListener(OnFailureListener { exception ->
                Log.d("tag", "Error getting documents: ", exception)
                listener?.onLoadMoreFailed()
            })
    }

    /**
     * Three chained server reads build a window around one comment: the comment itself, up to 10
     * older ones and up to 4 newer ones. The window goes through markLikedComments with
     * TYPE_REFRESH and ends in showLatestComments. Each failing step reports onLoadFailed. This
     * path does not set nextQuery.
     */
    fun loadCommentById(commentId: String, postId : String){

        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        val tempArray = ArrayList<ModelComment>()

        val docRef = db.collection("comments").document(commentId)

        docRef.get(Source.SERVER).addOnSuccessListener(OnSuccessListener { document ->
            if (document != null && document.exists()) {
                val comment = document.toObject(ModelComment::class.java)
                comment?.id = document.id
                comment?.isCommentManual = true
                if(document.get("time") != null) comment?.timesssss = document.get("time") as Timestamp
                comment?.isAD = false
                // The target is added first, so the older and newer results can be placed around
                // it.
                tempArray.add(comment!!)


                // With a descending order and a strict less-than filter, this returns the 10
                // comments closest in time before the target. The target itself is left out.
                db.collection("comments").whereEqualTo("message_id", postId)
                    .limit(10).orderBy("time", Query.Direction.DESCENDING).whereLessThan("time", comment?.timesssss).get(
                        Source.SERVER).addOnSuccessListener(OnSuccessListener { rdocuments ->

                        var olderComments = ArrayList<ModelComment>()

                        for (rdocument in rdocuments) {
                            val rcomment = rdocument.toObject(ModelComment::class.java)
                            rcomment?.id = rdocument.id
                            rcomment?.isCommentManual = true
                            if(rdocument.get("time") != null) rcomment?.timesssss = rdocument.get("time") as Timestamp
                            rcomment?.isAD = false
                            olderComments.add(rcomment!!)

                        }

                        // The list runs newest first: the four-limit result set, newest first,
                        // then the target, then these older comments. It holds at most
                        // 4 + 1 + 10 = 15 comments.
                        tempArray.addAll(olderComments)

                        // With an ascending order and a strict greater-than filter, the limit of 4
                        // keeps the four comments closest in time after the target, not the four
                        // newest.
                        db.collection("comments").whereEqualTo("message_id", postId)
                            .limit(4).orderBy("time", Query.Direction.ASCENDING).whereGreaterThan("time", comment?.timesssss).get(
                                Source.SERVER).addOnSuccessListener(OnSuccessListener { adocuments ->

                                var newerComments = ArrayList<ModelComment>()

                                for (adocument in adocuments) {
                                    val acomment = adocument.toObject(ModelComment::class.java)
                                    acomment?.id = adocument.id
                                    acomment?.isCommentManual = true
                                    if(adocument.get("time") != null) acomment?.timesssss = adocument.get("time") as Timestamp
                                    acomment?.isAD = false
                                    newerComments.add(acomment!!)

                                }
                                // The ascending results are reversed before they are put in front.
                                // For example, newer times 11, 12, 13 become 13, 12, 11 ahead of
                                // target 10, followed by 9, 8 and so on, so the list stays newest
                                // first.
                                tempArray.addAll(0, newerComments.reversed())

                                if(tempArray.size > 0){
                                    // The oldest and newest ends of the assembled window bound the
                                    // like lookup in the same way as for a normal page.
                                    this.markLikedComments(tempArray.get(0).timesssss, tempArray.get(tempArray.size-1).timesssss, Source.SERVER, TYPE_REFRESH, tempArray)
                                }else{
                                    listener?.showComments(tempArray)
                                }

                            })
                            .addOnFailureListener(OnFailureListener { exception ->
                                Log.d("tag", "Error getting documents: ", exception)
                                listener?.onLoadFailed()
                            })

                    })
                    .addOnFailureListener(OnFailureListener { exception ->
                                Log.d("tag", "Error getting documents: ", exception)
                        listener?.onLoadFailed()
                            })
            } else {
                // A comment id with no matching document counts as a load failure.
                listener?.onLoadFailed()
            }
        }) .addOnFailureListener(OnFailureListener { exception ->
            Log.d("tag", "Error getting documents: ", exception)
            listener?.onLoadFailed()
        })
    }

    /**
     * The author's profile is read from the local cache only, so it must already be cached, for
     * example by the profile load. Its five display fields are copied into the new comment, which
     * therefore carries its author's name and pictures.
     */
    fun addComment(comment : String, messageId : String, anonymous : Boolean){
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // With no signed-in user, the null uid becomes the string "null", and that string is used
        // as the document id.
        val userId = user?.uid.toString()
        val source = Source.CACHE

        var db: FirebaseFirestore = FirebaseFirestore.getInstance()

        db.collection("users").document(userId).get(source).addOnSuccessListener(OnSuccessListener { document ->
            if(document != null) {

                // A missing (null) or empty field blocks the comment.
                if (document.getString("club").isNullOrEmpty() || document.getString("club_id").isNullOrEmpty() || document.getString("club_pic").isNullOrEmpty() || document.getString("name").isNullOrEmpty() || document.getString("profile_pic").isNullOrEmpty()) {
                    //bad user, don't send comment, return an error
                    listener?.onCommentAddFailed()
                } else{

                    val chatMessage = HashMap<String, Any>()
                    chatMessage.put("comment", comment)
                    chatMessage.put("message_id", messageId)
                    // A client timestamp is written first, so the comment has a real time value as
                    // soon as it exists.
                    val time = Timestamp.now()
                    chatMessage.put("time", time)
                    chatMessage.put("user_id", userId)
                    chatMessage.put("club", document.getString("club").toString())
                    chatMessage.put("club_id", document.getString("club_id").toString())
                    chatMessage.put("club_pic", document.getString("club_pic").toString())
                    chatMessage.put("name", document.getString("name").toString())
                    chatMessage.put("profile_pic", document.getString("profile_pic").toString())
                    db.collection("comments")
                        .add(chatMessage)
                        .addOnSuccessListener(OnSuccessListener<DocumentReference>{ documentReference ->

                            documentReference.update("time", FieldValue.serverTimestamp())
                                .addOnSuccessListener(UpdateSuccessListener)
                                .addOnFailureListener(UpdateFailureListener)

                            // The host hears of success as soon as the add completes. It does not
                            // wait for the timestamp update.
                            listener?.onCommentAdded()

                        })
                        .addOnFailureListener(OnFailureListener { w ->
                            listener?.onCommentAddFailed()
                        })
                }
            } else {
                // fail have not loaded yet
                listener?.onCommentAddFailed()
            }
        })
            .addOnFailureListener(OnFailureListener { exception ->
                listener?.onCommentAddFailed()
            })
    }

    /**
     * The like document's id joins the user id and the comment id, so each user has at most one
     * like per comment, and liking again only overwrites it. comment_time is stored so that
     * markLikedComments can find likes by a page's time range.
     */
    fun likeComment(modelComment : ModelComment){
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        val userId = user?.uid.toString()

        val db = FirebaseFirestore.getInstance()
        val chatMessage = HashMap<String, Any?>()
        chatMessage.put("comment_id", modelComment.id)
        chatMessage.put("comment_time", modelComment.timesssss)
        chatMessage.put("user_id", userId)
        // This is a placeholder that Firestore replaces with the server's time when the write is
        // stored.
        val time = FieldValue.serverTimestamp()
        chatMessage.put("time", time)

        // The write's outcome is only logged. The host is not told.
        db.collection("likes_comment").document(userId +""+ modelComment.id)
            .set(chatMessage).addOnSuccessListener(WriteSuccessListener)
            .addOnFailureListener(WriteFailureListener)
    }

    fun unlikeComment(modelComment : ModelComment){
        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        val userId = user?.uid.toString()
        // This deletes the same joined id that likeComment writes. Deleting a like that does not
        // exist still succeeds in Firestore.
        db.collection("likes_comment").document(userId +""+ modelComment.id).delete()
            .addOnSuccessListener(DeleteSuccessListener)
            .addOnFailureListener(DeleteFailureListener)
    }

    fun loadPost(messageId: String){
        val db = FirebaseFirestore.getInstance()
        // The post is read from the server by its message id.
        val docRef = db.collection("chatroom/global/messages").document(messageId)

        docRef.get(Source.SERVER).addOnSuccessListener(OnSuccessListener { document ->
            if (document != null) {

                val p = document.toObject(ModelPost::class.java)
                if(p != null){
                    p.id = document.id
                    this.post = p
                    // Comments load only after the post has been parsed and stored, so
                    // showComments never arrives before post is set.
                    loadComments(messageId)
                } else {
                    listener?.onLoadFailed()
                }
            } else {
                listener?.onLoadFailed()
            }
        })
            .addOnFailureListener(OnFailureListener { exception ->
                listener?.onLoadFailed()
            })
    }

    ////////////////////////////
    /// Helpers functions
    ////////////////////////////

    private fun loadProfileFromCache(messageId : String, commentId : String){
        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        val userId = user?.uid.toString()
        val source = Source.CACHE

        // A document that cannot be mapped, or a failed cache read, falls through to the server
        // read instead of reporting an error.
        db.collection("users").document(userId).get(source).addOnSuccessListener(OnSuccessListener { document ->
            val profile = document.toObject(ModelProfileDetail::class.java)
            if(profile == null){
                loadProfileFromServer(messageId, commentId)
            }else{
                onProfileLoaded(profile, messageId, commentId)
            }
        })
            .addOnFailureListener(OnFailureListener { exception ->
                // Check online
                loadProfileFromServer(messageId, commentId)
            })
    }

    fun loadProfileFromServer(postId: String, commentId : String){
        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        val userId = user?.uid.toString()
        val source = Source.SERVER

        // This is the last attempt: a failure or a document that cannot be mapped ends in
        // onLoadFailed.
        db.collection("users").document(userId).get(source).addOnSuccessListener(OnSuccessListener { document ->
            val profile = document.toObject(ModelProfileDetail::class.java)
            if(profile == null){
                listener?.onLoadFailed()
            }else{
                onProfileLoaded(profile, postId, commentId)
            }
        })
            .addOnFailureListener(OnFailureListener { exception ->
                listener?.onLoadFailed()
            })
    }

    private fun onProfileLoaded(profile: ModelProfileDetail, messageId: String, commentId : String){

        // The profile is shown before any comment loading starts.
        listener?.showProfile(profile)

        // An empty commentId loads the post and its first page. Any other value loads the window
        // around that comment.
        if(commentId == ""){
            Log.d("tag", "commentIdis empty")
            this.loadPost(messageId)
        } else{
            Log.d("tag", "commentIdis not empty")
            this.loadCommentById(commentId, messageId)
        }

    }

    private fun notifyLoadError(){
        listener?.onLoadFailed()
    }

    fun onInitialLoadFailed (pageComments : ArrayList<ModelComment>){
        listener?.onLoadFailed()
    }

    fun onInitialLoaded (pageComments : ArrayList<ModelComment>){
        listener?.showComments(pageComments)
    }

    fun onAppendFailed (){
        listener?.onLoadMoreFailed()
    }

    fun onAppendLoaded (pageComments : ArrayList<ModelComment>){
        listener?.appendOlderComments(pageComments)
    }

    private fun deliverLatestComments(tempArray : ArrayList<ModelComment>){
        listener?.showLatestComments(tempArray)
    }

    ////////////////////
    // Mark liked comments here
    ////////////////////
    @Suppress("UNCHECKED_CAST")
    fun markLikedComments(latestTime: Timestamp, oldestTime: Timestamp, source: Source, type: Int, pageComments : ArrayList<ModelComment>){

        // Check the like database for the user's likes and mark pageComments
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        val userId = user?.uid.toString()

        val db = FirebaseFirestore.getInstance()
        db.collection("likes_comment")
            .whereEqualTo("user_id", userId)
            .whereGreaterThanOrEqualTo("comment_time", oldestTime)
            .whereLessThanOrEqualTo("comment_time", latestTime)
            .get(source)
            .addOnSuccessListener (OnSuccessListener<QuerySnapshot> { likeDocuments ->
                for (likeDocument in likeDocuments) {
                    val like = likeDocument.toObject(ModelLikesComment::class.java)
                    like.id = likeDocument.id
                    for(cmt in pageComments){
                        // The inner loop stops at the first comment with a matching id.
                        if(cmt.id == like.comment_id){
                            cmt.liked = true
                            break
                        }
                    }
                }

                // A type other than the three codes delivers nothing on success, and also nothing
                // on failure.
                if(type == TYPE_INITIAL){
                    onInitialLoaded (pageComments)

                } else if(type == TYPE_NEXT){
                    onAppendLoaded (pageComments)
                } else if(type == TYPE_REFRESH){
                    deliverLatestComments (pageComments)
                }
            })
            .addOnFailureListener(OnFailureListener { e ->
                Log.d("tag", "" + e.toString())
                if(type == TYPE_INITIAL){
                    onInitialLoadFailed (pageComments)
                } else if(type == TYPE_NEXT){
                    onAppendFailed ()
                } else if(type == TYPE_REFRESH){
                    notifyLoadError ()
                }
            })
    }

    /**
     * These stateless singleton listeners only log. They are shared by all write, update and
     * delete calls, so none of those outcomes reaches the host.
     */
    private object WriteSuccessListener : OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            Log.d("tag", "DocumentSnapshot successfully written!")
        }
    }

    ////////////////////
    // Listeners
    ////////////////////
    private object UpdateSuccessListener : OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            Log.d("tag", "DocumentSnapshot successfully updated!")
        }
    }

    private object WriteFailureListener : OnFailureListener {
        override fun onFailure(e : Exception ) {
            Log.d("tag", "Error writing document", e)
        }
    }

    private object DeleteSuccessListener : OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            Log.d("tag", "DocumentSnapshot successfully deleted!")
        }
    }

    private object DeleteFailureListener : OnFailureListener {
        override fun onFailure(e : Exception ) {
            Log.d("tag", "Error deleting document", e)
        }
    }
    private object UpdateFailureListener : OnFailureListener {
        override fun onFailure(e : Exception ) {
            Log.d("tag", "Error updating document", e)
        }
    }

}
