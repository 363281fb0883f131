/*
 * Shows one post's header and its comment thread, and keeps the thread live through Firestore
 * snapshot listeners. A CommentFragment found by tag does the one-time loads and reports back
 * through the CommentListener callbacks. Those callbacks fill the comments list oldest-first, then
 * subscribe through queryComments to comments newer than the newest one shown, and
 * handleNewComments merges those in and decides whether to auto-scroll. Separately,
 * updateVisibleCommentListeners keeps one document listener per on-screen comment so that edits to
 * likes and replies appear. All listeners are dropped when the activity pauses or stops and
 * rebuilt on restart or resume, and on recreation the list is handed over through the fragment
 * rather than the saved bundle.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R
import com.ixsatia.goat.adapter.CommentAdapter
import com.ixsatia.goat.fragments.CommentFragment
import com.ixsatia.goat.model.ModelComment
import com.ixsatia.goat.model.ModelListeners
import com.ixsatia.goat.model.ModelProfileDetail
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList

/**
 * Acts as the fragment's CommentListener and as the host the adapter's click listener calls into;
 * the public getters and setters below are what the anonymous listener objects in onCreate call.
 */
class CommentActivity : AppCompatActivity(), CommentFragment.CommentListener {

    /**
     * Together with isCommentLoadedSuccess and isCommentLoading, picks which of the error, loading
     * and comment panels updateLoadingState shows; all three are saved across recreation.
     */
    private var isCommentLoadError = false
    private var showViewAllComments = false
    /**
     * Rows in screen order, oldest at index 0 and newest last. Besides real comments
     * (isCommentManual) it may hold one "previous" row at the top for loading older comments, or a
     * spinner row while that load runs. Assigned in onCreate, either fresh or taken back from the
     * fragment after recreation.
     */
    private lateinit var comments: ArrayList<ModelComment>

    private lateinit var commentAdapter: CommentAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * Running count of comments added to the list, saved and restored with the bundle.
     */
    private var adCounts = 0
    /**
     * Registrations made by queryComments, kept so removeListeners can detach every query
     * listener.
     */
    private lateinit var listenerRegistrations: ArrayList<ListenerRegistration>

    /**
     * When true the scroll-to-bottom button is shown; set by onScrolled and handleNewComments,
     * then applied by updateScrollBottomButton.
     */
    private var isImageButtonScrollShow = false
    /**
     * True after restoring from a saved bundle, so the first batch handled by handleNewComments
     * leaves the scroll position and button alone; cleared after that batch.
     */
    private var isRecreated = false
    /**
     * Counts auto-scrolls caused by other users' comments since the user last reached the bottom
     * or tapped the scroll button.
     */
    private var numOfNewMessageScroll = 0
    /**
     * False only between an auto-scroll from handleNewComments and the onScrolled call it
     * triggers.
     */
    private var shouldScrollNow = false
    /**
     * Read from the intent; when true the commentId extra must also be present.
     */
    private var scrollToComment = false
    /**
     * Makes back navigation replace the task with the main screen instead of returning to a
     * previous screen.
     */
    private var isFromNotification = false
    private var isCommentLoadedSuccess = false
    private var isCommentLoading = false

    /**
     * One live document listener per comment id, added for visible comments and removed once they
     * leave the visible range.
     */
    private var modelListeners = ArrayList<ModelListeners>()
    /**
     * Holds at most one profile, the latest one passed to showProfile; its name and picture
     * replace the post's own when the signed-in user's id matches the post's user_id.
     */
    private var profileDetails = ArrayList<ModelProfileDetail>()

    /**
     * Fixed tag, so onCreate finds the same fragment instance again after recreation instead of
     * adding a second one.
     */
    private val fragmentTag = "tagcommentfrag"
    /**
     * Set from the required id extra; every comments query filters message_id by it.
     */
    private var postId = ""
    private var commentId = ""
    private lateinit var taskFragmentComment: CommentFragment

    /**
     * Resubscribes to comments newer than the newest real comment in list, scanning from the end
     * because the list is oldest-first. Example: rows [previous, A at t=10, B at t=20] reverse to
     * [B, A, previous], so the query asks for time after 20. A non-empty list with no real comment
     * uses the current time; an empty list subscribes to the whole thread instead.
     */
    private fun loadCommentsSince(list: ArrayList<ModelComment>) {
        if (list.size > 0) {
            val arrayList: ArrayList<ModelComment> = ArrayList()
            arrayList.addAll(list)
            arrayList.reverse()
            var seekTime = Timestamp.now()
            for (modelComment in arrayList) {
                if (modelComment.isCommentManual) {
                    seekTime = modelComment.timesssss
                    break
                }
            }
            loadCommentsBefore(seekTime)
            return
        }
        loadLatestComments()
    }

    /**
     * The toolbar up arrow behaves exactly like back, including the notification case in
     * onBackPressed.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun setCommentLoading(value: Boolean) {
        isCommentLoading = value
    }

    fun setImageButtonScrollShow(value: Boolean) {
        isImageButtonScrollShow = value
    }

    fun setNumOfNewMessageScroll(value: Int) {
        numOfNewMessageScroll = value
    }

    /**
     * Fills the header above the thread from the fragment's post, preferring the signed-in user's
     * profile name and picture when they wrote the post. Called from onCreate when the fragment
     * already has the post, and from showComments after a load.
     */
    fun updatePostHeader() {
        val firebaseAuth = FirebaseAuth.getInstance()
        val auth = firebaseAuth.currentUser
        // With no signed-in user this becomes the text "null", which matches no post's user_id.
        val userId = auth?.uid.toString()

        // The run block lets return@run skip the fallback once the own-profile name has been set.
        run {
            if (profileDetails.isNotEmpty()) {
                val post = taskFragmentComment.post
                if (userId == post?.user_id) {
                    findViewById<TextView>(R.id.textViewNameComment).setText(profileDetails[0].name)
                    return@run
                }
            }
            findViewById<TextView>(R.id.textViewNameComment).setText(taskFragmentComment.post?.name)
        }
        // A picture is only loaded when the post's profile_pic is not empty; for the signed-in
        // user's own post the profile's picture is used in its place.
        val profilePic = taskFragmentComment.post?.profile_pic
        if (!profilePic.equals("")) {
            var profilePic = taskFragmentComment.post?.profile_pic
            if (profileDetails.isNotEmpty()) {
                if (userId == taskFragmentComment.post?.user_id) {
                    profilePic = profileDetails[0].profile_pic
                }
            }
            Glide.with(Global.instance).load(profilePic).apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(findViewById<CircleImageView>(R.id.imageViewProfileComment))
        }
        val clubPic = taskFragmentComment.post?.club_pic
        if (!clubPic.equals("")) {
            val storage = FirebaseStorage.getInstance()
            // club_pic is a path appended to the default storage root URL, so it resolves inside
            // that bucket.
            val clubPicReference = storage.getReferenceFromUrl(storage.reference.toString() + taskFragmentComment.post?.club_pic)
            ImageLoader.with(Global.instance).load(clubPicReference).thumbnail(0.1F).apply(RequestOptions().placeholder(R.drawable.goatbackground)).into(findViewById<ImageView>(R.id.imageViewClubImageComment))
        }
        // Text that parses as a URL goes into the link view and the plain text view is cleared;
        // otherwise the reverse. Only one of the two ever holds the text.
        val text_new = taskFragmentComment.post?.text_new
        if (URLUtil.isValidUrl(text_new)) {
            findViewById<TextView>(R.id.textViewComment).setVisibility(View.GONE)
            findViewById<TextView>(R.id.textViewLink).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.textViewLink).setText(taskFragmentComment.post?.text_new)
            findViewById<TextView>(R.id.textViewComment).setText("")
        } else {
            findViewById<TextView>(R.id.textViewComment).setText(taskFragmentComment.post?.text_new)
            findViewById<TextView>(R.id.textViewComment).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.textViewLink).setVisibility(View.GONE)
            findViewById<TextView>(R.id.textViewLink).setText("")
        }
        // An empty text hides both views and shows the view-all link.
        if (taskFragmentComment.post?.text_new == "") {
            findViewById<TextView>(R.id.textViewLink).setVisibility(View.GONE)
            findViewById<TextView>(R.id.textViewComment).setVisibility(View.GONE)
            findViewById<TextView>(R.id.textViewViewAllComments).setVisibility(View.VISIBLE)
        }
        // The post and its is_video must be non-null here, or the !! throws. onCreate calls this
        // only after checking post.
        if (taskFragmentComment.post?.is_video!!) {
            val storage = FirebaseStorage.getInstance()
            val videoPreviewReference = storage.getReferenceFromUrl(storage.reference.toString() + taskFragmentComment.post?.reference_video_preview)
            ImageLoader.with(Global.instance).load(videoPreviewReference).thumbnail(0.1F).apply(RequestOptions().placeholder(R.drawable.placeholder_small)).into(findViewById<ImageView>(R.id.imageViewComment))
        } else if (taskFragmentComment.post?.reference == "") {
            findViewById<ImageView>(R.id.imageViewComment).setVisibility(View.GONE)
        } else {
            findViewById<ImageView>(R.id.imageViewComment).setVisibility(View.VISIBLE)
            val storage = FirebaseStorage.getInstance()
            val imageReference = storage.getReferenceFromUrl(storage.reference.toString() + taskFragmentComment.post?.reference)
            ImageLoader.with(Global.instance).load(imageReference).thumbnail(0.1F).apply(RequestOptions().placeholder(R.drawable.placeholder_small)).into(findViewById<ImageView>(R.id.imageViewComment))
        }
    }

    /**
     * Mirrors isImageButtonScrollShow onto the button; callers set the flag first, then call this.
     */
    fun updateScrollBottomButton() {
        if (isImageButtonScrollShow) {
            findViewById<ImageButton>(R.id.imageButtonScrollBottom).setVisibility(View.VISIBLE)
        } else {
            findViewById<ImageButton>(R.id.imageButtonScrollBottom).setVisibility(View.GONE)
        }
    }

    fun setShouldScrollNow(value: Boolean) {
        shouldScrollNow = value
    }

    /**
     * Success wins over loading, and loading over error; when all three flags are false nothing
     * changes.
     */
    fun updateLoadingState() {
        if (isCommentLoadedSuccess) {
            findViewById<ConstraintLayout>(R.id.constrainLayoutError).setVisibility(View.GONE)
            findViewById<ConstraintLayout>(R.id.constrainLayoutComment).setVisibility(View.VISIBLE)
            findViewById<ConstraintLayout>(R.id.constrainLayoutCommentLoading).setVisibility(View.GONE)
        } else {
            if (isCommentLoading) {
                findViewById<ConstraintLayout>(R.id.constrainLayoutError).setVisibility(View.GONE)
                findViewById<ConstraintLayout>(R.id.constrainLayoutComment).setVisibility(View.GONE)
                findViewById<ConstraintLayout>(R.id.constrainLayoutCommentLoading).setVisibility(View.VISIBLE)
            } else {
                if (isCommentLoadError) {
                    findViewById<ConstraintLayout>(R.id.constrainLayoutError).setVisibility(View.VISIBLE)
                    findViewById<ConstraintLayout>(R.id.constrainLayoutComment).setVisibility(View.GONE)
                    findViewById<ConstraintLayout>(R.id.constrainLayoutCommentLoading).setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Replaces any earlier profile, so index 0 always holds the latest one.
     */
    override fun showProfile(modelProfileDetail: ModelProfileDetail) {
        profileDetails.clear()
        profileDetails.add(modelProfileDetail)
    }

    /**
     * Keeps modelListeners matching the real comments on screen. It attaches a document listener
     * for each visible one that lacks one, then detaches those whose comment scrolled away. It
     * does nothing before the first successful load or while the list is empty, and is called
     * after loads, when scrolling settles and on resume.
     */
    fun updateVisibleCommentListeners() {
        if (isCommentLoadedSuccess) {
            if (comments.size > 0) {
                var findFirstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                var findLastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
                // Positions that are unknown or outside the list fall back to the whole list
                if (findFirstVisibleItemPosition == -1 || findLastVisibleItemPosition == -1
                    || findFirstVisibleItemPosition > comments.size - 1
                    || findLastVisibleItemPosition > comments.size - 1
                ) {
                    // Example: with 30 rows and no layout yet, both positions are -1, so the range
                    // becomes 0..29 and every real comment gets a listener.
                    findLastVisibleItemPosition = comments.size - 1
                    findFirstVisibleItemPosition = 0
                }
                if (findFirstVisibleItemPosition > -1 && findLastVisibleItemPosition > -1) {
                    // Listen live to every visible manual comment that has no listener yet
                    for (position in findFirstVisibleItemPosition..findLastVisibleItemPosition) {
                        val modelComment = this.comments[position]
                        if (modelComment.isCommentManual) {
                            var isListening = false
                            for (obj in this.modelListeners) {
                                if (obj.id == modelComment.id) {
                                    isListening = true
                                    break
                                }
                            }
                            if (!isListening) {
                                val firebaseFirestore = FirebaseFirestore.getInstance()
                                // The listener watches the comment's own document in the comments
                                // collection, keyed by its id.
                                val docRef = firebaseFirestore.collection("comments").document(modelComment.id)
                                val registration = docRef.addSnapshotListener(object : EventListener<DocumentSnapshot> {
                                    override fun onEvent(snapshot: DocumentSnapshot?, e1: FirebaseFirestoreException?) {
                                        if (e1 != null) {
                                            Log.d("tag", "listen:error", e1)
                                            return
                                        }
                                        if (snapshot != null && snapshot.exists()) {
                                            val metadata = snapshot.metadata
                                            // Snapshots served from the local cache are ignored;
                                            // only server data replaces a row.
                                            if (!metadata.isFromCache) {
                                                val modelComment2: ModelComment? = snapshot.toObject(ModelComment::class.java)
                                                if (modelComment2 != null) {
                                                    modelComment2.id = snapshot.id
                                                    modelComment2.isCommentManual = true
                                                    modelComment2.isAD = false
                                                    (snapshot.get("time") as? Timestamp)?.let { modelComment2.timesssss = it }
                                                }
                                                var i = 0
                                                // The comment is looked up in the current list at
                                                // event time, not at attach time, so the index stays
                                                // correct after rows were inserted above it.
                                                for (element in getComments()) {
                                                    if (modelComment2?.id == getComments()[i].id) {
                                                        // liked is always kept from the shown row. Each
                                                        // reply preview field is kept from the shown row
                                                        // only when that row has it non-empty, and
                                                        // reply_time travels with reply_user_id.
                                                        modelComment2!!.liked = element.liked
                                                        if (getComments()[i].last_reply != "") {
                                                            modelComment2.last_reply = getComments()[i].last_reply
                                                        }
                                                        if (getComments()[i].reply_club_pic != "") {
                                                            modelComment2.reply_club_pic =
                                                                getComments()[i].reply_club_pic
                                                        }
                                                        if (getComments()[i].reply_user_pic != "") {
                                                            modelComment2.reply_user_pic =
                                                                getComments()[i].reply_user_pic
                                                        }
                                                        if (getComments()[i].reply_user != "") {
                                                            modelComment2.reply_user =
                                                                getComments()[i].reply_user
                                                        }
                                                        if (getComments()[i].reply_user_id != "") {
                                                            modelComment2.reply_user_id =
                                                                getComments()[i].reply_user_id
                                                            modelComment2.reply_time =
                                                                getComments()[i].reply_time
                                                        }
                                                        // Only the first matching row is replaced; if the
                                                        // comment is no longer in the list, the update is
                                                        // dropped.
                                                        getComments()[i] = modelComment2
                                                        getCommentAdapter().notifyItemChanged(i)
                                                        return
                                                    }
                                                    i++
                                                }
                                                return
                                            }
                                            Log.d("tag", "Call from cache")
                                            return
                                        }
                                        Log.d("tag", "Current data: null")
                                    }
                                })
                                this.modelListeners.add(ModelListeners(modelComment.id, registration))
                            }
                        }
                    }

                    // Detach the listeners of comments that are no longer visible
                    for (modelListener in this.modelListeners) {
                        var isVisible = false
                        for (i in findFirstVisibleItemPosition..findLastVisibleItemPosition) {
                            val modelComment2 = this.comments[i]
                            if (modelComment2.isCommentManual && modelComment2.id == modelListener.id) {
                                isVisible = true
                                break
                            }
                        }

                        if (!isVisible) {
                            val listenerRegistration: ListenerRegistration? = modelListener.listener
                            if (listenerRegistration != null) {
                                listenerRegistration.remove()
                            }
                            // Removal is deferred through shouldRemove because removing from
                            // modelListeners while iterating it would throw
                            // ConcurrentModificationException.
                            modelListener.shouldRemove = true
                        }
                    }
                    modelListeners.removeAll { it.shouldRemove }
                }
            }
        }
    }

    /**
     * Callback for the first full load. The passed list is reversed in place to oldest-first, so
     * the caller's list changes too. A "previous" row goes on top only when exactly commentlimit
     * comments came back. Example: with commentlimit 20, 20 results give 21 rows and 7 results
     * give 7. It then scrolls to the bottom and subscribes to anything newer than the newest row,
     * or to the whole thread when the list is empty.
     */
    override fun showComments(arrayListPassed: ArrayList<ModelComment>) {
        isCommentLoadedSuccess = true
        isCommentLoading = false
        isCommentLoadError = false
        val list = ArrayList<ModelComment>()
        arrayListPassed.reverse()
        // Both remote config values must parse as integers, or toInt throws NumberFormatException.
        val adLimit = remoteConfig.getString("ad_limit_comment").toInt()
        val commentLimit = remoteConfig.getString("commentlimit").toInt()
        if (commentLimit == arrayListPassed.size) {
            list.add(createLimitComment())
        }
        for (modelComment in arrayListPassed) {
            val adSlot = adCounts % adLimit
            list.add(modelComment)
            adCounts++
        }
        // The list is cleared and refilled in place; the adapter was built from this same object
        // in onCreate.
        this.comments.clear()
        this.comments.addAll(list)
        commentAdapter.notifyDataSetChanged()
        val arrayList: ArrayList<ModelComment> = ArrayList()
        arrayList.addAll(this.comments)
        val arrayList2: ArrayList<ModelComment> = ArrayList()
        arrayList2.addAll(arrayList)
        arrayList2.reverse()
        var seekTime = Timestamp.now()
        for (modelComment in arrayList2) {
            if (modelComment.isCommentManual) {
                seekTime = modelComment.timesssss
                break
            }
        }
        scrollToBottom()
        // An empty first page subscribes to the whole thread; otherwise only comments timed after
        // the newest shown row are requested.
        if (arrayListPassed.size > 0) {
            loadCommentsBefore(seekTime)
        } else {
            loadLatestComments()
        }
        updateVisibleCommentListeners()
        updatePostHeader()
        updateLoadingState()
    }

    fun unlikeComment(modelPost: ModelComment) {
        taskFragmentComment.unlikeComment(modelPost)
    }

    /**
     * Called when fetching older comments fails. The spinner row is swapped back for a "previous"
     * row so the user can tap again.
     */
    override fun onLoadMoreFailed() {
        this.comments.removeAll { it.isLoadingUi }
        this.comments.add(0, createLimitComment())
        commentAdapter.notifyDataSetChanged()
        Toast.makeText(this, getString(R.string.pervious_comment_fetch_failed), Toast.LENGTH_SHORT).show()
    }

    fun getCommentAdapter(): CommentAdapter {
        return commentAdapter
    }

    /**
     * The error panel then shows, and its retry button starts the load again.
     */
    override fun onLoadFailed() {
        isCommentLoadedSuccess = false
        isCommentLoadError = true
        isCommentLoading = false
        updateLoadingState()
    }

    /**
     * Returns the live list, not a copy; callers that change it must notify the adapter
     * themselves.
     */
    fun getComments(): ArrayList<ModelComment> {
        return comments
    }


    /**
     * Callback for a page of older comments, expected newest-first since it is reversed before
     * going on top. When exactly commentlimit arrived, a new "previous" row goes above them;
     * otherwise none is added, so the top of the thread has no load button. Example: with a limit
     * of 20, 20 results insert 21 rows at index 0, while 0 results insert nothing and the spinner
     * row is simply gone.
     */
    override fun appendOlderComments(arrayListPassed: ArrayList<ModelComment>) {
        // The spinner row sits at the top, where onPreviousClick put it.
        if (this.comments.removeAll { it.isLoadingUi }) commentAdapter.notifyItemRemoved(0)
        val list1 = ArrayList<ModelComment>()
        val adLimit = remoteConfig.getString("ad_limit_comment").toInt()
        val commentLimit = remoteConfig.getString("commentlimit").toInt()
        val comments = getComments()

        // Number of items before the first ad
        var count = 0
        val iterator = comments.iterator()
        // If no row is an ad, count ends as the full list size.
        while (iterator.hasNext() && !iterator.next().isAD) {
            count++
        }

        for (modelComment in arrayListPassed) {
            val adSlot = count % adLimit
            list1.add(modelComment)
            count++
        }
        list1.reverse()
        if (commentLimit == arrayListPassed.size) {
            list1.add(0, this@CommentActivity.createLimitComment())
        }

        comments.addAll(0, list1)

        if (arrayListPassed.size > 0) {

            commentAdapter.notifyItemRangeInserted(0, list1.size)

        } else {

            // An empty page only removed the spinner, so the whole list is rebound.
            commentAdapter.notifyDataSetChanged()
        }
        updateVisibleCommentListeners()
    }

    fun getCommentId(): String {
        return commentId
    }

    fun loadOlderComments() {
        taskFragmentComment.loadOlderComments(postId)
    }

    fun getLinearLayoutManager(): LinearLayoutManager {
        return linearLayoutManager
    }

    /**
     * Subscribes to the post's comments timed strictly after lastCommentTimestamp;
     * loadLatestComments subscribes to all of them.
     */
    fun loadCommentsBefore(lastCommentTimestamp: Timestamp) {
        queryComments(postId, lastCommentTimestamp, false)
    }

    fun loadLatestComments() {
        queryComments(postId, Timestamp.now(), true)
    }

    fun getPostId(): String {
        return postId
    }

    fun shouldScrollNow(): Boolean {
        return shouldScrollNow
    }

    override fun onCommentAddFailed() {
        Toast.makeText(this, getString(R.string.commenting_failed), Toast.LENGTH_SHORT).show()
    }

    fun isShowViewAllComments(): Boolean {
        return showViewAllComments
    }

    /**
     * Opened from a notification, back makes TestMainactivity the only screen of a fresh task;
     * otherwise the default back behavior applies.
     */
    override fun onBackPressed() {
        if (isFromNotification) {
            val mainIntent = Intent(this, TestMainactivity::class.java)
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Order matters here: the lateinit fields taskFragmentComment, linearLayoutManager,
     * remoteConfig, listenerRegistrations, comments and commentAdapter are set in this order
     * before any listener or callback uses them. Without a signed-in user the activity finishes
     * first and none of them are set.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        this.setContentView(R.layout.activity_comment)
        val firebaseAuth = FirebaseAuth.getInstance()

        val auth = firebaseAuth.currentUser

        if (auth == null) {
            finish()
            return
        }

        supportActionBar?.setTitle("Comments")

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The id extra is required; a missing one throws here.
        postId = intent.getStringExtra("id")!!

        isFromNotification = intent.getBooleanExtra("isFromNotification", false)
        showViewAllComments = intent.getBooleanExtra("showViewAllComments", false)
        scrollToComment = intent.getBooleanExtra("scroll_to_comment", false)
        if (scrollToComment) {
            commentId = intent.getStringExtra("commentId")!!
        } else {
            commentId = ""
        }

        Log.d("tag", "comment id is $commentId")

        // commitNow adds the fragment, which has no view container, synchronously so the lookup
        // just below finds it. After recreation the existing instance is found instead and its
        // data is reused.
        if (supportFragmentManager.findFragmentByTag(fragmentTag) == null) {
            val beginTransaction = supportFragmentManager.beginTransaction()
            beginTransaction.add(CommentFragment(), fragmentTag)
            beginTransaction.commitNow()
        }

        this.taskFragmentComment = supportFragmentManager.findFragmentByTag(fragmentTag) as CommentFragment

        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewComment)
        recyclerView.setLayoutManager(linearLayoutManager)


        remoteConfig = FirebaseRemoteConfig.getInstance()
        // Remote config is configured before the first read of edittext_length_comment, which must
        // parse as an integer.
        Global.instance.configureRemoteConfig(remoteConfig)
        listenerRegistrations = ArrayList<ListenerRegistration>()
        val editTextComment = findViewById<EditText>(R.id.editTextComment)
        limitEditTextLength(editTextComment, remoteConfig.getString("edittext_length_comment").toInt())
        // After recreation the flags come from the bundle and the rows from the fragment, where
        // onSaveInstanceState left them; no reload is requested.
        if (bundle != null) {
            isCommentLoadedSuccess = bundle.getBoolean("isCommentLoadedSuccess", false)
            isCommentLoading = bundle.getBoolean("isCommentLoading", false)
            isCommentLoadError = bundle.getBoolean("isCommentLoadError", false)
            isImageButtonScrollShow = bundle.getBoolean("isImageButtonScrollShow", false)
            numOfNewMessageScroll = bundle.getInt("numOfNewMessageScroll")
            shouldScrollNow = bundle.getBoolean("shouldScrollNow")
            isRecreated = bundle.getBoolean("isRecreated")
            scrollToComment = bundle.getBoolean("scrollToComment")
            adCounts = bundle.getInt("adCounts")
            comments = taskFragmentComment.comments
        } else {
            // First start: show the loading panel, ask the fragment to load through
            // loadCommentProfile, and allow auto-scrolling straight away.
            isCommentLoadedSuccess = false
            isCommentLoading = true
            isCommentLoadError = false
            comments = ArrayList<ModelComment>()
            taskFragmentComment.loadCommentProfile(postId, commentId)
            shouldScrollNow = true
            isRecreated = false
            isImageButtonScrollShow = false
            numOfNewMessageScroll = 0
        }

        if (taskFragmentComment.post != null) {
            updatePostHeader()
        }


        findViewById<TextView>(R.id.textViewViewAllComments)?.setVisibility(if (showViewAllComments) View.VISIBLE else View.GONE)
        // Tapping view-all when the post has no text and the showViewAllComments extra is off just
        // closes this screen. Otherwise it opens ShowPostActivity for the post and closes this
        // one. Before the post is known the tap does nothing.
        findViewById<TextView>(R.id.textViewViewAllComments)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                if (getTaskFragment().post != null) {
                    val post = getTaskFragment().post
                    if (post?.text_new == "" && !isShowViewAllComments()) {
                        finish()
                    } else {
                        val str = getTaskFragment().post!!.id
                        val intent = Intent(this@CommentActivity, ShowPostActivity::class.java)
                        intent.putExtra("postId", str)
                        intent.putExtra("showViewAllComments", isShowViewAllComments())

                        startActivity(intent)
                        finish()
                    }
                }
            }
        })


        // Built from comments and profileDetails, so it must come after comments is assigned on
        // both branches above.
        commentAdapter = CommentAdapter(comments, profileDetails)
        recyclerView.setAdapter(commentAdapter)


        // With change animations off, the notifyItemChanged calls from live updates rebind a row
        // without the cross-fade.
        val itemAnimator = findViewById<RecyclerView>(R.id.recyclerViewComment)?.getItemAnimator()
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }

        findViewById<RecyclerView>(R.id.recyclerViewComment).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Listeners are re-synced once a scroll settles, not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateVisibleCommentListeners()
                }
            }

            // When itemCount is 0 or lastVisible + 1 is below it, the button is shown. Otherwise a user
            // scroll resets the counter and hides the button. The first onScrolled after an
            // auto-scroll only sets shouldScrollNow back to true.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val itemCount = getLinearLayoutManager().itemCount
                val isAtBottom = getLinearLayoutManager().findLastVisibleItemPosition() + 1 >= itemCount
                if (itemCount <= 0 || !isAtBottom) {
                    setImageButtonScrollShow(true)
                    updateScrollBottomButton()
                } else if (shouldScrollNow()) {
                    setNumOfNewMessageScroll(0)
                    setImageButtonScrollShow(false)
                    updateScrollBottomButton()
                } else {
                    setShouldScrollNow(true)
                }
            }
        })


        commentAdapter.setClickListener(object : CommentAdapter.CommentClickListener {
            // The like is applied to the row and its counter before the fragment call, and the
            // count moves by exactly one either way. Any exception, such as an index outside the
            // list, is reported to Crashlytics instead of crashing.
            override fun onLikeClick(i: Int) {
                try {
                    val modelComment = getComments()[i]
                    modelComment.liked = !modelComment.liked
                    if (modelComment.liked) modelComment.count_like = modelComment.count_like + 1L else modelComment.count_like =
                        modelComment.count_like + -1L
                    getComments()[i] = modelComment
                    getCommentAdapter().notifyItemChanged(i)
                    if (modelComment.liked) likeComment(modelComment) else unlikeComment(
                        modelComment
                    )
                } catch (e1: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e1)
                }
            }

            // Shows the comment's club name as a toast when it has one.
            override fun onImageClick(i: Int) {
                val modelComment = getComments()[i]
                val str = modelComment.club
                if (str != null) {
                    Toast.makeText(Global.instance, str, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onProfileClick(i: Int) {
                val modelComment = getComments()[i]
                val str = modelComment.user_id
                if (str != null) {
                    val intent = Intent(this@CommentActivity, ProfileActivity::class.java)
                    intent.putExtra("user_id", str)
                    startActivity(intent)
                }
            }

            // Replaces the "previous" row with a spinner row at the top, then asks for older
            // comments; appendOlderComments or onLoadMoreFailed removes the spinner again.
            override fun onPreviousClick(i: Int) {
                getComments().removeAll { it.isPrevious }
                getComments().add(0, createLoadingComment())

                getCommentAdapter().notifyDataSetChanged()

                loadOlderComments()
            }

            override fun onReplyClick(i: Int) {
                val modelComment = getComments()[i]
                val str = modelComment.id
                val intent = Intent(this@CommentActivity, ReplyActivity::class.java)
                intent.putExtra("comment_id", str)
                startActivity(intent)
            }
        })

        findViewById<ImageButton>(R.id.imageButtonComment).setOnClickListener(object :
            View.OnClickListener {
            // Whitespace-only input counts as empty. The field is cleared before the fragment
            // call, so the text is not kept if posting fails; onCommentAddFailed only shows a
            // toast.
            override fun onClick(view: View) {
                val str = findViewById<EditText>(R.id.editTextComment).getText().toString().trim()
                if (str == "") {
                    Toast.makeText(this@CommentActivity, getString(R.string.enter_comment), Toast.LENGTH_SHORT).show()
                } else {
                    findViewById<EditText>(R.id.editTextComment).setText("")
                    getTaskFragment().addComment(str, getPostId(), false)
                }
            }
        })
        // Puts the screen back into the loading state and repeats the first load with the same
        // post and comment ids.
        findViewById<Button>(R.id.buttonRetryComments).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                setCommentLoadedSuccess(false)
                setCommentLoading(true)
                setCommentLoadError(false)
                updateLoadingState()
                getTaskFragment().loadCommentProfile(getPostId(), getCommentId())
            }
        })

        updateScrollBottomButton()
        // A manual jump to the bottom also resets the new-message counter, so handleNewComments
        // auto-scrolls again for later comments.
        findViewById<ImageButton>(R.id.imageButtonScrollBottom).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                setImageButtonScrollShow(false)
                setNumOfNewMessageScroll(0)
                updateScrollBottomButton()
                scrollToBottom()
            }
        })
        // A recreated screen with loaded rows reattaches per-comment listeners right away.
        if (bundle != null && isCommentLoadedSuccess) {
            if (comments.size > 0) updateVisibleCommentListeners()
        }
        updateLoadingState()
    }


    override fun onDestroy() {
        super.onDestroy()
        removeListeners()
    }

    /**
     * Listeners are dropped here only after a successful load; onStop and onDestroy remove them in
     * every case.
     */
    override fun onPause() {
        super.onPause()
        if (isCommentLoadedSuccess) {
            removeListeners()
        }
    }

    /**
     * Per-comment listeners are rebuilt. onResume calls the same sync next, and that second call
     * finds each listener present and adds none.
     */
    override fun onRestart() {
        super.onRestart()
        if (isCommentLoadedSuccess) {
            updateVisibleCommentListeners()
        }
    }

    /**
     * The query listener is reattached from the newest shown comment's time, so comments posted
     * while paused arrive through handleNewComments.
     */
    override fun onResume() {
        super.onResume()
        if (isCommentLoadedSuccess) {
            loadCommentsSince(comments)
            updateVisibleCommentListeners()
        }
    }

    /**
     * isRecreated is always saved as true. The rows go to the fragment instead of the bundle, and
     * onCreate takes them back from there.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)

        bundle.putBoolean("isCommentLoadedSuccess", isCommentLoadedSuccess)
        bundle.putBoolean("isCommentLoading", isCommentLoading)
        bundle.putBoolean("isCommentLoadError", isCommentLoadError)
        bundle.putBoolean("isImageButtonScrollShow", isImageButtonScrollShow)
        bundle.putInt("numOfNewMessageScroll", numOfNewMessageScroll)
        bundle.putBoolean("shouldScrollNow", shouldScrollNow)
        bundle.putBoolean("isRecreated", true)
        bundle.putBoolean("scrollToComment", scrollToComment)

        taskFragmentComment.comments = comments

        bundle.putInt("adCounts", adCounts)
    }

    override fun onStop() {
        super.onStop()
        removeListeners()
    }

    fun getTaskFragment(): CommentFragment {
        return taskFragmentComment
    }

    /**
     * Replaces any filters the field had with a single length limit.
     */
    fun limitEditTextLength(editText: EditText, maxLength: Int) {
        editText.setFilters(arrayOf(InputFilter.LengthFilter(maxLength)))
    }

    /**
     * Registers a Firestore listener for the post's comments, newest first; with justShow false,
     * only those timed after timestamp are included. Each snapshot passes its added and modified
     * documents to handleNewComments, and removals are ignored. The first snapshot reports every
     * match as added.
     */
    fun queryComments(messageId: String, timestamp: Timestamp, justShow: Boolean) {
        val commentsCollectionRef = FirebaseFirestore.getInstance().collection("comments")
        val query: Query

        if (justShow) {
            query = commentsCollectionRef
                .whereEqualTo("message_id", messageId)
                .orderBy("time", Query.Direction.DESCENDING)
        } else {
            query = commentsCollectionRef.whereEqualTo("message_id", messageId)
                .orderBy("time", Query.Direction.DESCENDING)
                .whereGreaterThan("time", timestamp)
        }

        listenerRegistrations.add(query
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    value: QuerySnapshot?,
                    e1: FirebaseFirestoreException?
                ) {
                    if (e1 != null) {
                        Log.w("tag", "listen:error", e1)
                        return
                    }
                    val list: ArrayList<ModelComment> = ArrayList<ModelComment>()
                    for (dc in value!!.documentChanges) {
                        when (dc.type) {
                            DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> {
                                var time = Timestamp.now()
                                // A comment written with a server timestamp reads null until the
                                // server fills it in; ESTIMATE returns the local estimate so the
                                // comment still gets a time for sorting and filtering.
                                if (dc.document.get("time") == null) {
                                    val resolveTimestamps = DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
                                    val date = dc.document.get("time", resolveTimestamps)
                                    time = date as Timestamp
                                } else {
                                    val date = dc.document.get("time")
                                    time = date as Timestamp
                                }
                                val modelComment = dc.document.toObject(ModelComment::class.java)!!
                                modelComment.id = dc.document.id
                                modelComment.isCommentManual = true
                                modelComment.isAD = false
                                modelComment.timesssss = time
                                list.add(modelComment)
                            }
                            else -> {
                            }
                        }
                    }
                    // The query runs newest first; the rows go to the bottom oldest first.
                    list.reverse()
                    handleNewComments(list)
                }
            }))
    }

    /**
     * Merges one snapshot batch, expected oldest-first, into the bottom of the list and then
     * applies the scroll policy.
     */
    fun handleNewComments(arrayListNewComments: ArrayList<ModelComment>) {

        // Drop updates older than the newest manual comment already shown
        if (comments.size > 0) {
            var timestamp = Timestamp.now()
            val arrayList = ArrayList<ModelComment>()
            arrayList.addAll(this@CommentActivity.comments)
            arrayList.reverse()
            var found = false
            for (i in arrayList) {
                if (i.isCommentManual) {
                    timestamp = i.timesssss
                    found = true
                    break
                }
            }
            val arrayList2 = ArrayList<ModelComment>()

            for (i in arrayListNewComments) {
                // Example: with the newest shown row at t=20, an update timed 15 is dropped (its
                // per-comment listener covers it while visible), one at 20 is kept and replaces
                // its row, and one at 25 is appended. With no real comment shown, all are kept.
                if (i.timesssss.compareTo(timestamp) >= 0 || !found) {
                    arrayList2.add(i)
                }
            }
            arrayListNewComments.clear()
            arrayListNewComments.addAll(arrayList2)
        }

        // Replace comments already in the list, collect the rest as new
        val newItems = ArrayList<ModelComment>()
        for (modelComment in arrayListNewComments) {
            val id = modelComment.id
            var isNew = true
            var index = 0

            // Linear scan by id over real rows only, so synthetic rows never match; a match is
            // replaced in place and not appended again.
            for (i2 in comments) {
                if (i2.isCommentManual) {
                    if (i2.id == id) {
                        comments[index] = modelComment
                        getCommentAdapter().notifyItemChanged(index)
                        isNew = false
                        break
                    }
                }
                index++
            }
            if (isNew) {
                newItems.add(modelComment)
                adCounts++
                val adLimit = remoteConfig.getString("ad_limit_comment").toInt()
                val adSlot = adCounts % adLimit
            }
        }

        // A batch holding any comment by the signed-in user counts as the user's own comment,
        // which always scrolls to the bottom below.
        var hasOwnComment = false
        for (i in newItems) {
            val firebaseAuth = FirebaseAuth.getInstance()
            val auth = firebaseAuth.currentUser
            val str = auth?.uid.toString()
            val decision = i.user_id == str
            if (decision) {
                hasOwnComment = true
                break
            }
        }

        // Computed before the append. Going from empty to non-empty is when per-comment listeners
        // first need attaching, since updateVisibleCommentListeners skips an empty list.
        val wasEmpty = comments.size == 0 && newItems.isNotEmpty()


        val newItemRange = comments.size
        comments.addAll(newItems)

        // One range notification at the old end, matching the append.
        commentAdapter.notifyItemRangeInserted(newItemRange, newItems.size)

        if (wasEmpty) {
            updateVisibleCommentListeners()
        }

        // Scroll policy: an own comment jumps to the bottom and resets the counter. Once the
        // counter exceeds numberOfScrollNewMessageComment, only the button is shown. Otherwise the
        // list auto-scrolls when the button is hidden, counting that scroll. Example: with a
        // threshold of 3, four batches from others auto-scroll (counter 0 to 4) and the fifth only
        // shows the button. Each batch counts once however many comments it holds.
        if (!isRecreated) {
            if (hasOwnComment) {
                scrollToBottom()
                numOfNewMessageScroll = 0
                isImageButtonScrollShow = false
            } else if (numOfNewMessageScroll > remoteConfig.getString("numberOfScrollNewMessageComment").toInt()) {
                isImageButtonScrollShow = true
            } else if (!findViewById<ImageButton>(R.id.imageButtonScrollBottom).isShown()) {
                // shouldScrollNow false marks the coming scroll as automatic, so onScrolled does
                // not reset the counter for it.
                shouldScrollNow = false
                scrollToBottom()
                numOfNewMessageScroll = numOfNewMessageScroll + 1
                isImageButtonScrollShow = false
            }
            updateScrollBottomButton()
        }
        if (isRecreated) {
            isRecreated = false
        }
    }

    /**
     * Detaches both the query listeners and the per-comment listeners and empties both lists; a
     * second call finds nothing left to remove.
     */
    fun removeListeners() {
        // onCreate may have finished the activity before the listeners were set up
        if (!::listenerRegistrations.isInitialized) {
            return
        }
        for (listenerRegistration in listenerRegistrations) listenerRegistration.remove()
        listenerRegistrations.clear()
        for (modelListener in modelListeners) {
            val listenerRegistration = modelListener.listener
            listenerRegistration?.remove()
        }
        modelListeners.clear()
    }

    /**
     * Spinner row shown at the top while older comments load. It is not a real comment, so
     * listener and time lookups skip it.
     */
    fun createLoadingComment(): ModelComment {

        val mc = ModelComment(
            isLoadingUi = true,
            isCommentManual = false,
            isAD = false,
            isPrevious = false
        )

        return mc
    }

    /**
     * The "previous" row that offers older comments; onPreviousClick removes every row with
     * isPrevious.
     */
    fun createLimitComment(): ModelComment {

        val mc = ModelComment(
            isLoadingUi = false,
            isCommentManual = false,
            isAD = false,
            isPrevious = true
        )

        return mc
    }


    fun likeComment(modelComment: ModelComment) {
        taskFragmentComment.likeComment(modelComment)
    }

    /**
     * Jumps to the last row without smooth scrolling, then re-syncs per-comment listeners. The
     * layout manager reports the new visible range only after the next layout pass, so this sync
     * may still use the old range.
     */
    fun scrollToBottom() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewComment)

        recyclerView.scrollToPosition(comments.size - 1)

        updateVisibleCommentListeners()
    }

    fun setCommentLoadError(value: Boolean) {
        isCommentLoadError = value
    }

    /**
     * Same steps as showComments, except that the post header is not refreshed.
     */
    override fun showLatestComments(arrayListPassed: ArrayList<ModelComment>) {
        Log.d("tag", "onCommentFetchNotificationSuccess")
        isCommentLoadedSuccess = true
        isCommentLoading = false
        isCommentLoadError = false
        val list = ArrayList<ModelComment>()
        arrayListPassed.reverse()
        val adLimit = remoteConfig.getString("ad_limit_comment").toInt()
        val commentLimit = remoteConfig.getString("commentlimit").toInt()
        if (commentLimit == arrayListPassed.size) {
            list.add(createLimitComment())
        }
        for (modelComment in arrayListPassed) {
            val adSlot = adCounts % adLimit
            list.add(modelComment)
            adCounts++
        }
        this.comments.clear()
        this.comments.addAll(list)
        commentAdapter.notifyDataSetChanged()
        val arrayList: ArrayList<ModelComment> = ArrayList()
        arrayList.addAll(this.comments)
        val arrayList2: ArrayList<ModelComment> = ArrayList()
        arrayList2.addAll(arrayList)
        arrayList2.reverse()
        var seekTime = Timestamp.now()
        for (modelComment in arrayList2) {
            if (modelComment.isCommentManual) {
                seekTime = modelComment.timesssss
                break
            }
        }
        scrollToBottom()
        if (arrayListPassed.size > 0) {
            loadCommentsBefore(seekTime)
        } else {
            loadLatestComments()
        }
        updateVisibleCommentListeners()
        updateLoadingState()
    }

    fun setCommentLoadedSuccess(value: Boolean) {
        isCommentLoadedSuccess = value
    }

    /**
     * Nothing is done on success; rows are added to the list only by the load callbacks and
     * handleNewComments.
     */
    override fun onCommentAdded() {
    }

}
