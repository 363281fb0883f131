/*
 * Runs one global chat room backed by the Firestore "global_chats" collection, ordered by the
 * "time" field. On first view creation it fetches the newest page once from the server and builds
 * chatList from it. chatList mixes comment rows with ad, "previous" and loading placeholder rows,
 * and GroupChatAdapter shares that same list. A snapshot listener then streams newer or changed
 * comments, and older pages come from nextQuery, which each page run prepares for the next.
 * Sending reads the user's cached profile, adds a document and leaves it to the listener to bring
 * the row in. Listeners are dropped in onPause and re-registered in onResume, and only flags
 * survive recreation.
 */
package com.ixsatia.goat.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.Timestamp
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds
import com.ixsatia.goat.activity.ChatActivity
import com.ixsatia.goat.activity.ProfileActivity
import com.ixsatia.goat.adapter.GroupChatAdapter
import com.ixsatia.goat.model.ModelGroupChat
import com.ixsatia.goat.model.ModelNativeAd

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.HashMap

/**
 * The host activity must implement EmptyCommentsListener, because onAttach casts to it, and must
 * be a ChatActivity, because the adapter is built with that cast.
 */
class GlobalChatFragment : Fragment() {
    private var listener: EmptyCommentsListener? = null
    /**
     * Set true in onAttach and false in onDetach and onDestroy. Most Firestore callbacks test it
     * first and return, so results that arrive after the fragment is gone are dropped.
     */
    private var attached = false
    fun verifyAttached() {
        if (!attached) {
            return
        }
    }

    /**
     * Stops every snapshot listener while paused. onResume registers a new one, so no live updates
     * arrive in between.
     */
    override fun onPause() {
        super.onPause()
        removeListeners()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host context does not implement
        // EmptyCommentsListener.
        listener = context as EmptyCommentsListener
        attached = true
    }

    /**
     * Implemented by the host. notifyEmptyList calls it when a successful load leaves chatList
     * with no rows at all.
     */
    interface EmptyCommentsListener {
        fun onCommentsEmpty()
    }

    lateinit var adapter: GroupChatAdapter
    /**
     * These three flags choose the panel that updateCommentVisibility shows. It checks them in the
     * order success, loading, error, so success wins if more than one is true.
     */
    private var commentLoadedSuccess = false
    private var commentLoading = false
    private var commentLoadError = false
    /**
     * Drives the visibility of the jump-to-bottom button in updateScrollButton.
     */
    private var imageButtonScrollShow = false
    /**
     * Counts auto-scrolls caused by other users' messages. Once it exceeds the remote-config value
     * "numberOfScrollNewMessageGlobalChat", new messages show the button instead of scrolling.
     */
    private var numOfNewMessageScroll = 0
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * The scroll listener reads this to decide whether reaching the end resets the new-message
     * counter. onNewCommentsReceived clears it before an automatic scroll.
     */
    private var shouldScrollNow = false
    /**
     * Saved as true in every onSaveInstanceState. After recreation, the first
     * onNewCommentsReceived skips auto-scroll and the scroll-button update, then clears the flag.
     */
    private var isRecreated = false
    private var isReplying = false
    /**
     * Index into chatList of the row being replied to, or -1 when there is none. sendComment and
     * updateReplyView read the row at this index.
     */
    var positionReply = -1
    private var nativeAds = ArrayList<ModelNativeAd>()
    /**
     * Replaced only in onViewCreated, before the adapter is built. After that every change mutates
     * this same list in place and then notifies the adapter, because the adapter holds this
     * instance.
     */
    var chatList = ArrayList<ModelGroupChat>()
        private set
    /**
     * Holds the registrations made by listenForComments. removeListeners removes them all and
     * empties the list.
     */
    private var snapshotListeners = ArrayList<ListenerRegistration?>()
    val messageId: String = ""

    fun fetchPreviousComments() {
        loadPreviousComments(messageId)
    }

    /**
     * Restarts live updates only after a first page has loaded. The scan walks a reversed copy and
     * takes the time of the last real comment row, skipping ad and placeholder rows. Example: rows
     * [previous, A(t=5), B(t=9), ad] give t=9, so the listener asks for time > 9. If the list has
     * rows but none are comments, the timestamp stays at now.
     */
    override fun onResume() {
        super.onResume()

        if (commentLoadedSuccess) {
            // grab timestamp of latest comment
            var timestamp: Timestamp = Timestamp.now()
            var chatListCopy = ArrayList<ModelGroupChat>()
            chatListCopy.addAll(chatList!!)
            chatListCopy.reverse()

            for (chat in chatListCopy) {
                if (chat.isCommentManual) {
                    timestamp = chat.timesssss
                    break
                }
            }

            // The size counts placeholder rows too. An empty list, as after recreation, listens
            // from the newest instead.
            if (chatListCopy.size > 0) {
                listenBeforeTimestamp(timestamp)
            } else {
                // The unfiltered query means the first snapshot delivers every document in the
                // collection as ADDED. That is how rows are rebuilt after recreation.
                listenFromLatest()
            }

        }

        // Runs after the listener is registered. It only reports emptiness when
        // commentLoadedSuccess is true.
        notifyEmptyList()
    }

    /**
     * Saves flags and counters only, under keys that onViewCreated reads back. isRecreated is
     * always stored as true.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isCommentLoadedSuccess", commentLoadedSuccess)
        outState.putBoolean("isCommentLoading", commentLoading)
        outState.putBoolean("isCommentLoadError", commentLoadError)
        outState.putBoolean("isImageButtonScrollShow", imageButtonScrollShow)
        outState.putInt("numOfNewMessageScroll", numOfNewMessageScroll)
        outState.putBoolean("shouldScrollNow", shouldScrollNow)
        outState.putInt("countNewMsg", countNewMsg)
        outState.putBoolean("isRecreated", true)
        outState.putBoolean("isReplying", isReplying)
        outState.putInt("positionReply", positionReply)
        outState.putInt("adCounts", adCounts)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_global_chat, container, false)
    }

    /**
     * Builds the list, wires the adapter and click handlers, restores or initialises state, and
     * starts the first load. With no signed-in user it finishes the activity and returns before
     * linearLayoutManager, remoteConfig or adapter are assigned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val mAuth = FirebaseAuth.getInstance()
        if (mAuth.currentUser == null) {
            if (activity != null) {
                activity!!.finish()
            }
            return
        }

        linearLayoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.VERTICAL, false
        )
        view?.findViewById<RecyclerView>(ViewIds.recyclerViewComment)?.setLayoutManager(linearLayoutManager)

        // get firebase remote config
        remoteConfig = FirebaseRemoteConfig.getInstance()

        Global.instance.configureRemoteConfig(remoteConfig)

        snapshotListeners = ArrayList()
        val editTextComment = view?.findViewById<EditText>(ViewIds.editTextComment)
        // The remote-config value "edittext_length_globalchat" must be an integer string.
        // Otherwise parseInt throws NumberFormatException.
        editTextComment?.let { setEditTextLengthLimit(it, Integer.parseInt(remoteConfig.getString("edittext_length_globalchat"))) }

        // The description banner stays hidden once markDescriptionReadGlobal has been called from
        // its close button.
        if (Global.instance.isDescriptionReadGlobal) {
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutGlobalChatDescription)
                ?.setVisibility(View.GONE)
        } else {
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutGlobalChatDescription)
                ?.setVisibility(View.VISIBLE)
        }


        // The chat rows are not saved, only the flags. A first page that was still loading is
        // asked for again; onResume restarts the listener if the saved commentLoadedSuccess was
        // true.
        if (savedInstanceState != null) {

            commentLoadedSuccess = savedInstanceState.getBoolean("isCommentLoadedSuccess", false)
            commentLoading = savedInstanceState.getBoolean("isCommentLoading", false)
            commentLoadError = savedInstanceState.getBoolean("isCommentLoadError", false)
            imageButtonScrollShow = savedInstanceState.getBoolean("isImageButtonScrollShow", false)
            numOfNewMessageScroll = savedInstanceState.getInt("numOfNewMessageScroll")
            adCounts = savedInstanceState.getInt("adCounts")
            shouldScrollNow = savedInstanceState.getBoolean("shouldScrollNow")
            isRecreated = savedInstanceState.getBoolean("isRecreated")
            isReplying = savedInstanceState.getBoolean("isReplying")
            positionReply = savedInstanceState.getInt("positionReply")
            countNewMsg = savedInstanceState.getInt("countNewMsg")
            if (commentLoading) loadLatestComments(messageId)
        } else {
            // just opened
            val mFirebaseAnalytics: FirebaseAnalytics
            val bundle = Bundle()
            bundle.putString("message", "oncreate")
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)
            mFirebaseAnalytics.logEvent("global_chat_fragment", bundle)
            commentLoadedSuccess = false
            commentLoading = true
            commentLoadError = false
            imageButtonScrollShow = false
            numOfNewMessageScroll = 0
            chatList = ArrayList<ModelGroupChat>()
            nativeAds = ArrayList()
            shouldScrollNow = true
            isRecreated = false
            isReplying = false
            positionReply = -1
            countNewMsg = 0

            loadLatestComments(messageId)
        }
        // Adapter positions equal chatList indices, including ad and placeholder rows. Every
        // position handed to the click callbacks below is therefore a chatList index.
        adapter = GroupChatAdapter(chatList, activity as ChatActivity)
        view?.findViewById<RecyclerView>(ViewIds.recyclerViewComment)?.setAdapter(adapter)

        view?.findViewById<RecyclerView>(ViewIds.recyclerViewComment)?.addOnScrollListener(
            object :
                RecyclerView.OnScrollListener() {
                // The end counts as reached when the last visible position is the last item.
                // Example: 20 items with the last visible at 19 gives 19 + 1 >= 20. At the end,
                // the counter is reset and the button hidden only if shouldScrollNow is already
                // true; otherwise this event just sets it, so the reset waits for the next event
                // at the end. Any position short of the end shows the button.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val totalItemCount: Int = linearLayoutManager.itemCount
                    val lastVisibleItem: Int = linearLayoutManager.findLastVisibleItemPosition()
                    val endHasBeenReached: Boolean = lastVisibleItem + 1 >= totalItemCount
                    if (totalItemCount > 0 && endHasBeenReached) {
                        if (shouldScrollNowFlag()) {
                            setNewMessageScrollCount(0)
                            setScrollButtonShown(false)
                            updateScrollButton()
                        } else {
                            setScrollNow(true)
                        }
                    } else {
                        setScrollButtonShown(true)
                        updateScrollButton()
                    }
                }
            })

        adapter.setClickListener(object : GroupChatAdapter.ClickListener {
            // Starts a reply to the row at position. The input is cleared and the keyboard forced
            // open, and updateReplyView then fills the reply panel from chatList[position].
            override fun onCommentLongClick(position: Int) {
                view?.findViewById<EditText>(ViewIds.editTextComment)?.setText("")
                view?.findViewById<EditText>(ViewIds.editTextComment)?.requestFocus()
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                    InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY
                )
                setReplying(true)
                positionReply = position
                updateReplyView()
            }

            override fun onLoadPreviousClick(position: Int) {
                // update ui
                // Rows flagged isPrevious are removed before a row from createLoadingItem goes to
                // index 0.
                chatList!!.removeAll { model -> model.isPrevious }
                chatList.add(0, createLoadingItem())
                adapter!!.notifyDataSetChanged()
                // Runs the already started nextQuery task. The "previous" row only appears after a
                // full first page, and a non-empty page always assigns nextQuery.
                fetchPreviousComments()
            }

            // Opens ProfileActivity for the author of the quoted comment, using the "user_id"
            // extra. Nothing happens when user_id_Reply is null.
            override fun onReplyProfileClick(position: Int) {
                if (chatList != null) {
                    val modelChat: ModelGroupChat? = chatList.get(position)
                    modelChat?.let {
                        val chatUserId: String? = it.user_id_Reply
                        if (chatUserId != null) {
                            val intent = Intent(activity, ProfileActivity::class.java)
                            intent.putExtra("user_id", chatUserId)
                            startActivity(intent)
                        }
                    }
                }
            }

            // Shows the quoted comment's club string as a toast.
            override fun onReplyClubClick(position: Int) {
                if (chatList != null) {
                    val modelChat: ModelGroupChat? = chatList.get(position)
                    modelChat?.let {
                        val clubLong: String? = it.club_Reply
                        if (clubLong != null) {
                            Toast.makeText(Global.instance, clubLong, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            // Opens ProfileActivity for the row's own author.
            override fun onProfileClick(position: Int) {
                if (chatList != null) {
                    val modelChat: ModelGroupChat? = chatList.get(position)
                    modelChat?.let {
                        val chatUserId: String? = it.user_id
                        if (chatUserId != null) {
                            val intent = Intent(activity, ProfileActivity::class.java)
                            intent.putExtra("user_id", chatUserId)
                            startActivity(intent)
                        }
                    }
                }
            }

            // Scans the list in order for the row whose id equals this row's id_Reply and scrolls
            // to its index. If the quoted comment is not among the loaded rows, nothing happens.
            // Any exception, such as a bad position, is swallowed.
            override fun onReplyClick(position: Int) {
                try {
                    val model: ModelGroupChat = (chatList!!.get(position))
                    val idReply = model.id_Reply

                    var position1 = 0
                    for (currentModel in chatList!!) {
                        if (currentModel.id == idReply) {
                            view?.findViewById<RecyclerView>(ViewIds.recyclerViewComment)
                                ?.scrollToPosition(position1)
                            break
                        }
                        position1++
                    }
                } catch (ex: Exception) {
                }
            }

            // Shows the row's own club string as a toast.
            override fun onClubClick(position: Int) {
                if (chatList != null) {
                    val modelChat: ModelGroupChat? = chatList.get(position)
                    modelChat?.let {
                        val clubLong: String? = it.club
                        if (clubLong != null) {
                            Toast.makeText(Global.instance, clubLong, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })

        view?.findViewById<ImageButton>(ViewIds.imageButtonComment)?.setOnClickListener(object :
            View.OnClickListener {
            // The text is trimmed, so whitespace-only input counts as empty. The field is cleared
            // before sending, so the text is gone even if sendComment later fails.
            override fun onClick(v: View) {
                val comment = view?.findViewById<EditText>(ViewIds.editTextComment)?.text.toString().trim()
                if (comment == "") {
                    Toast.makeText(
                        activity,
                        getString(R.string.enter_message),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    view?.findViewById<EditText>(ViewIds.editTextComment)?.setText("")
                    sendComment(comment)
                }
            }
        })

        view?.findViewById<ImageButton>(ViewIds.imageButtonCloseReply)?.setOnClickListener(object :
            View.OnClickListener {
            // updateReplyView sees isReplying false, resets positionReply to -1 and hides the
            // reply panel.
            override fun onClick(v: View) {
                setReplying(false)
                positionReply = 0
                updateReplyView()
            }
        })

        view?.findViewById<ImageButton>(ViewIds.imageButtonCloseDescriptonGlobal)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                Global.instance.markDescriptionReadGlobal()
                view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutGlobalChatDescription)
                    ?.setVisibility(View.GONE)
            }
        })

        // Puts the screen back into the loading state and refetches the first page from the
        // server.
        view?.findViewById<Button>(ViewIds.buttonRetryComments)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setCommentLoaded(false)
                setCommentLoading(true)
                setCommentError(false)
                updateCommentVisibility()
                loadLatestComments(messageId)
            }
        })

        updateScrollButton()
        // Hides the button and resets the counter before scrolling to the last row.
        view?.findViewById<ImageButton>(ViewIds.imageButtonScrollBottom)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                setScrollButtonShown(false)
                setNewMessageScrollCount(0)
                updateScrollButton()
                scrollToBottom()
            }
        })
        updateCommentVisibility()
    }


    /**
     * Holds a Task that is already running, not a query. Each page that arrives starts the fetch
     * of the page after it, and loadPreviousComments only attaches callbacks to that task, which
     * fire at once if it has already finished.
     */
    lateinit var nextQuery: Task<QuerySnapshot>
    lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * Running count of comment rows placed by the first page and by live appends. An ad row is
     * inserted at each multiple of ad_limit_globalchat, and the count is kept across retries and
     * saved in state.
     */
    private var adCounts: Int = 0

    /**
     * Fetches the newest globalchatlimit documents by descending time from the server only, so
     * being offline goes straight to showCommentsLoadError. remoteConfig must already be set, and
     * "globalchatlimit" must parse as a Long.
     */
    fun loadLatestComments(messageId: String) {
        val db = FirebaseFirestore.getInstance()
        val updateAtTimeList = ArrayList<ModelGroupChat>()
        db.collection("global_chats")
            .limit(remoteConfig.getString("globalchatlimit").toLong())
            .orderBy("time", Query.Direction.DESCENDING)
            .get(Source.SERVER)
            .addOnSuccessListener(OnSuccessListener<QuerySnapshot> { task ->
                if (task.size() > 0) {
                    // With descending order, the last document is the oldest in the page. The next
                    // page starts after it.
                    val lastVisible: DocumentSnapshot =
                        task.documents.get(task.size() - 1)

                    nextQuery = db.collection("global_chats").orderBy(
                        "time",
                        Query.Direction.DESCENDING
                    )
                        .startAfter(lastVisible)
                        .limit(remoteConfig.getString("globalchatlimit").toLong())
                        .get(Source.SERVER)
                }

                val mAuth = FirebaseAuth.getInstance()
                val mCurrentUser = mAuth.currentUser
                // With no signed-in user, the null uid becomes the text "null", so no row is
                // marked as the user's own.
                val uid = mCurrentUser?.uid.toString()

                for (queryDocumentSnapshot: QueryDocumentSnapshot in task) {
                    val model: ModelGroupChat =
                        queryDocumentSnapshot.toObject(ModelGroupChat::class.java)

                    //update id
                    model.id = queryDocumentSnapshot.id

                    // update ui values
                    model.isMyMessage = (uid == model.user_id)
                    model.isMyReply = (uid == model.user_id_Reply)
                    // isCommentManual marks real comment rows. The placeholder factories set it
                    // false, and the timestamp scans and the id matching in onNewCommentsReceived
                    // rely on it.
                    model.isCommentManual = true
                    // Without a "time" field, timesssss keeps whatever value toObject produced.
                    if (queryDocumentSnapshot["time"] != null) {
                        model.timesssss = (queryDocumentSnapshot["time"] as Timestamp)
                    }
                    model.isAD = false
                    updateAtTimeList.add(model)

                }
                // The list is passed newest first. onLatestCommentsLoaded reverses it.
                onLatestCommentsLoaded(updateAtTimeList)

            })
            .addOnFailureListener(OnFailureListener { exception ->
                Log.d("tag", "Error getting documents: ", exception)
                showCommentsLoadError()
            })
    }

    /**
     * Waits on the task prepared by the previous page, then starts the task for the page after
     * this one. An empty page leaves nextQuery as it is, and no "previous" row is added for it.
     */
    fun loadPreviousComments(messageId: String) {
        verifyAttached()

        val db = FirebaseFirestore.getInstance()
        val newList = ArrayList<ModelGroupChat>()
        nextQuery!!.addOnSuccessListener(OnSuccessListener<QuerySnapshot> { task ->
            if (task.size() > 0) {
                val lastVisible: DocumentSnapshot =
                    task.documents.get(task.size() - 1)


                // The same ordering and limit as the first page keep pages contiguous. startAfter
                // skips the oldest document already shown.
                nextQuery = db.collection("global_chats")
                    .orderBy("time", Query.Direction.DESCENDING)
                    .startAfter(lastVisible)
                    .limit(remoteConfig.getString("globalchatlimit").toLong())
                    .get(Source.SERVER)


            }

            val mAuth = FirebaseAuth.getInstance()
            val mCurrentUser = mAuth.currentUser
            val uid = mCurrentUser?.uid.toString()

            for (queryDocumentSnapshot: QueryDocumentSnapshot in task) {
                val model: ModelGroupChat =
                    queryDocumentSnapshot.toObject(ModelGroupChat::class.java)

                //update id

                model.id = queryDocumentSnapshot.id

                // update ui values
                model.isCommentManual = (true)
                model.isMyMessage = (uid == model.user_id)
                model.isMyReply = (uid == model.user_id_Reply)
                if (queryDocumentSnapshot["time"] != null) {
                    model.timesssss = (queryDocumentSnapshot["time"] as Timestamp)
                }
                model.isAD = false

                newList.add(model)

            }

            // The page is passed newest first. onPreviousCommentsLoaded builds and reverses the
            // block.
            onPreviousCommentsLoaded(newList)

        }).addOnFailureListener(OnFailureListener { exception ->
            Log.d(
                "tag",
                "Error getting documents: ",
                exception
            )

            onPreviousCommentsFailed()
        })
    }

    /**
     * Listens only for comments strictly newer than the given time, so the newest comment already
     * shown is not delivered again as ADDED.
     */
    fun listenBeforeTimestamp(lastCommentTimestamp: Timestamp) {
        listenForComments(messageId, lastCommentTimestamp, false)
    }

    /**
     * The timestamp is ignored when latestComment is true. The query is unfiltered.
     */
    fun listenFromLatest() {
        listenForComments(messageId, Timestamp.now(), true)
    }

    /**
     * The first snapshot delivers every matching document as ADDED, and later snapshots deliver
     * only changes. ADDED and MODIFIED are turned into rows the same way. REMOVED changes are
     * ignored, so deleted comments stay on screen. Errors are only logged, and the listener is not
     * restarted.
     */
    fun listenForComments(
        messageId: String,
        lastCommentTimestamp: Timestamp,
        latestComment: Boolean
    ) {
        val db = FirebaseFirestore.getInstance()
        val query: Query
        query = if (latestComment) {
            db.collection("global_chats")
                .orderBy("time", Query.Direction.DESCENDING)
        } else {
            db.collection("global_chats")
                .orderBy("time", Query.Direction.DESCENDING)
                .whereGreaterThan("time", lastCommentTimestamp)
        }
        // The registration is kept so removeListeners can stop it. Each call adds another
        // listener.
        snapshotListeners.add(query.addSnapshotListener { snapshots, e ->
            if (e != null) {
                Log.w("tag", "listen:error", e)
                return@addSnapshotListener
            }

            val mAuth = FirebaseAuth.getInstance()
            val mCurrentUser = mAuth.currentUser
            val uid = mCurrentUser?.uid.toString()

            val newList = ArrayList<ModelGroupChat>()
            for (dc in snapshots!!.documentChanges) {
                when (dc.type) {
                    DocumentChange.Type.ADDED -> {
                        // A local write whose server timestamp is still pending reads null for
                        // "time" by default. ESTIMATE returns a local estimate instead, so the
                        // cast to Timestamp succeeds.
                        val timeIn = if (dc.document["time"] == null) {
                            dc.document.get("time", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) as Timestamp
                        } else {
                            dc.document.get("time") as Timestamp
                        }

                        val model: ModelGroupChat =
                            dc.document.toObject(ModelGroupChat::class.java)
                        model.id = dc.document.id
                        model.isCommentManual = (true)
                        model.isMyMessage = (uid == model.user_id)
                        model.isMyReply = (uid == model.user_id_Reply)
                        model.isAD = false
                        model.timesssss = timeIn

                        newList.add(model)
                    }
                    // A modified document, for example when its pending server time resolves,
                    // yields a full row with the same id. onNewCommentsReceived then replaces the
                    // matching row in place.
                    DocumentChange.Type.MODIFIED -> {
                        val timeIn = if (dc.document["time"] == null) {
                            dc.document.get("time", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) as Timestamp
                        } else {
                            dc.document.get("time") as Timestamp
                        }

                        val model: ModelGroupChat =
                            dc.document.toObject(ModelGroupChat::class.java)

                        //update id
                        model.id = dc.document.id
                        model.isCommentManual = (true)
                        model.isMyMessage = (uid == model.user_id)
                        model.isMyReply = (uid == model.user_id_Reply)
                        model.isAD = false
                        model.timesssss = timeIn

                        newList.add(model)
                    }
                    else -> {
                    }
                }
            }
            // The query runs newest first; the rows go to the bottom oldest first.
            newList.reverse()
            onNewCommentsReceived(newList)
        })
    }

    /**
     * Reads the user's profile from the local cache only, so an uncached profile fails through
     * showCommentFailed. All five profile fields must be non-empty, or the comment is not sent.
     * The new document first carries the device time and is then updated to the server time. The
     * row comes back through the snapshot listener, not by adding it here.
     */
    fun sendComment(str: String) {
        val mAuth = FirebaseAuth.getInstance()
        val mCurrentUser = mAuth.currentUser
        val uid =  mCurrentUser?.uid.toString()


        val source: Source = Source.CACHE
        // Get user data to save
        val dbUserData: FirebaseFirestore = FirebaseFirestore.getInstance()
        val dbInsert = FirebaseFirestore.getInstance()

        dbUserData.collection("users")
            .document(uid)
            .get(source)
            .addOnSuccessListener(OnSuccessListener<DocumentSnapshot?> { task ->
                if (task != null && !task.getString("club").isNullOrEmpty() && !task.getString("club_id")
                        .isNullOrEmpty()
                    && !task.getString("club_pic").isNullOrEmpty() && !task.getString("name").isNullOrEmpty() && !task.getString("profile_pic")
                        .isNullOrEmpty()
                ) {

                    // comment document data
                    val user: MutableMap<String, Any?> = HashMap()
                    user["comment"] = str
                    // gets timestamp and update it to server timestamp
                    val ts: Timestamp = Timestamp.now()
                    user["time"] = ts
                    user["user_id"] = uid
                    user["club"] = task.getString("club").toString()
                    user["club_id"] = task.getString("club_id").toString()
                    user["club_pic"] = task.getString("club_pic").toString()
                    user["name"] = task.getString("name").toString()
                    user["profile_pic"] = task.getString("profile_pic").toString()

                    // Reply fields are copied from chatList[positionReply]. If that index is out
                    // of range, the catch clears reply state, and the comment is still sent
                    // without reply fields.
                    if (chatList!!.size > 0 && isReplyingFlag() && positionReply != -1) {
                        try {
                            // reply logic start
                            chatList?.get(positionReply)?.let { modelChat: ModelGroupChat? ->
                                user["id_Reply"] = modelChat!!.id
                                user["name_Reply"] = modelChat.name
                                user["isReply"] = true
                                user["profile_pic_Reply"] = modelChat.profile_pic
                                user["user_id_Reply"] = modelChat.user_id
                                user["club_Reply"] = modelChat.club
                                user["club_id_Reply"] = modelChat.club_id
                                user["club_pic_Reply"] = modelChat.club_pic
                                user["comment_Reply"] = modelChat.comment
                                user["timesssss_Reply"] = modelChat.timesssss
                            }
                        } catch (ex: Exception) {
                            setReplying(false)
                            positionReply = -1
                            updateReplyView()
                        }
                    } else {
                        // normal mode
                        setReplying(false)
                        positionReply = -1
                        updateReplyView()
                    }

                    // Reply state is cleared only after the add succeeds. The result of the
                    // follow-up server-time update is only logged.
                    dbInsert.collection("global_chats")
                        .add(user)
                        .addOnSuccessListener { documentReference ->
                            documentReference.update("time", FieldValue.serverTimestamp())
                                .addOnSuccessListener { Log.d("tag", "DocumentSnapshot successfully updated!") }
                                .addOnFailureListener { e -> Log.d("tag", "Error updating document", e) }
                            setReplying(false)
                            positionReply = -1
                            updateReplyView()
                            onCommentInserted()
                        }
                        .addOnFailureListener { e -> showCommentFailed() }
                } else {
                    showCommentFailed()
                }
            })
            .addOnFailureListener(OnFailureListener { e -> showCommentFailed() })
    }

    fun shouldScrollNowFlag(): Boolean {
        return shouldScrollNow
    }

    fun isReplyingFlag(): Boolean {
        return isReplying
    }

    /**
     * Does nothing unless attached and a load has succeeded. It calls the host only when chatList
     * has no rows.
     */
    fun notifyEmptyList() {
        if (!attached) return

        if (commentLoadedSuccess) {
            if (chatList!!.size == 0) {
                if (listener != null) {
                    listener!!.onCommentsEmpty()
                }
            }
        }
    }

    /**
     * Replaces any filters already on the field with this single maximum-length filter.
     */
    fun setEditTextLengthLimit(editText: EditText, i: Int) {
        // restrict size
        val filters = arrayOf(InputFilter.LengthFilter(i)) // only one InputFilter
        editText.setFilters(filters)
    }

    /**
     * Clears reply state, hides the reply panel and reports the failure with a toast.
     */
    fun showCommentFailed() {
        if (!attached) return

        isReplying = false
        positionReply = -1
        updateReplyView()
        Toast.makeText(activity, getString(R.string.commenting_failed), Toast.LENGTH_SHORT).show()
    }

    /**
     * Switches the flags to the error state and shows the error panel with its retry button.
     */
    fun showCommentsLoadError() {
        if (!attached) return

        commentLoadedSuccess = false
        commentLoadError = true
        commentLoading = false
        updateCommentVisibility()
    }

    /**
     * Builds the first page oldest first, with one top row and periodic ad rows. Example:
     * globalchatlimit 20, ad_limit_globalchat 5, a full page and adCounts 0 give [previous,
     * c1..c5, ad, c6..c10, ad, c11..c15, ad, c16..c20]. That is 24 rows, and adCounts ends at 20.
     * ad_limit_globalchat must parse to a non-zero Int for the modulo.
     */
    fun onLatestCommentsLoaded(arrayListPassed: ArrayList<ModelGroupChat>) {
        if (!attached) return

        commentLoadedSuccess = true
        commentLoading = false
        commentLoadError = false

        val updateAtTimeList = ArrayList<ModelGroupChat>()
        // The page arrives newest first. Reversing puts the newest comment at the bottom of the
        // list.
        arrayListPassed.reverse()
        // add ad
        val adLimit = remoteConfig.getString("ad_limit_globalchat").toInt()

        // A full page (size equals globalchatlimit) means older comments may exist, so the top row
        // is a "previous" row. A shorter page gets an ad row at the top instead.
        if (remoteConfig.getString("globalchatlimit").toInt() == arrayListPassed!!.size) {
            updateAtTimeList.add(createPreviousItem())
        } else {
            updateAtTimeList.add(createAdItem())

        }

        arrayListPassed?.let {
            for (item in it) {
                // The ad goes before the comment whose running count is a non-zero multiple of
                // adLimit, and adCounts carries over from earlier loads.
                if (((adCounts % adLimit == 0) && (adCounts != 0))) {
                    updateAtTimeList.add(createAdItem())
                }
                updateAtTimeList.add(item)
                adCounts++
            }
        }
        // update list
        chatList!!.clear()
        chatList!!.addAll(updateAtTimeList)

        adapter.notifyDataSetChanged()

        val chatListCopy = ArrayList<ModelGroupChat>()
        chatListCopy.addAll(chatList!!)

        val chatListReverse = ArrayList<ModelGroupChat>()
        chatListReverse.addAll(chatListCopy)

        chatListReverse!!.reverse()
        // grab timestamp before receiving
        var timestamp: Timestamp = Timestamp.now()
        for (chat in chatListReverse) {
            if (chat!!.isCommentManual) {
                timestamp = chat.timesssss
                break
            }
        }
        scrollToBottom()
        // An empty page has no comment time to start from, so the unfiltered listener is used.
        if (arrayListPassed.size > 0) {
            listenBeforeTimestamp(timestamp)
        } else {
            listenFromLatest()
        }


        updateCommentVisibility()
    }

    private var countNewMsg: Int = 0
    /**
     * Merges live rows into chatList. Incoming rows older than the newest comment already shown
     * are dropped. A row whose id matches an existing comment row replaces it in place, and the
     * rest are appended with ad rows. Example: the newest shown comment has t=100. Incoming t=99
     * is dropped, t=100 with the same id replaces its row, and t=101 is appended.
     */
    fun onNewCommentsReceived(arrayListNewComments: ArrayList<ModelGroupChat>) {
        if (!attached) return

        if (chatList!!.size > 0) {
            // grab timestamp before receiving
            var timestamp: Timestamp = Timestamp.now()
            val chatListCopy = ArrayList<ModelGroupChat?>()
            chatListCopy.addAll(chatList!!)
            chatListCopy.reverse()
            var foundTimestamp = false
            for (currentModel in chatListCopy) {
                if (currentModel!!.isCommentManual) {
                    timestamp = currentModel.timesssss
                    foundTimestamp = true
                    break
                }
            }
            val newObjects = ArrayList<ModelGroupChat>()
            for (currentModel in arrayListNewComments) {
                // Only strictly older rows are dropped. A change to the newest comment, at equal
                // time, still gets through.
                if ((currentModel.timesssss < timestamp) && foundTimestamp) {
                    continue
                }
                newObjects.add(currentModel)
            }
            arrayListNewComments.clear()
            arrayListNewComments.addAll(newObjects)
        }

        val updateAtTimeList = ArrayList<ModelGroupChat>()
        val adLimit = remoteConfig.getString("ad_limit_globalchat").toInt()
        for (modelLocal in arrayListNewComments) {

            countNewMsg++
            if ((countNewMsg % adLimit == 0)) {
                verifyAttached()
            }

            val id = modelLocal.id

            var newItem = true
            var counter = 0
            // Linear search by id among comment rows only. The first match is replaced, and the
            // adapter is told which index changed.
            for (listModel in chatList!!) {
                if (listModel!!.isCommentManual && listModel.id == id) {
                    chatList!!.set(counter, modelLocal)
                    adapter.notifyItemChanged(counter)
                    newItem = false
                    break
                }
                counter++
            }
            if (newItem) {
                updateAtTimeList.add(modelLocal)

                // add ad
                adCounts++

                if (((adCounts % adLimit == 0)&&(adCounts!=0))) {
                    updateAtTimeList.add(createAdItem())
                }
            }


        }

        // whether i am the user in list
        var didISentTheMsg = false
        for (modelLocal in updateAtTimeList) {
            if (modelLocal.user_id == FirebaseAuth.getInstance().currentUser?.uid.toString()) {
                didISentTheMsg = true
                break
            }
        }

        val oldSize = chatList!!.size
        chatList!!.addAll(updateAtTimeList)
        // Appended rows start at the old size, so the inserted range is the old size through the
        // old size plus the count of added rows minus one.
        adapter.notifyItemRangeInserted(oldSize, updateAtTimeList.size)
        if (!isRecreated) {
            //auto scroll when screen is already at bottom
            if (didISentTheMsg) {
                scrollToBottom()
                numOfNewMessageScroll = 0
                imageButtonScrollShow = false

            } else {
                // Example: with the config value 3, the count goes 0, 1, 2, 3 with an auto-scroll
                // each time. At 4 it exceeds 3, and the button is shown instead.
                if (numOfNewMessageScroll > remoteConfig.getString("numberOfScrollNewMessageGlobalChat").toInt()) {
                    imageButtonScrollShow = true
                } else {
                    // The list auto-scrolls only while the jump button is hidden. When the button
                    // shows, the user has scrolled away and is not moved.
                    if (view?.findViewById<ImageButton>(ViewIds.imageButtonScrollBottom) != null) {
                        if (!view?.findViewById<ImageButton>(
                                ViewIds.imageButtonScrollBottom
                            )?.isShown!!
                        ) {
                            // Clearing this first means the onScrolled call after this scroll only
                            // sets it back to true. It does not reset numOfNewMessageScroll, so
                            // the count keeps growing.
                            shouldScrollNow = false
                            scrollToBottom()
                            numOfNewMessageScroll++
                            imageButtonScrollShow = false
                        }
                    }
                }

            }

            updateScrollButton()
        }

        // Only the first batch after recreation is exempt from auto-scroll.
        if (isRecreated) {
            isRecreated = false
        }
    }

    /**
     * Also tells the user with a toast that older comments could not be fetched.
     */
    fun onPreviousCommentsFailed() {
        if (!attached) return

        // Removes loading rows and puts a "previous" row back at the top, so older comments can be
        // requested again.
        chatList!!.removeAll { model -> model.isLoadingUi }
        chatList!!.add(0, createPreviousItem())
        adapter.notifyDataSetChanged()

        Toast.makeText(
            activity,
            getString(R.string.pervious_comment_fetch_failed),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Inserts an older page above the existing rows and keeps the ad spacing continuous across the
     * join. adCounts2 counts comment rows above the first existing ad. Example: the top is
     * [c1..c5, ad, ...] with adLimit 5, so adCounts2 is 5. The first new comment gets an ad before
     * it, which after reversal lies between the new block and c1.
     */
    fun onPreviousCommentsLoaded(arrayListPassed: ArrayList<ModelGroupChat>) {
        if (!attached) return

        // The loading row is removed. A "previous" row is added below only if this page was full.
        if (chatList!!.removeAll { model -> model.isLoadingUi }) adapter.notifyItemRemoved(0)

        val updateAtTimeList = ArrayList<ModelGroupChat>()
        // add ad
        val adLimit = remoteConfig.getString("ad_limit_globalchat").toInt()
        val reached = remoteConfig.getString("globalchatlimit").toInt()

        // count the items before the first ad in the list
        var adCounts2 = 0
        for (model: ModelGroupChat in chatList!!) {
            if (model!!.isAD) {
                break
            }
            adCounts2++
        }
        for (item: ModelGroupChat in arrayListPassed!!) {
            if (((adCounts2 % adLimit == 0) && (adCounts2 != 0))) {
                updateAtTimeList.add(createAdItem())
            }

            updateAtTimeList.add(item)
            adCounts2++
        }

        if (reached == arrayListPassed?.size) {
            updateAtTimeList.add(createPreviousItem())
        }
        // The page arrives newest first. Reversing puts its oldest comment, and the "previous" row
        // if any, at index 0 before the block is inserted above the existing rows.
        updateAtTimeList.reverse()
        chatList!!.addAll(0, updateAtTimeList)

        // An empty page inserts nothing. A full refresh covers the removed loading row.
        if (arrayListPassed.size > 0)
            adapter.notifyItemRangeInserted(0, updateAtTimeList.size)
        else {
            adapter.notifyDataSetChanged()
        }

    }

    /**
     * Skipped when not attached. Otherwise every registration is removed and the list is cleared,
     * so onResume starts from none.
     */
    fun removeListeners() {
        if (!attached) return

        snapshotListeners.forEach {
            it?.remove()
        }
        snapshotListeners.clear()
    }

    /**
     * Stops listeners and destroys native ads held in nativeAds and in ad rows. It then marks the
     * fragment detached so late Firestore callbacks are ignored.
     */
    override fun onDestroy() {
        removeListeners()

        nativeAds.forEach {
            it.unifiedNativeAd?.destroy()
        }

        chatList!!.forEach {
            if (it.isAD) {
                it.nativeAd?.destroy()
            }
        }

        attached = false
        super.onDestroy()
    }

    /**
     * Drops the host reference. Callbacks that check attached stop touching the fragment after
     * this.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        attached = false
    }

    /**
     * These three factories differ only in which boolean is true, which marks the row type for the
     * adapter.
     */
    fun createPreviousItem(): ModelGroupChat {
        return ModelGroupChat(isPrevious = true, isCommentManual = false)
    }

    fun createAdItem(): ModelGroupChat {
        return ModelGroupChat(isAD = true, isCommentManual = false)
    }

    fun createLoadingItem(): ModelGroupChat {
        return ModelGroupChat(isLoadingUi = true, isCommentManual = false)
    }

    /**
     * Scrolls to the last index of chatList, which equals the adapter's last position.
     */
    fun scrollToBottom() {
        if (!attached) return

        view?.findViewById<RecyclerView>(ViewIds.recyclerViewComment)?.scrollToPosition(
            chatList!!.size - 1
        )
    }

    /**
     * These setters only change flags. Callers must call updateCommentVisibility,
     * updateScrollButton or updateReplyView afterwards for the screen to change.
     */
    fun setCommentError(b: Boolean) {
        commentLoadError = b
    }

    fun setCommentLoaded(b: Boolean) {
        commentLoadedSuccess = b
    }

    fun setCommentLoading(b: Boolean) {
        commentLoading = b
    }

    fun setScrollButtonShown(b: Boolean) {
        imageButtonScrollShow = b
    }

    fun setNewMessageScrollCount(count: Int) {
        numOfNewMessageScroll = count
    }

    fun setReplying(b: Boolean) {
        isReplying = b
    }

    fun setScrollNow(b: Boolean) {
        shouldScrollNow = b
    }

    fun onCommentInserted() {}

    /**
     * Shows the reply panel filled from chatList[positionReply] only when replying with a valid
     * index. Every other case, including an index that throws, resets isReplying and positionReply
     * to -1 and hides the panel. This reset is also how the close button and sendComment end a
     * reply.
     */
    fun updateReplyView() {
        if (!attached) return

        if (chatList!!.size > 0 && isReplying) {
            if (positionReply != -1) {
                try {
                    val modelChat: ModelGroupChat? = (chatList!!.get(positionReply))

                    modelChat?.let {

                        view?.findViewById<ConstraintLayout>(ViewIds.constraintLayoutReply)
                            ?.visibility = View.VISIBLE

                        // set name
                        view?.findViewById<TextView>(ViewIds.textViewNameReplyScreen)?.text =
                            it.name


                        // set comment
                        view?.findViewById<TextView>(ViewIds.textViewCommentReplyScreen)?.text =
                            it.comment

                        // set profile image
                        if (it.profile_pic != "") {
                            if (view?.findViewById<CircleImageView>(ViewIds.imageViewProfileReplyScreen) != null) {
                                Glide.with(Global.instance)
                                    .load(it.profile_pic)
                                    .apply(RequestOptions().placeholder(R.drawable.placeholder))
                                    .into(
                                        requireView().findViewById<CircleImageView>(ViewIds.imageViewProfileReplyScreen)
                                    )
                            }
                        }


                        // set club image
                        if (it.club_pic != "") {
                            // club_pic is appended as a path to the text of the storage root
                            // reference. getReferenceFromUrl then resolves the combined URL to a
                            // reference for ImageLoader.
                            val storage = FirebaseStorage.getInstance()
                            val storageRef =
                                storage.reference.toString()
                            val reference = storage.getReferenceFromUrl(storageRef + it.club_pic)

                            if (view?.findViewById<ImageView>(ViewIds.imageViewClubImageReplyScreen) != null) {
                                ImageLoader.with(Global.instance)
                                    .load(reference)
                                    .thumbnail(0.1f)
                                    .apply(RequestOptions().placeholder(R.drawable.placeholder))
                                    .into(
                                        requireView().findViewById<ImageView>(ViewIds.imageViewClubImageReplyScreen)
                                    )
                            }
                        }
                    }
                } catch (ex: Exception) {
                    isReplying = false
                    positionReply = -1
                    view?.findViewById<ConstraintLayout>(ViewIds.constraintLayoutReply)
                        ?.visibility = View.GONE
                }

            } else {
                isReplying = false
                positionReply = -1
                view?.findViewById<ConstraintLayout>(ViewIds.constraintLayoutReply)
                    ?.visibility = View.GONE
            }
        } else {
            isReplying = false
            positionReply = -1
            view?.findViewById<ConstraintLayout>(ViewIds.constraintLayoutReply)
                ?.visibility = View.GONE
        }

    }

    /**
     * Shows exactly one of the comment, loading or error panels, in the order success, loading,
     * error. If all three flags are false, the panels are left as they were. It then refreshes the
     * reply panel and the scroll button.
     */
    fun updateCommentVisibility() {
        if (!attached) return

        if (commentLoadedSuccess) {
            // comments loaded
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutError)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutComment)?.visibility = View.VISIBLE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutCommentLoading)?.visibility = View.GONE

        } else if (commentLoading) {
            // Loading
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutError)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutComment)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutCommentLoading)?.visibility = View.VISIBLE

        } else if (commentLoadError) {
            // Error
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutError)?.visibility = View.VISIBLE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutComment)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutCommentLoading)?.visibility = View.GONE
        }

        updateReplyView()
        updateScrollButton()

    }

    /**
     * Only mirrors imageButtonScrollShow. It has no attached check, and a missing view makes each
     * call do nothing.
     */
    fun updateScrollButton() {

        if (imageButtonScrollShow) {
            view?.findViewById<ImageButton>(ViewIds.imageButtonScrollBottom)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<ImageButton>(ViewIds.imageButtonScrollBottom)?.visibility = View.GONE
        }
    }

}
