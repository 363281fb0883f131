/*
 * Shows one comment with its replies in a list and lets the signed-in user post a reply. A
 * CommentReplyFragment, kept under a fixed tag, does the loading and posting and reports back
 * through the CommentReplyListener callbacks. After the first page arrives, Firestore snapshot
 * listeners on the "replies" collection feed newer replies into mergeNewReplies, which replaces
 * rows it already shows and appends the rest. arrayList is shared with ReplyAdapter, three load
 * flags pick the visible panel in updateLayoutState, and the scroll flags drive a jump-to-bottom
 * button. Listeners are detached in onPause and attached again in onResume, and the list and flags
 * survive recreation through saved state and the fragment.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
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
import com.ixsatia.goat.adapter.ReplyAdapter
import com.ixsatia.goat.fragments.CommentReplyFragment
import com.ixsatia.goat.model.ModelProfileDetail
import com.ixsatia.goat.model.ModelReply

import de.hdodenhof.circleimageview.CircleImageView

import java.util.HashMap

class ReplyActivity : AppCompatActivity(), CommentReplyFragment.CommentReplyListener {
    lateinit var replyAdapter: ReplyAdapter
    lateinit var arrayList: ArrayList<ModelReply>
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * Counts the replies passed through onRepliesLoaded and the new rows appended by
     * mergeNewReplies. It is saved in onSaveInstanceState and restored in onCreate, so the count
     * carries across recreation.
     */
    private var adCounts = 0

    /**
     * Holds every snapshot listener that queryReplies attaches, so removeListeners can detach all
     * of them together.
     */
    lateinit var arrayListListeners: ArrayList<ListenerRegistration>

    /**
     * Whether the jump-to-bottom button should be visible. updateScrollButton applies it, and the
     * value is saved across recreation.
     */
    private var imageButtonScrollShow = false
    /**
     * Counts the automatic scrolls that mergeNewReplies makes for replies from other users. Once
     * it is above the remote limit, new replies show the button instead of moving the list.
     */
    private var newMessageScrollCount = 0
    /**
     * Set to false just before an automatic scroll. The scroll listener then turns the first
     * at-bottom callback into a reset of this flag instead of a reset of the counter.
     */
    private var shouldScrollNow = true
    /**
     * True only after a restore. It makes the first merge after recreation leave the scroll
     * position and the button alone, and that merge then clears it.
     */
    private var recreated = false
    /**
     * Holds at most one entry, because onProfileReceived clears the list before adding. The entry
     * is the signed-in user's profile, and bindCommentHeader uses it.
     */
    private val profileDetails = ArrayList<ModelProfileDetail>()
    private var fromNotification = false
    private var showViewAllComments = false

    /**
     * The tag used to find the loader fragment again after recreation, so its state is reused and
     * no second copy is created.
     */
    private val fragmentTag: String = "tagcommentfrag"
    lateinit var taskFragmentReply: CommentReplyFragment


    /**
     * These three flags drive updateLayoutState. Success takes priority over loading, and loading
     * takes priority over error.
     */
    private var isCommentLoadedSuccess = false
    private var commentLoadError = false
    private var isCommentLoading = false

    /**
     * Maps view ids to views and is created on first use by findViewCached.
     */
    private var viewCache: HashMap<Int, View?>? = null


    /**
     * The parent comment's id, taken from the "comment_id" extra. It is the filter for every
     * replies query and for each load done through the fragment.
     */
    var messageId: String = ""

    /**
     * Finishes at once when nobody is signed in. Otherwise it wires the fragment, the list, the
     * buttons and the scroll tracking, and it either restores the saved state or starts a fresh
     * load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply)
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            finish()
            return
        }
        supportActionBar?.setTitle("Replies")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The "comment_id" extra is required, because the !! throws when it is missing.
        messageId = getIntent().getStringExtra("comment_id")!!
        fromNotification = getIntent().getBooleanExtra("isFromNotification", false)
        showViewAllComments = getIntent().getBooleanExtra("showViewAllComments", false)

        val fragmentManager: FragmentManager = supportFragmentManager
        // The fragment is added only when none exists under the tag. After recreation the existing
        // one is reused, with the comment and replies it holds.
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            val transaction: FragmentTransaction = fragmentManager.beginTransaction()
            transaction.add(CommentReplyFragment(), fragmentTag)
            // commitNow makes the fragment findable on the very next line, which a plain commit
            // would not guarantee.
            transaction.commitNow()
        }
        taskFragmentReply = fragmentManager.findFragmentByTag(fragmentTag) as CommentReplyFragment
        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        (findViewCached(R.id.recyclerViewComment) as RecyclerView).setLayoutManager(linearLayoutManager)
        remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(remoteConfig)
        arrayListListeners = ArrayList()
        val text = (findViewCached(R.id.editTextComment) as EditText)
        // The remote value is parsed with toInt, so a non-numeric config string throws here.
        limitEditTextLength(text, remoteConfig.getString("edittext_length_comment").toInt())
        // On restore, the rows come back from the fragment's replies list, which
        // onSaveInstanceState filled. No new load starts.
        if (savedInstanceState != null) {
            isCommentLoadedSuccess = savedInstanceState.getBoolean("isCommentLoadedSuccess", false)
            isCommentLoading = savedInstanceState.getBoolean("isCommentLoading", false)
            commentLoadError = savedInstanceState.getBoolean("isCommentLoadError", false)

            imageButtonScrollShow = savedInstanceState.getBoolean("isImageButtonScrollShow", false)
            newMessageScrollCount = savedInstanceState.getInt("numOfNewMessageScroll")
            shouldScrollNow = savedInstanceState.getBoolean("shouldScrollNow")
            recreated = savedInstanceState.getBoolean("isRecreated")
            adCounts = savedInstanceState.getInt("adCounts")

            arrayList = taskFragmentReply.replies
        } else {
            isCommentLoadedSuccess = false
            isCommentLoading = true
            commentLoadError = false

            arrayList = ArrayList()
            // A fresh start begins in the loading state. The result arrives later through
            // onRepliesLoaded or onCommentFailed.
            taskFragmentReply.startProfileLoad(messageId)

            shouldScrollNow = true
            recreated = false
            imageButtonScrollShow = false
            newMessageScrollCount = 0
        }
        replyAdapter = ReplyAdapter(arrayList, profileDetails)
        (findViewCached(R.id.recyclerViewComment) as RecyclerView).setAdapter(replyAdapter)
        // The fragment may already hold the parent comment after recreation, so the header is
        // bound now instead of waiting for the next load.
        if (taskFragmentReply.comment != null) {
            bindCommentHeader()
        }

        // The "showViewAllComments" extra decides whether the link to the full comment list is
        // shown.
        if (this.showViewAllComments) {
            val textViewViewAll = findViewCached(R.id.textViewViewAllComments) as TextView?
            if (textViewViewAll != null) {
                textViewViewAll.visibility = View.VISIBLE
            }
        } else {
            val textViewViewAll = findViewCached(R.id.textViewViewAllComments) as TextView?
            if (textViewViewAll != null) {
                textViewViewAll.visibility = View.GONE
            }
        }

        val textViewViewAll = findViewCached(R.id.textViewViewAllComments) as TextView?
        if (textViewViewAll != null) {
            // Opens CommentActivity for the parent comment's message_id and closes this screen. It
            // does nothing until the fragment has a comment.
            textViewViewAll.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (taskFragmentReply.comment != null) {
                        val messageIdOfComment = taskFragmentReply.comment!!.message_id
                        val intent = Intent(this@ReplyActivity, CommentActivity::class.java)
                        intent.putExtra("showViewAllComments", true)
                        intent.putExtra("id", messageIdOfComment)
                        startActivity(intent)
                        finish()
                    }
                }
            })
        }

        (findViewCached(R.id.recyclerViewComment) as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // A row counts as at the bottom when the last visible position plus one reaches the
            // item count. For example, 10 items with position 9 visible gives 9 + 1 >= 10. At the
            // bottom, the first callback after an automatic scroll only restores shouldScrollNow,
            // and later callbacks reset the counter and hide the button. Anywhere else the button
            // is shown.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val itemCount = linearLayoutManager.itemCount
                val isAtBottom = linearLayoutManager.findLastVisibleItemPosition() + 1 >= itemCount
                if (itemCount > 0 && isAtBottom) {
                    if (shouldScrollNow) {
                        newMessageScrollCount = 0
                        imageButtonScrollShow = false
                        updateScrollButton()
                    } else {
                        shouldScrollNow = true
                    }
                } else {
                    imageButtonScrollShow = true
                    updateScrollButton()
                }
            }
        })


        replyAdapter.setClickListener(object : ReplyAdapter.CommentClickListener {

            // Replaces the "previous" marker rows with one loading row at the top and asks the
            // fragment for older replies. The result arrives through onMoreRepliesLoaded or
            // onRepliesFailed.
            override fun onPreviousClick(i: Int) {
                arrayList.removeAll { model -> model.isPrevious }
                arrayList.add(0, createLoadingReply())
                replyAdapter.notifyDataSetChanged()
                fetchReplies()
            }

            override fun onProfileClick(i: Int) {
                val item = arrayList.get(i)

                if (item != null) {
                    val userId = item.user_id
                    if (userId != null) {
                        val i = Intent(this@ReplyActivity, ProfileActivity::class.java)
                        i.putExtra("user_id", userId)
                        startActivity(i)
                    }
                }
            }

            override fun onClubImageClick(i: Int) {
                val item = arrayList.get(i)

                if (item != null) {
                    val club = item.club
                    if (club != null) {
                        Toast.makeText(Global.instance, club, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
        (findViewCached(R.id.imageButtonComment) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only trimmed text is sent. The box is cleared before posting, so a failed post
                // loses the typed text and only onPostFailed reports the failure.
                val edittext = (findViewCached(R.id.editTextComment) as EditText).getText().toString()
                val edittextTrimmed = edittext.trim()
                if (edittextTrimmed == "") {
                    Toast.makeText(this@ReplyActivity, getString(R.string.enter_reply), Toast.LENGTH_SHORT).show()
                } else {
                    (findViewCached(R.id.editTextComment) as EditText).setText("")
                    // The posted reply is not added to the list here. Rows enter the list only
                    // through the fragment callbacks and the snapshot listener.
                    taskFragmentReply.postReply(edittextTrimmed, messageId, false)
                }
            }
        })

        (findViewCached(R.id.buttonRetryComments) as Button).setOnClickListener(object : View.OnClickListener {
            // Retry resets the flags to the loading state and shows the loading panel before it
            // restarts the fragment's load.
            override fun onClick(view: View) {
                isCommentLoadedSuccess = false
                isCommentLoading = true
                commentLoadError = false
                updateLayoutState()
                taskFragmentReply.startProfileLoad(messageId)
            }
        })

        // Applies the restored button state before any scrolling happens.
        updateScrollButton()
        (findViewCached(R.id.imageButtonScrollBottom) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                imageButtonScrollShow = false
                newMessageScrollCount = 0
                updateScrollButton()
                scrollToBottom()
            }
        })


        updateLayoutState()
    }

    /**
     * Listeners exist only after a successful load, so they are detached only in that case. No
     * snapshots arrive while the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        if (isCommentLoadedSuccess) removeListeners()

    }

    override fun onResume() {
        super.onResume()
        // Attaches listeners again after a pause, anchored on the list's latest manual reply, so
        // that replies posted while paused still arrive.
        if (isCommentLoadedSuccess) reloadComments(arrayList)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isCommentLoadedSuccess", isCommentLoadedSuccess)
        outState.putBoolean("isCommentLoading", isCommentLoading)
        outState.putBoolean("isCommentLoadError", commentLoadError)
        outState.putBoolean("isImageButtonScrollShow", imageButtonScrollShow)
        outState.putInt("numOfNewMessageScroll", newMessageScrollCount)
        outState.putBoolean("shouldScrollNow", shouldScrollNow)
        // Always stored as true, so the next onCreate marks the activity as recreated.
        outState.putBoolean("isRecreated", true)
        // The rows are handed to the fragment instead of the bundle, and onCreate takes them back
        // from taskFragmentReply.replies.
        taskFragmentReply.replies = arrayList
        outState.putInt("adCounts", adCounts)
    }

    /**
     * Detaches every registered snapshot listener and empties the list, so a later call starts
     * clean.
     */
    fun removeListeners() {
        for (listenerRegistration in arrayListListeners) {
            listenerRegistration.remove()
        }
        arrayListListeners.clear()
    }

    fun setShouldScrollNow(value: Boolean) {
        shouldScrollNow = value
    }

    fun setImageButtonScrollShow(value: Boolean) {
        imageButtonScrollShow = value
    }

    fun setNewMessageScrollCount(value: Int) {
        newMessageScrollCount = value
    }

    fun getShouldScrollNow(): Boolean {
        return shouldScrollNow
    }


    /**
     * With latest set, the timestamp is ignored and every reply of the comment is watched, newest
     * first. Otherwise only replies with a time later than the timestamp are watched. Each
     * snapshot's ADDED and MODIFIED changes are turned into rows and passed to mergeNewReplies.
     * REMOVED changes are ignored, so deleted replies stay on screen.
     */
    fun queryReplies(messageId: String, timestamp: Timestamp, latest: Boolean) {
        val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
        val query: Query
        if (latest) {
            query = firestore.collection("replies").whereEqualTo("comment_id", messageId)
                .orderBy("time", Query.Direction.DESCENDING)
        } else {
            query = firestore.collection("replies").whereEqualTo("comment_id", messageId)
                .orderBy("time", Query.Direction.DESCENDING).whereGreaterThan("time", timestamp)
        }

        val listenerRegistration = query
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshots: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        // A listener error is only logged. The listener delivers nothing more and
                        // stays in arrayListListeners.
                        Log.w("tag", "listen:error", e)
                        return
                    }

                    val arraylist = ArrayList<ModelReply>()
                    for (dc in snapshots!!.documentChanges) {
                        val snapshot = dc.document
                        when (dc.type) {
                            DocumentChange.Type.ADDED -> {
                                var time = Timestamp.now()
                                // A reply written on this device whose server timestamp is still
                                // pending reads as null. ESTIMATE returns a local estimate for it
                                // instead.
                                if (snapshot.get("time") == null) {
                                    time = snapshot.get("time", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) as Timestamp
                                } else {
                                    time = snapshot.get("time") as Timestamp
                                }
                                // Rows built from snapshots are marked as manual, non-ad replies,
                                // and their time goes into timesssss. The merge and the time
                                // anchors rely on these fields.
                                val modelComment = snapshot.toObject(ModelReply::class.java)!!
                                modelComment.id = snapshot.id
                                modelComment.isCommentManual = true
                                modelComment.isAD = false
                                modelComment.timesssss = time

                                arraylist.add(modelComment)

                            }

                            DocumentChange.Type.MODIFIED -> {
                                var time = Timestamp.now()
                                if (snapshot.get("time") == null) {
                                    time = snapshot.get("time", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) as Timestamp
                                } else {
                                    time = snapshot.get("time") as Timestamp
                                }
                                val modelComment = snapshot.toObject(ModelReply::class.java)!!
                                modelComment.id = snapshot.id
                                modelComment.isCommentManual = true
                                modelComment.isAD = false
                                modelComment.timesssss = time

                                arraylist.add(modelComment)

                            }

                            DocumentChange.Type.REMOVED -> {}
                        }
                    }
                    // The query runs newest first; the rows go to the bottom oldest first.
                    arraylist.reverse()
                    mergeNewReplies(arraylist)
                }
            })

        arrayListListeners.add(listenerRegistration)
    }

    /**
     * Filters out replies that are older than the anchor, updates rows already shown, and appends
     * the rest at the bottom. It then decides whether to scroll or to show the jump button.
     */
    fun mergeNewReplies(arrayListNewComments: ArrayList<ModelReply>) {
        // The anchor is the timesssss of the first manual reply in a sorted copy, ordered by
        // ModelReply's own ordering. Incoming replies earlier than the anchor are dropped. When
        // the list is empty or holds no manual reply, every incoming reply is kept.
        if (arrayList.size > 0) {
            var oldCompare = Timestamp.now()
            val arraylist = ArrayList<ModelReply>()
            arraylist.addAll(arrayList)
            arraylist.sort()
            var hasManualComment = false
            for (i in arraylist) {
                if (i.isCommentManual) {
                    oldCompare = i.timesssss
                    hasManualComment = true
                    break
                }
            }
            val keptReplies = ArrayList<ModelReply>()
            for (i in arrayListNewComments) {
                if (i.timesssss.compareTo(oldCompare) < 0 && hasManualComment) {
                } else {
                    keptReplies.add(i)
                }
            }
            arrayListNewComments.clear()
            arrayListNewComments.addAll(keptReplies)
        }

        // Replace replies that are already listed, collect the rest as new
        val newReplies = ArrayList<ModelReply>()
        // Only manual rows take part in the id match, so the loading and "previous" marker rows
        // are never overwritten. A matched reply replaces its row in place and is not appended
        // again.
        for (i in arrayListNewComments) {
            val id = i.id
            var position = 0
            var isFound = true
            for (j in arrayList) {
                if (j.isCommentManual && j.id == id) {
                    arrayList.set(position, i)
                    replyAdapter.notifyItemChanged(position)
                    isFound = false
                    break
                }
                position++
            }
            if (isFound) {
                newReplies.add(i)
                adCounts++
                val adPos = adCounts % remoteConfig.getString("ad_limit_comment").toInt()
            }
        }


        // A new reply whose user_id equals the signed-in uid counts as the user's own. That case
        // always scrolls to the bottom and resets the auto-scroll counter.
        var ownReplyFound = false
        for (i in newReplies) {
            val firebaseAuth = FirebaseAuth.getInstance()
            val user = firebaseAuth.currentUser
            val currentUserId = user?.uid.toString()
            if (i.user_id == currentUserId) {
                ownReplyFound = true
                break
            }
        }
        val positionStart = arrayList.size
        arrayList.addAll(newReplies)
        replyAdapter.notifyItemRangeInserted(positionStart, newReplies.size)
        if (!recreated) {
            if (ownReplyFound) {
                scrollToBottom()
                newMessageScrollCount = 0
                imageButtonScrollShow = false
            } else {
                // Replies from other users scroll the list automatically while the counter is at
                // or below the remote limit and the button is hidden. With a limit of 3, counts 0
                // to 3 scroll, and at count 4 the button is shown instead.
                val scrollCount = newMessageScrollCount
                val limitCount = remoteConfig.getString("numberOfScrollNewMessageComment").toInt()
                if (scrollCount > limitCount) {
                    imageButtonScrollShow = true
                } else {
                    if (!(findViewCached(R.id.imageButtonScrollBottom) as ImageButton).isShown()) {
                        shouldScrollNow = false
                        scrollToBottom()
                        newMessageScrollCount++
                        imageButtonScrollShow = false
                    }
                }
            }
            updateScrollButton()
        }

        // The first merge after recreation skips all scrolling so the restored position is kept,
        // and the flag is then cleared.
        if (recreated) recreated = false
    }

    /**
     * An empty list watches every reply. Otherwise it watches only replies newer than the first
     * manual row in a sorted copy of the list.
     */
    private fun reloadComments(replies: ArrayList<ModelReply>) {
        if (replies.size > 0) {
            val list = ArrayList<ModelReply>()
            list.addAll(replies)
            list.sort()
            var lastCompareTime = Timestamp.now()
            for (i in list) {
                if (i.isCommentManual) {
                    lastCompareTime = i.timesssss
                    break
                }
            }
            fetchRepliesBefore(lastCompareTime)
        } else fetchLatestReplies()
    }

    /**
     * Despite the name, this watches replies with a time after the given timestamp.
     */
    fun fetchRepliesBefore(lastCommentTimestamp: Timestamp) {
        queryReplies(messageId, lastCommentTimestamp, false)
    }

    /**
     * Timestamp.now() is passed only to satisfy the signature, because the latest query does not
     * use it.
     */
    fun fetchLatestReplies() {
        queryReplies(messageId, Timestamp.now(), true)
    }

    fun setCommentLoadedSuccess(value: Boolean) {
        isCommentLoadedSuccess = value
    }

    fun setCommentLoadError(value: Boolean) {
        commentLoadError = value
    }

    fun setCommentLoading(value: Boolean) {
        isCommentLoading = value
    }

    fun scrollToBottom() {
        (findViewCached(R.id.recyclerViewComment) as RecyclerView).scrollToPosition(arrayList.size - 1)
    }

    /**
     * Shows the parent comment's name, text, profile picture and club picture. When the signed-in
     * user wrote the comment and a profile has been received, the name and picture come from that
     * profile instead.
     */
    fun bindCommentHeader() {
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser
        var loggedInUserId = user?.uid.toString()
        // The signed-in author sees the name from their own loaded profile
        val isOwner = profileDetails.isNotEmpty() && loggedInUserId == taskFragmentReply.comment?.user_id
        if (isOwner) {
            (findViewCached(R.id.textViewNameComment) as TextView).setText(profileDetails[0].name)
        } else {
            (findViewCached(R.id.textViewNameComment) as TextView).setText(taskFragmentReply.comment?.name)
        }
        (findViewCached(R.id.textViewComment) as TextView).setText(taskFragmentReply.comment?.comment)
        if (!taskFragmentReply.comment?.profile_pic.equals("")) {
            var profilePicUrl = taskFragmentReply.comment?.profile_pic
            if (profileDetails.isNotEmpty()) {
                if (loggedInUserId == taskFragmentReply.comment?.user_id) profilePicUrl =
                    profileDetails[0].profile_pic
            }
            Glide.with(Global.instance)
                .load(profilePicUrl)
                .apply(RequestOptions().placeholder(R.drawable.placeholder_profile))
                .into(findViewCached(R.id.imageViewProfileComment) as CircleImageView)
        }
        // club_pic is appended to the storage root reference's string form and resolved with
        // getReferenceFromUrl, so it is read as a path under the bucket root.
        if (!taskFragmentReply.comment?.club_pic.equals("")) {
            val firebaseStorage = FirebaseStorage.getInstance()
            val gsReference = firebaseStorage.getReferenceFromUrl(
                firebaseStorage.reference
                    .toString() + taskFragmentReply.comment?.club_pic
            )
            ImageLoader.with(Global.instance).load(gsReference).thumbnail(0.1f)
                .apply(RequestOptions().placeholder(R.drawable.goatbackground))
                .into(findViewCached(R.id.imageViewClubImageComment) as ImageView)
        }
    }

    /**
     * Replaces every input filter on the field with a single length limit.
     */
    fun limitEditTextLength(editText: EditText, maxLength: Int) {
        editText.setFilters(arrayOf(InputFilter.LengthFilter(maxLength)))
    }

    /**
     * Switches to the error panel, which holds the retry button.
     */
    override fun onCommentFailed() {
        isCommentLoadedSuccess = false
        commentLoadError = true
        isCommentLoading = false
        updateLayoutState()
    }

    /**
     * Replaces the list with the first page, sorted. A page exactly as long as the remote
     * "commentlimit" gets a "previous" marker at the top, because older replies may exist. It then
     * attaches the live listener, binds the header and shows the comment panel.
     */
    override fun onRepliesLoaded(arrayListPassed: ArrayList<ModelReply>) {
        isCommentLoadedSuccess = true
        isCommentLoading = false
        commentLoadError = false


        val arr = ArrayList<ModelReply>()

        arrayListPassed.sort()
        // Both config values are parsed with toInt. The modulo in the loop throws if
        // ad_limit_comment is 0 and the page is not empty.
        val adLimit = remoteConfig.getString("ad_limit_comment").toInt()
        val limit = remoteConfig.getString("commentlimit").toInt()
        if (limit == arrayListPassed.size) {
            arr.add(createLimitReply())
        }
        for (j in arrayListPassed) {
            val pos = adCounts % adLimit
            arr.add(j)
            adCounts++
        }
        arrayList.clear()
        arrayList.addAll(arr)
        replyAdapter.notifyDataSetChanged()

        var sortedReplies = ArrayList<ModelReply>()
        sortedReplies.addAll(arrayList)
        sortedReplies.sort()
        // The anchor is the first manual reply in a sorted copy. It stays at the current time if
        // the page held no manual reply.
        var compareTime = Timestamp.now()
        for (i in sortedReplies) {
            if (i.isCommentManual) {
                compareTime = i.timesssss
                break
            }
        }

        scrollToBottom()
        if (arrayListPassed.size > 0) fetchRepliesBefore(compareTime)
        else fetchLatestReplies()

        bindCommentHeader()

        updateLayoutState()
    }

    /**
     * Removes the loading row and puts the "previous" marker back at the top, so the user can tap
     * it to try again.
     */
    override fun onRepliesFailed() {
        arrayList.removeAll { model -> model.isLoadingUi }
        arrayList.add(0, createLimitReply())
        replyAdapter.notifyDataSetChanged()
        Toast.makeText(this, getString(R.string.pervious_reply_fetch_failed), Toast.LENGTH_SHORT).show()
    }

    override fun onPostFailed() {
        Toast.makeText(this, getString(R.string.replying_failed), Toast.LENGTH_SHORT).show()

    }

    /**
     * The profile is only stored here. It reaches the header on the next bindCommentHeader call,
     * for example from onRepliesLoaded.
     */
    override fun onProfileReceived(userObject: ModelProfileDetail) {
        profileDetails.clear()
        profileDetails.add(userObject)

    }

    /**
     * When the screen was opened from a notification, Back starts TestMainactivity in a cleared
     * task instead of returning to whatever lies behind.
     */
    override fun onBackPressed() {
        if (fromNotification) {
            val i = Intent(this, TestMainactivity::class.java)
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(i)
            finish()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Nothing happens on success, because the reply reaches the list through the snapshot
     * listener.
     */
    override fun onReplyPosted() {
    }


    /**
     * Prepends an older page above the current rows, sorted among themselves. A full page gets a
     * new "previous" marker on top, so paging can continue.
     */
    override fun onMoreRepliesLoaded(arrayListPassed: ArrayList<ModelReply>) {
        var count = 0

        // The loading row sits at the top, where onPreviousClick put it.
        if (arrayList.removeAll { model -> model.isLoadingUi }) replyAdapter.notifyItemRemoved(0)

        val olderReplies = ArrayList<ModelReply>()
        val adLimit = remoteConfig.getString("ad_limit_comment").toInt()
        val limit = remoteConfig.getString("commentlimit").toInt()
        // count first takes the rows before the first ad row; the same zero-modulo rule as in
        // onRepliesLoaded applies.
        for (m in arrayList) {
            if (!m.isAD) count++
            else break
        }
        for (m in arrayListPassed) {
            val pos = count % adLimit
            olderReplies.add(m)
            count++
        }
        val sortedReplies = ArrayList<ModelReply>()
        sortedReplies.addAll(olderReplies)
        sortedReplies.sort()
        if (limit == arrayListPassed.size) {
            sortedReplies.add(0, createLimitReply())
        }
        arrayList.addAll(0, sortedReplies)
        // An empty older page sends a full refresh instead, because the loading row was removed
        // and no rows were inserted.
        if (arrayListPassed.size > 0) replyAdapter.notifyItemRangeInserted(0, sortedReplies.size)
        else replyAdapter.notifyDataSetChanged()
    }

    fun fetchReplies() {
        taskFragmentReply.loadMoreReplies(messageId)
    }

    /**
     * The loading marker is not a manual row, so merges and time anchors skip it.
     * onMoreRepliesLoaded and onRepliesFailed find it through isLoadingUi.
     */
    fun createLoadingReply(): ModelReply {
        return ModelReply(isLoadingUi = true, isCommentManual = false)
    }

    /**
     * The "previous" marker is not a manual row either. Taps on it reach onPreviousClick, which
     * removes it through isPrevious.
     */
    fun createLimitReply(): ModelReply {
        return ModelReply(isPrevious = true, isCommentManual = false)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun updateScrollButton() {
        if (imageButtonScrollShow) {
            (findViewCached(R.id.imageButtonScrollBottom) as ImageButton).setVisibility(View.VISIBLE)
        } else {
            (findViewCached(R.id.imageButtonScrollBottom) as ImageButton).setVisibility(View.GONE)
        }
    }

    /**
     * When all three flags are false, no panel changes and the current visibility stays as it is.
     */
    fun updateLayoutState() {
        if (isCommentLoadedSuccess) {
            (findViewCached(R.id.constrainLayoutError) as androidx.constraintlayout.widget.ConstraintLayout).setVisibility(
                View.GONE
            )
            (findViewCached(R.id.constrainLayoutComment) as androidx.constraintlayout.widget.ConstraintLayout).setVisibility(
                View.VISIBLE
            )
            (findViewCached(R.id.constrainLayoutCommentLoading) as androidx.constraintlayout.widget.ConstraintLayout).setVisibility(
                View.GONE
            )
        } else if (isCommentLoading) {
            (findViewCached(R.id.constrainLayoutError) as androidx.constraintlayout.widget.ConstraintLayout).setVisibility(
                View.GONE
            )
            (findViewCached(R.id.constrainLayoutComment) as androidx.constraintlayout.widget.ConstraintLayout).setVisibility(
                View.GONE
            )
            (findViewCached(R.id.constrainLayoutCommentLoading) as androidx.constraintlayout.widget.ConstraintLayout).setVisibility(
                View.VISIBLE
            )
        } else if (commentLoadError) {
            (findViewCached(R.id.constrainLayoutError) as androidx.constraintlayout.widget.ConstraintLayout).setVisibility(
                View.VISIBLE
            )
            (findViewCached(R.id.constrainLayoutComment) as androidx.constraintlayout.widget.ConstraintLayout).setVisibility(
                View.GONE
            )
            (findViewCached(R.id.constrainLayoutCommentLoading) as androidx.constraintlayout.widget.ConstraintLayout).setVisibility(
                View.GONE
            )
        }
    }

    /**
     * A null lookup is stored but looked up again on the next call, because a stored null reads
     * the same as a miss.
     */
    private fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

}
