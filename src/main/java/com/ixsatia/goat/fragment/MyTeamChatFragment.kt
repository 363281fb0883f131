/*
 * Shows a club's team chat: a RecyclerView of Firestore messages that can page back to older
 * messages, gets new ones live, mixes ad and control rows into the same list, and lets the user
 * reply to a message. Loading starts with fetchUserClub, which reads the signed-in user's cached
 * profile for club_id. loadComments then reads the newest page, onCommentsLoaded builds chatList
 * and starts a snapshot listener from the newest message's time, and onNewComments appends what
 * that listener delivers. Older pages come through the pending nextQuery task in loadNextPage, and
 * onPreviousComments merges them at the top. The isCommentLoaded, isCommentLoading and
 * isCommentLoadError flags pick one of three panels, and most methods return early while the
 * fragment is not attached.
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
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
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

class MyTeamChatFragment : Fragment() {
    /**
     * Loading state: onCommentsLoaded sets this flag and clears the other two,
     * showCommentLoadError sets only the error flag, and the retry button goes back to loading;
     * all three are saved across recreation.
     */
    var isCommentLoaded = false
    var isCommentLoading = false
    var isCommentLoadError = false
    /**
     * Whether the scroll-to-bottom button is visible; the scroll listener, onNewComments and the
     * button itself set it, and updateScrollButton applies it.
     */
    var isScrollButtonShown = false
    /**
     * Read by the scroll listener: when the last row is reached while this is false, the listener
     * only sets it back to true instead of hiding the button, so the scroll that onNewComments
     * makes for an incoming message does not reset newMessageScrollCount.
     */
    var shouldScrollNow = false
    var isReplying = false
    /**
     * Empty until fetchUserClub reads it; the retry button and state restore check for empty to
     * choose between fetching the club and loading messages.
     */
    var clubId = ""
    /**
     * Index into chatList of the message being replied to, or -1 for none; updateReplyView and
     * postComment read the row at this index.
     */
    var replyPosition = -1
    /**
     * Rows in display order, oldest at index 0 and newest last: real messages plus ad, previous
     * and loading marker rows. Each change below is followed by a notify call on chatAdapter.
     */
    var chatList = ArrayList<ModelGroupChat>()
    lateinit var chatAdapter: GroupChatAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    var pagingId = ""
    /**
     * True from onAttach until onDetach or onDestroy; asynchronous callbacks check it so they do
     * nothing once the fragment has left its activity.
     */
    private var isAttached: Boolean = false
    /**
     * Restored from saved state, where onSaveInstanceState always writes true; while set, the next
     * onNewComments batch neither scrolls nor touches the scroll button, and then clears it.
     */
    private var isRecreated: Boolean = false
    private var listener: EmptyCommentsListener? = null
    /**
     * Registrations made by listenToSnapshots; removeSnapshotListeners removes them and clears the
     * list together.
     */
    private var snapshotListeners = ArrayList<ListenerRegistration>()
    /**
     * Only read in onDestroy, where each entry's native ad is destroyed.
     */
    private var adList = ArrayList<ModelNativeAd>()
    /**
     * Running count of messages used to place an ad row every ad_limit_teamchat messages; it is
     * saved across recreation and never reset on reload.
     */
    private var adCounts = 0
    private var newMessageCount = 0

    /**
     * Number of automatic scrolls made for incoming messages; it goes back to 0 when the user
     * reaches the bottom, posts a message that arrives in a batch, or taps the scroll button.
     */
    private var newMessageScrollCount = 0

    /**
     * Supplies the page size, ad interval, input length and auto-scroll limit. Each is read as a
     * string and parsed, so a non-numeric value throws NumberFormatException where it is parsed.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * Task for the next older page. It is started as soon as a page arrives, so loadNextPage only
     * adds listeners to it, and it must be assigned before loadNextPage runs.
     */
    lateinit var nextQuery: Task<QuerySnapshot>

    /**
     * Implemented by the host activity; checkEmptyState calls it when loading succeeded and
     * chatList is empty.
     */
    interface EmptyCommentsListener {
        fun onEmptyComments()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_team_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        val firebaseAuth = FirebaseAuth.getInstance()
        // Without a signed-in user there is no uid to read the profile or to mark own messages, so
        // the host is closed before any views are set up.
        if (firebaseAuth.currentUser == null) {
            activity?.finish()
            return
        }

        // Kept in a field because the scroll listener reads itemCount and the last visible
        // position from it.
        linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerViewComment)?.layoutManager = linearLayoutManager

        remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(remoteConfig)
        snapshotListeners = ArrayList()

        requireView().findViewById<EditText>(ViewIds.editTextComment)?.let {
            // The length limit comes from remote config; toInt throws if the value is not a
            // number.
            val editTextLength = remoteConfig.getString("edittext_length_teamchat")
            setMaxLength(it, editTextLength.toInt())
        }

        getString(R.string.placement_id_native_banner)

        // The description panel stays hidden once the user has closed it, as recorded by
        // markDescriptionReadTeam in the close handler below.
        if (Global.instance.isDescriptionReadTeam) {
            val constraintLayoutDescriptionTeamchat = requireView().findViewById<ConstraintLayout>(ViewIds.constrainLayoutGlobalChatDescription)
            constraintLayoutDescriptionTeamchat?.visibility = View.GONE

        } else {
            val constraintLayoutDescriptionTeamchat = requireView().findViewById<ConstraintLayout>(ViewIds.constrainLayoutGlobalChatDescription)
            constraintLayoutDescriptionTeamchat?.visibility = View.VISIBLE
        }

        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState.
            isCommentLoaded = savedInstanceState.getBoolean("isCommentLoadedSuccess", false)
            isCommentLoading = savedInstanceState.getBoolean("isCommentLoading", false)
            isCommentLoadError = savedInstanceState.getBoolean("isCommentLoadError", false)
            isScrollButtonShown = savedInstanceState.getBoolean("isImageButtonScrollShow", false)
            newMessageScrollCount = savedInstanceState.getInt("numOfNewMessageScroll")
            adCounts = savedInstanceState.getInt("adCounts")
            shouldScrollNow = savedInstanceState.getBoolean("shouldScrollNow")
            isRecreated = savedInstanceState.getBoolean("isRecreated")
            // onSaveInstanceState always writes clubId, so the non-null assertion holds for
            // bundles it produced.
            clubId = savedInstanceState.getString("clubId")!!
            isReplying = savedInstanceState.getBoolean("isReplying")
            replyPosition = savedInstanceState.getInt("positionReply")
            newMessageCount = savedInstanceState.getInt("countNewMsg")
            // The rows are not saved, so a first page that was still loading is asked for again.
            if (isCommentLoading) {
                if (clubId != "") loadComments(pagingId) else fetchUserClub()
            }
        } else {
            // The analytics event is logged only on a fresh start, not on recreation.
            val params = Bundle()
            params.putString("message", "oncreate")
            FirebaseAnalytics.getInstance(activity!!).logEvent("team_chat_fragment", params)

            // On a fresh start the loading panel is shown and the club lookup begins;
            // shouldScrollNow starts true so that reaching the bottom hides the scroll button.
            isCommentLoaded = false
            isCommentLoading = true
            isCommentLoadError = false
            isScrollButtonShown = false
            newMessageScrollCount = 0
            chatList = ArrayList()
            adList = ArrayList()
            shouldScrollNow = true
            isRecreated = false
            clubId = ""
            isReplying = false
            replyPosition = -1
            newMessageCount = 0

            fetchUserClub()
        }

        // The adapter receives the chatList instance current at this point, and later code only
        // changes that instance, never replaces it. The cast requires the host to be a
        // ChatActivity.
        chatAdapter = GroupChatAdapter(chatList, (activity as ChatActivity?)!!)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerViewComment)?.adapter = chatAdapter

        requireView().findViewById<RecyclerView>(ViewIds.recyclerViewComment)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A row counts as reached when the last visible position is the final index, e.g.
                // 20 items with position 19 visible gives 19 + 1 >= 20.
                // findLastVisibleItemPosition also counts a partly visible row.
                val totalItemCount = linearLayoutManager.itemCount
                val lastItemPosition = linearLayoutManager.findLastVisibleItemPosition()
                val isLastItemCompletelyVisible =
                        ((lastItemPosition + 1) >= totalItemCount)


                // At the bottom after a user scroll, the new-message count is cleared and the
                // button hidden; after an automatic scroll (shouldScrollNow false) only the flag
                // is set again. Anywhere above the bottom the button is shown.
                if ((totalItemCount > 0) && isLastItemCompletelyVisible) {
                    if (shouldScrollNow) {
                        newMessageScrollCount = 0
                        isScrollButtonShown = false
                        updateScrollButton()
                    } else {
                        shouldScrollNow = true
                    }
                } else {
                    isScrollButtonShown = true
                    updateScrollButton()
                }
            }
        })

        chatAdapter.setClickListener(object : GroupChatAdapter.ClickListener {
            override fun onCommentLongClick(position: Int) {
                // A long press starts a reply to that row: the input is cleared and focused, the
                // keyboard is forced open, and updateReplyView fills the reply banner from
                // chatList[position].
                requireView().findViewById<EditText>(ViewIds.editTextComment)?.setText("")
                requireView().findViewById<EditText>(ViewIds.editTextComment)?.requestFocus()

                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

                isReplying = true
                replyPosition = position
                updateReplyView()
            }

            override fun onReplyClubClick(position: Int) {
                // Shows the quoted message's club name as a toast when it has one.
                chatList?.get(position)?.club_Reply?.let {
                    Toast.makeText(Global.instance, it, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onClubClick(position: Int) {
                chatList?.get(position)?.club?.let {
                    Toast.makeText(Global.instance, it, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onReplyProfileClick(position: Int) {
                // Opens the profile of the author of the quoted message.
                chatList?.get(position)?.user_id_Reply?.let {
                    val intent = Intent(activity, ProfileActivity::class.java)
                    intent.putExtra("user_id", it)
                    startActivity(intent)
                }
            }

            // Replaces every "previous" row with a single loading row at the top, then fetches the
            // next older page.
            override fun onLoadPreviousClick(position: Int) {

                chatList.removeAll { it.isPrevious }

                chatList.add(0, newLoadingItem())

                // A full refresh is used because both the removals and the insertion shift
                // positions.
                chatAdapter.notifyDataSetChanged()

                fetchPreviousComments()
            }

            override fun onReplyClick(position: Int) {

                try {
                    // Finds the quoted message by id among the loaded rows and scrolls to the
                    // first match. If it is not loaded nothing happens, and any exception, such as
                    // a position no longer in range, is swallowed.
                    val idReply = chatList[position].id_Reply
                    for ((index, data) in chatList.withIndex()) {
                        if (data.id == idReply) {
                            requireView().findViewById<RecyclerView>(ViewIds.recyclerViewComment)?.scrollToPosition(index)
                            break
                        }
                    }
                } catch (e: java.lang.Exception) {

                }
            }

            override fun onProfileClick(position: Int) {
                chatList?.get(position)?.user_id?.let {
                    val intent = Intent(activity, ProfileActivity::class.java)
                    intent.putExtra("user_id", it)
                    startActivity(intent)
                }

            }
        })

        requireView().findViewById<ImageButton>(ViewIds.imageButtonComment)?.setOnClickListener {
            // Blank or whitespace-only input only shows a toast. Otherwise the field is cleared
            // before the asynchronous post starts, so the text is not put back if posting fails.
            val text = requireView().findViewById<EditText>(ViewIds.editTextComment)?.text.toString().trim()
            if (text == "") {
                Toast.makeText(activity, getString(R.string.enter_message), Toast.LENGTH_SHORT).show()
            } else {
                requireView().findViewById<EditText>(ViewIds.editTextComment)?.setText("")
                postComment(text)
            }
        }
//close reply
        requireView().findViewById<ImageButton>(ViewIds.imageButtonCloseReply)?.setOnClickListener {
            // With isReplying now false, updateReplyView's else branch sets replyPosition to -1
            // and hides the banner.
            isReplying = false
            replyPosition = 0
            updateReplyView()
        }
// close description
        requireView().findViewById<ImageButton>(ViewIds.imageButtonCloseDescriptonGlobal)?.setOnClickListener {
            // Recorded globally, so onViewCreated hides the panel on later views too.
            Global.instance.markDescriptionReadTeam()
            val constraintLayoutDescriptionTeamchat = requireView().findViewById<ConstraintLayout>(ViewIds.constrainLayoutGlobalChatDescription)
            constraintLayoutDescriptionTeamchat?.visibility = View.GONE
        }

        requireView().findViewById<Button>(ViewIds.buttonRetryComments)?.setOnClickListener {
            // Retry returns to the loading panel and resumes from the step that failed: the
            // message query if the club id is known, otherwise the profile lookup.
            isCommentLoaded = false
            isCommentLoading = true
            isCommentLoadError = false
            updateCommentViews()
            if (clubId != "") {
                loadComments(pagingId)
            } else {
                fetchUserClub()
            }

        }

        // Applies the restored or initial button state before any scroll event arrives.
        updateScrollButton()

        requireView().findViewById<ImageButton>(ViewIds.imageButtonScrollBottom)?.setOnClickListener {
            isScrollButtonShown = false
            newMessageScrollCount = 0
            updateScrollButton()
            scrollToBottom()
        }

        // Shows the panel that matches the current flags, e.g. the loading panel on a fresh start.
        updateCommentViews()


    }

    /**
     * Reads the user's document from the local cache only, so it fails, and shows the error panel,
     * if that document has not been cached yet. An empty club_id means the user has no club and
     * also ends in the error panel.
     */
    fun fetchUserClub() {
        if (!isAttached) return

        val fStore = FirebaseFirestore.getInstance()
        val userId = FirebaseAuth.getInstance().currentUser?.uid.toString()

        val docRef = fStore.collection("users").document(userId)
        docRef.get(Source.CACHE)
            .addOnSuccessListener { document ->
                if (document != null) {
                    if (document.getString("club_id").equals("")) {
                        showCommentLoadError()
                    } else {
                        clubId = document.getString("club_id").toString()
                        loadComments(pagingId)
                    }

                } else {
                    showCommentLoadError()

                }
            }
            .addOnFailureListener {
                showCommentLoadError()

            }
    }

    fun fetchPreviousComments() {
        if (!isAttached) return

        loadNextPage(pagingId)
    }

    /**
     * Reads the newest teamchatlimit messages of the club from the server, newest first, and turns
     * each into a message row marked for the current user. It always ends in onCommentsLoaded or,
     * on failure, in the error panel.
     */
    fun loadComments(messageId: String) {
        if (!isAttached) return

        val db = FirebaseFirestore.getInstance()
        val arrayListLoadedComments = ArrayList<ModelGroupChat>()
        val query = db.collection("team_chats")
                .whereEqualTo("club_id", clubId)

        val limit = remoteConfig.getString("teamchatlimit")

        query.limit(limit.toLong()).orderBy("time", Query.Direction.DESCENDING).get(Source.SERVER)
                .addOnSuccessListener { documents ->

                    if (documents.size() > 0) {
                        // In descending order the last document is the oldest, so it is the cursor
                        // for the next older page.
                        val lastDoc = documents.documents[documents.size() - 1]

                        val nextQuery = db.collection("team_chats")
                                .whereEqualTo("club_id", clubId)
                                .orderBy("time", Query.Direction.DESCENDING)
                                .startAfter(lastDoc)
                        val limit = remoteConfig.getString("teamchatlimit")

                        // Started now and used later by loadNextPage. An empty page leaves
                        // nextQuery unassigned here.
                        this.nextQuery = nextQuery.limit(limit.toLong()).get(Source.SERVER)
                    }
                    val fAuth = FirebaseAuth.getInstance()
                    val myUserId = fAuth.currentUser?.uid.toString()
                    for (doc in documents) {
                        val item = doc.toObject(ModelGroupChat::class.java)
                        item.id = doc.id
                        // isMyMessage and isMyReply mark whether the message, or the message it
                        // quotes, was written by the signed-in user. isCommentManual marks a real
                        // message row, as opposed to ad, previous or loading rows, and the
                        // timestamp and duplicate searches rely on it.
                        item.isMyMessage = myUserId == item.user_id
                        item.isMyReply = myUserId == item.user_id_Reply
                        item.isCommentManual = true

                        // time can be missing; then timesssss is left as toObject produced it.
                        if (doc.get("time") != null) {
                            item.timesssss = doc.get("time") as com.google.firebase.Timestamp
                        }
                        item.isAD = false
                        arrayListLoadedComments.add(item)
                    }
                    onCommentsLoaded(arrayListLoadedComments)
                }
                .addOnFailureListener { exception ->
                    Log.d("tag", "Error getting documents: ", exception)
                    showCommentLoadError()
                }
    }

    /**
     * Uses the pending nextQuery task; if that task has already finished, Task calls the listeners
     * at once with its result. A page with documents replaces nextQuery with the query after its
     * oldest document, while an empty page leaves the finished task in place, so a later call gets
     * the same empty result.
     */
    fun loadNextPage(messageId: String) {
        if (!isAttached) return

        loadAd()

        val db = FirebaseFirestore.getInstance()
        val arrayListLoadedComments = ArrayList<ModelGroupChat>()

        nextQuery.addOnSuccessListener { documents ->

            if (documents.size() > 0) {
                val lastDoc = documents.documents[documents.size() - 1]

                val nextQuery = db.collection("team_chats")
                        .whereEqualTo("club_id", clubId)
                        .orderBy("time", Query.Direction.DESCENDING)
                        .startAfter(lastDoc)

                val limit = remoteConfig.getString("teamchatlimit")

                this.nextQuery = nextQuery.limit(limit.toLong()).get(Source.SERVER)
            }

            val fAuth = FirebaseAuth.getInstance()
            val myUserId = fAuth.currentUser?.uid.toString()
            for (doc in documents) {
                val item = doc.toObject(ModelGroupChat::class.java)
                item.id = doc.id
                item.isCommentManual = true
                item.isMyMessage = myUserId == item.user_id
                item.isMyReply = myUserId == item.user_id_Reply
                if (doc.get("time") != null) {
                    item.timesssss = doc.get("time") as com.google.firebase.Timestamp
                }
                item.isAD = false
                arrayListLoadedComments.add(item)
            }
            onPreviousComments(arrayListLoadedComments)
        }.addOnFailureListener { exception ->
            Log.d("tag", "Error getting documents: ", exception)
            onPreviousFetchFailed()
        }
    }

    /**
     * Listens only for messages strictly newer than the given time, so rows already on screen are
     * not delivered again.
     */
    fun listenForNewComments(lastCommentTimestamp: Timestamp) {
        if (!isAttached) return

        listenToSnapshots(pagingId, lastCommentTimestamp, false)
    }

    /**
     * With isFirstLoad true, listenToSnapshots ignores the timestamp and listens to the club's
     * whole chat, so the first snapshot delivers every existing message as ADDED.
     */
    fun listenFromNow() {
        if (!isAttached) return

        listenToSnapshots(pagingId, Timestamp.now(), true)
    }

    /**
     * Posts the text as a new team_chats document, adding the quoted message's fields when a reply
     * is active. Every path ends with the reply state cleared: on success, on a missing profile
     * field, and on any failure.
     */
    fun postComment(comment: String) {
        if (!isAttached) return

        val mAuth = FirebaseAuth.getInstance()
        val userId = mAuth.currentUser?.uid.toString()

        val source = Source.CACHE
        val fStore = FirebaseFirestore.getInstance()

        val db = FirebaseFirestore.getInstance()

        val docRef = fStore.collection("users").document(userId)
        // Profile fields come from the cached user document and are copied into every message, so
        // messages render without further reads. Any absent or empty field aborts the post.
        docRef.get(source).addOnSuccessListener { document ->
            if (document != null) {
                val club = document.getString("club")
                if (club.isNullOrEmpty()
                    || document.getString("club_id").isNullOrEmpty()
                    || document.getString("club_pic").isNullOrEmpty()
                    || document.getString("name").isNullOrEmpty()
                    || document.getString("profile_pic").isNullOrEmpty()
                ) {
                    onCommentFailed()
                } else {
                    val data = HashMap<String, Any?>()
                    data["comment"] = comment
                    // The client time is written first so the document has a sortable time right
                    // away. After the add succeeds it is overwritten with the server timestamp,
                    // which reaches snapshot listeners as a MODIFIED change.
                    val timestamp = com.google.firebase.Timestamp.now()
                    data["time"] = timestamp
                    data["user_id"] = userId
                    data["club"] = document.getString("club").toString()
                    data["club_id"] = document.getString("club_id").toString()
                    data["club_pic"] = document.getString("club_pic").toString()
                    data["name"] = document.getString("name").toString()
                    data["profile_pic"] = document.getString("profile_pic").toString()

                    // The quoted row is read from chatList again at send time. If replyPosition is
                    // out of range the read throws before any reply field is set, so the message
                    // is sent as a plain one and the reply is dropped.
                    if (chatList.size > 0 && isReplying && replyPosition != -1) {
                        try {
                            val chatReply = chatList[replyPosition]

                            data["id_Reply"] = chatReply.id
                            data["name_Reply"] = chatReply.name
                            data["isReply"] = true
                            data["profile_pic_Reply"] = chatReply.profile_pic
                            data["user_id_Reply"] = chatReply.user_id
                            data["club_Reply"] = chatReply.club
                            data["club_id_Reply"] = chatReply.club_id
                            data["club_pic_Reply"] = chatReply.club_pic
                            data["comment_Reply"] = chatReply.comment
                            data["timesssss_Reply"] = chatReply.timesssss
                        } catch (e: java.lang.Exception) {
                            isReplying = false
                            replyPosition = -1
                            updateReplyView()
                        }

                    } else {
                        // A message without a reply clears any leftover reply state before it is
                        // sent.
                        isReplying = false
                        replyPosition = -1
                        updateReplyView()
                    }
                    db.collection("team_chats").add(data).addOnSuccessListener { documentReference ->
                        documentReference.update("time", FieldValue.serverTimestamp())
                            .addOnSuccessListener(UpdateSuccessListener)
                            .addOnFailureListener(UpdateFailureListener)

                        // reset the "reply" view

                        isReplying = false
                        replyPosition = -1
                        updateReplyView()

                        onMessageAdded()

                    }.addOnFailureListener { e ->
                        Log.d("addOnFailureListener", "" + e)
                        onCommentFailed()
                    }
                }
            } else {
                onCommentFailed()
            }
        }.addOnFailureListener { exception ->
            Log.d("addOnFailureListener", "" + exception)
            onCommentFailed()
        }
    }

    fun checkEmptyState() {
        // Notifies the host only after loading succeeded and chatList holds no rows at all, with
        // marker rows counted as rows.
        if (!isAttached) return

        if (isCommentLoaded && chatList.size == 0) {
            listener?.onEmptyComments()
        }
    }

    override fun onResume() {
        super.onResume()

        // A live listener is registered again after onPause removed it, but only once the first
        // page has loaded; before that, onCommentsLoaded starts listening itself. The newest real
        // message's time is the lower bound, e.g. with the newest message row at time T only later
        // messages arrive. If only marker rows exist the bound stays at the current time.
        if (isCommentLoaded) {
            var lastCommentTimestamp = Timestamp.now()
            val arrayCopy = ArrayList<ModelGroupChat>()
            arrayCopy.addAll(chatList)
            arrayCopy.reverse()
            for (comment in arrayCopy) {
                if (comment.isCommentManual) {
                    lastCommentTimestamp = comment.timesssss
                    break
                }
            }

            if (arrayCopy.size > 0) {
                listenForNewComments(lastCommentTimestamp)
            } else {
                listenFromNow()
            }
        }

        checkEmptyState()
    }

    /**
     * Replaces all existing input filters with this one length filter.
     */
    fun setMaxLength(editText: EditText, maxLength: Int) {
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }

    fun loadAd() {
        if (!isAttached) return
    }

    /**
     * Both queries sort newest first, and the second also requires a time greater than the bound.
     * ADDED and MODIFIED changes in each snapshot become message rows, REMOVED ones are ignored so
     * deleted messages stay on screen, and the batch goes to onNewComments. The registration is
     * kept so removeSnapshotListeners can stop it.
     */
    fun listenToSnapshots(messageId: String, timestamp: com.google.firebase.Timestamp, isFirstLoad: Boolean) {
        if (!isAttached) return

        val db = FirebaseFirestore.getInstance()

        val query: Query
        if (isFirstLoad) {
            query = db.collection("team_chats")
                    .whereEqualTo("club_id", clubId)
                    .orderBy("time", Query.Direction.DESCENDING)
        } else {
            query = db.collection("team_chats")
                    .whereEqualTo("club_id", clubId)
                    .orderBy("time", Query.Direction.DESCENDING)
                    .whereGreaterThan("time", timestamp)
        }

        val snapshotListener = query.addSnapshotListener { snapshots, e ->
            if (e != null) {
                Log.w("tag", "listen:error", e)
                return@addSnapshotListener
            }

            val mAuth = FirebaseAuth.getInstance()
            val userId = mAuth.currentUser?.uid.toString()

            val adapterAdditionsArray = ArrayList<ModelGroupChat>()
            // When e is null Firestore supplies a snapshot, so the assertion holds.
            for (dc in snapshots!!.documentChanges) {
                val document = dc.document

                when (dc.type) {
                    DocumentChange.Type.ADDED -> {
                        var timestamp = Timestamp.now()
                        // A message written with a pending server timestamp reads time as null on
                        // this device; the ESTIMATE behavior gives the local estimate instead, so
                        // the row still has a time to sort and compare by.
                        if (document.get("time") == null) {
                            timestamp = document.get("time", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) as Timestamp
                        } else {
                            timestamp = document.get("time") as Timestamp
                        }

                        val model = document.toObject(ModelGroupChat::class.java)
                        model.id = document.id
                        model.isCommentManual = true
                        model.isMyMessage = userId == model.user_id
                        model.isMyReply = userId == model.user_id_Reply
                        model.isAD = false
                        model.timesssss = timestamp

                        adapterAdditionsArray.add(model)

                    }
                    DocumentChange.Type.MODIFIED -> {
                        var timestamp = Timestamp.now()
                        if (document.get("time") == null) {
                            timestamp = document.get("time", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) as Timestamp
                        } else {
                            timestamp = document.get("time") as Timestamp
                        }

                        val model = document.toObject(ModelGroupChat::class.java)
                        model.id = document.id
                        model.isCommentManual = true
                        model.isMyMessage = userId == model.user_id
                        model.isMyReply = userId == model.user_id_Reply
                        model.isAD = false
                        model.timesssss = timestamp

                        adapterAdditionsArray.add(model)

                    }
                    DocumentChange.Type.REMOVED -> {
                    }
                }
            }
            // The query runs newest first; the rows go to the bottom oldest first.
            adapterAdditionsArray.reverse()
            onNewComments(adapterAdditionsArray)
        }
        snapshotListeners.add(snapshotListener)
    }

    fun onCommentFailed() {
        // Drops any reply in progress and tells the user; the send button had already cleared the
        // typed text.
        if (!isAttached) return

        isReplying = false
        replyPosition = -1
        updateReplyView()
        Toast.makeText(activity, getString(R.string.commenting_failed), Toast.LENGTH_SHORT).show()
    }
//loading error
    fun showCommentLoadError() {
        // Switches to the error panel, whose retry button resumes loading.
        if (!isAttached) return

        isCommentLoaded = false
        isCommentLoadError = true
        isCommentLoading = false
        updateCommentViews()
    }
// comments loaded successfully, replace the list
    fun onCommentsLoaded(arrayListPassed: ArrayList<ModelGroupChat>) {
        if (!isAttached) return

        // Rebuilds chatList from a page that arrives newest first. The page is reversed in place
        // to oldest first, a marker row goes on top, and an ad row goes before each message that
        // finds adCounts at a nonzero multiple of adLimit. E.g. with adLimit 5 and adCounts
        // starting at 0, ads go before the 6th and 11th messages.
        isCommentLoaded = true
        isCommentLoading = false
        isCommentLoadError = false

        val newArray = ArrayList<ModelGroupChat>()
        arrayListPassed.reverse()
        // ad_limit_teamchat must be a positive integer because it is used as a modulus below.
        val adLimit = remoteConfig.getString("ad_limit_teamchat").toInt()

        val pagesize = remoteConfig.getString("teamchatlimit")
        val limit = pagesize.toInt()

        // A full page means older messages may exist, so the top row is the "previous" row that
        // fetches them. A shorter page is the whole history and gets an ad row there instead.
        if (limit == arrayListPassed.size) {
            newArray.add(newPreviousItem())
        } else {
            val newAd = newAdItem()
            newArray.add(newAd)
        }

        for (item in arrayListPassed){
            if (adCounts % adLimit == 0 && adCounts != 0){
                val newAd = newAdItem()
                newArray.add(newAd)
            }
            newArray.add(item)
            adCounts++
        }

        chatList.clear()
        chatList.addAll(newArray)
        chatAdapter.notifyDataSetChanged()

        // Scanning from the end and skipping marker rows finds the time of the newest real
        // message, the lower bound for the live listener.
        val arrayCopy = ArrayList<ModelGroupChat>()
        arrayCopy.addAll(chatList)

        val arrayCopy2 = ArrayList<ModelGroupChat>()
        arrayCopy2.addAll(arrayCopy)
        arrayCopy2.reverse()
        var lastCommentTimestamp = com.google.firebase.Timestamp.now()
        for (comment in arrayCopy2) {
            if (comment.isCommentManual) {
                lastCommentTimestamp = comment.timesssss
                break
            }
        }
        scrollToBottom()
        // An empty page means the club has no messages yet, so the listener starts without a time
        // filter.
        if (arrayListPassed.size > 0) {
            listenForNewComments(lastCommentTimestamp)
        } else {
            listenFromNow()
        }
        // With isCommentLoaded now set, this shows the list panel.
        updateCommentViews()
    }

    // load comment successfully so add to the bottom
    fun onNewComments(arrayListNewComments: ArrayList<ModelGroupChat>) {
        if (!isAttached) return

        // Drops incoming messages older than the newest real message already shown; equal or newer
        // ones pass. E.g. with the newest shown at T, an incoming row at T-1 is dropped and one at
        // T passes, so the server-timestamp update of a message already shown still arrives as a
        // replacement.
        if (this.chatList.size > 0) {
            var lastCommentTimestamp = com.google.firebase.Timestamp.now()
            var isFound = false
            val arrayCopy = ArrayList<ModelGroupChat>()
            arrayCopy.addAll(chatList)
            arrayCopy.reverse()
            for (comment in arrayCopy) {
                if (comment.isCommentManual) {
                    lastCommentTimestamp = comment.timesssss
                    isFound = true
                    break
                }
            }

// check time
            val arrayToReturn = ArrayList<ModelGroupChat>()
            for (dc in arrayListNewComments) {
                if (!(dc.timesssss.compareTo(lastCommentTimestamp) < 0 && isFound)) {
                    arrayToReturn.add(dc)
                }
            }
            arrayListNewComments.clear()
            arrayListNewComments.addAll(arrayToReturn)
        }

        val arrayComments = ArrayList<ModelGroupChat>()
        val adLimit = remoteConfig.getString("ad_limit_teamchat").toInt()

        for (node in arrayListNewComments) {
            // Counts every delivered message, replacements included; loadAd is called at each
            // multiple of adLimit.
            newMessageCount++
            if (newMessageCount % adLimit == 0) {
                loadAd()
            }
//check if exist
            var isExist = false
            val messageId = node?.id
            // A message already present as a real row with the same id is replaced in place, as
            // happens for the server-timestamp update after posting; only new messages are
            // appended and counted toward ad placement.
            for ((index, item) in chatList.withIndex()) {
                if (item.isCommentManual) {
                    if (item.id == messageId) {
                        isExist = true
                        chatList[index] = node
                        chatAdapter.notifyItemChanged(index)
                        break
                    }
                }
            }

            if (!isExist) {
                arrayComments.add(node)
                // Here the ad row goes after the message that brings adCounts to a multiple of
                // adLimit, while onCommentsLoaded and onPreviousComments put it before the next
                // message.
                adCounts++
                if (adCounts % adLimit == 0 && adCounts != 0) {
                    val newAd = newAdItem()
                    arrayComments.add(newAd)
                }
            }
        }

        // If any appended row is the signed-in user's own, the list jumps to the bottom whatever
        // the scroll state.
        var isMine = false
        for (item in arrayComments) {
            val mAuth = FirebaseAuth.getInstance()
            val userId = mAuth.currentUser?.uid.toString()
            if (item.user_id == userId) {
                isMine = true
                break
            }
        }

        // The appended rows are announced as one range starting at the old size.
        val adapterPosition = chatList.size
        chatList.addAll(arrayComments)

        chatAdapter.notifyItemRangeInserted(adapterPosition, arrayComments.size)

        // After recreation the first batch only fills the list, without scrolling, and isRecreated
        // is then cleared below.
        if (isRecreated == false) {
            if (isMine) {
                scrollToBottom()
                newMessageScrollCount = 0
                isScrollButtonShown = false
            } else {
                // Once newMessageScrollCount exceeds numberOfScrollNewMessageTeamChat, only the
                // button is shown. Otherwise an incoming batch is followed only while the button
                // is hidden, and shouldScrollNow is cleared first so the resulting scroll event
                // does not reset the count.
                if (newMessageScrollCount > remoteConfig.getString("numberOfScrollNewMessageTeamChat").toInt()) {
                    isScrollButtonShown = true
                } else if (view?.findViewById<ImageButton>(ViewIds.imageButtonScrollBottom) != null) {
                    if (!view!!.findViewById<ImageButton>(ViewIds.imageButtonScrollBottom).isShown) {
                        shouldScrollNow = false
                        scrollToBottom()
                        newMessageScrollCount++
                        isScrollButtonShown = false
                    }

                }
            }

            updateScrollButton()
        }

        if (isRecreated) {
            isRecreated = false
        }
    }

    fun onMessageAdded() {
    }

    fun onPreviousFetchFailed() {
        if (!isAttached) return

        // One "previous" row is put back at the top so the user can try again.
        chatList.removeAll { it.isLoadingUi }
        chatList.add(0, newPreviousItem())
        chatAdapter.notifyDataSetChanged()
        Toast.makeText(activity, getString(R.string.pervious_comment_fetch_failed), Toast.LENGTH_SHORT).show()
    }

    fun onPreviousComments(arrayListPassed: ArrayList<ModelGroupChat>) {
        if (!isAttached) return

        // The loading row shown for this fetch is removed before the older page is inserted.
        if (chatList.removeAll { it.isLoadingUi }) chatAdapter.notifyItemRemoved(0)

        // Ad placement goes on from the number of rows above the first ad row in chatList. The
        // page arrives newest first, so ads are placed in that order before the list is reversed.
        // E.g. with adLimit 5 and three messages above the first ad, an ad falls between the
        // page's second and third newest messages, five messages from the existing ad.
        val arrayPrevious = ArrayList<ModelGroupChat>()
        val adLimit = remoteConfig.getString("ad_limit_teamchat").toInt()

        val limit = remoteConfig.getString("teamchatlimit").toInt()
        var adCount = 0

        for (item in chatList) {
            if (item.isAD) {
                break;
            } else {
                adCount++
            }
        }

        for (item in arrayListPassed) {
            if (adCount % adLimit == 0 && adCount != 0) {
                val newAd = newAdItem()
                arrayPrevious.add(newAd)
            }
            arrayPrevious.add(item)
            adCount++
        }

        arrayPrevious.reverse()

        // A full page may have more before it, so a new "previous" row goes first. A shorter page
        // ends the history and gets none.
        if (limit == arrayListPassed.size) {
            arrayPrevious.add(0, newPreviousItem())
        }
        chatList.addAll(0, arrayPrevious)

        // An empty page inserts nothing, so a full refresh is issued instead of an empty range.
        if (arrayListPassed.size > 0) {
            chatAdapter.notifyItemRangeInserted(0, arrayPrevious.size)

        } else {
            chatAdapter.notifyDataSetChanged()
        }

    }

    override fun onPause() {
        // Live listeners run only while resumed; onResume registers a new one from the newest
        // message shown.
        super.onPause()
        removeSnapshotListeners()
    }

    private fun removeSnapshotListeners() {
        // Does nothing while detached, so onDestroy calls it before it clears isAttached.
        if (!isAttached) return

        for (listener in snapshotListeners) {
            listener?.remove()
        }
        snapshotListeners.clear()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement EmptyCommentsListener.
        listener = context as EmptyCommentsListener
        isAttached = true
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        isAttached = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Stops live listeners and destroys the native ads held in adList and in the ad rows of
        // chatList. isAttached is cleared only afterwards, because removeSnapshotListeners returns
        // early once it is false.
        this.removeSnapshotListeners()

        for (item in adList) {
            item.unifiedNativeAd?.destroy()
        }

        for (item in chatList) {
            if (item.isAD) {
                item.nativeAd?.run { destroy() }
            }
        }
        isAttached = false
        super.onDestroy()

    }

    /**
     * Ad row: all message fields keep their defaults, with only a marker flag set.
     */
    private fun newAdItem() : ModelGroupChat {
        return ModelGroupChat(isAD = true, isCommentManual = false)
    }

    /**
     * Marker row whose click loads older messages; isCommentManual false keeps it out of the
     * timestamp and duplicate searches.
     */
    private fun newPreviousItem() : ModelGroupChat {
        return ModelGroupChat(isPrevious = true, isCommentManual = false)
    }

    /**
     * Placeholder shown at the top while an older page loads; onPreviousComments and
     * onPreviousFetchFailed remove it by its flag.
     */
    private fun newLoadingItem() : ModelGroupChat {
        return ModelGroupChat(isLoadingUi = true, isCommentManual = false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Flags and counters are saved but the rows are not. isRecreated is always written as
        // true, so the restored fragment knows it came from saved state.
        super.onSaveInstanceState(outState)
        outState.putBoolean("isCommentLoadedSuccess", isCommentLoaded)
        outState.putBoolean("isCommentLoading", isCommentLoading)
        outState.putBoolean("isCommentLoadError", isCommentLoadError)
        outState.putBoolean("isImageButtonScrollShow", isScrollButtonShown)
        outState.putInt("numOfNewMessageScroll", newMessageScrollCount)
        outState.putBoolean("shouldScrollNow", shouldScrollNow)
        outState.putString("clubId", clubId)
        outState.putBoolean("isRecreated", true)
        outState.putBoolean("isReplying", isReplying)
        outState.putInt("positionReply", replyPosition)
        outState.putInt("adCounts", adCounts)
        outState.putInt("countNewMsg", newMessageCount)

    }

    fun scrollToBottom() {
        if (!isAttached) return
        // scrollToPosition jumps to the last row without animation.
        view?.findViewById<RecyclerView>(ViewIds.recyclerViewComment)?.scrollToPosition(chatList.size - 1)
    }

    fun updateCommentViews() {
        if (!isAttached) return
        // Shows exactly one of the list, loading and error panels, checked in that order; if no
        // flag is set the panels stay as they are. It also refreshes the reply banner and the
        // scroll button.
        if (isCommentLoaded) {
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutError)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutComment)?.visibility = View.VISIBLE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutCommentLoading)?.visibility = View.GONE
        } else if (isCommentLoading) {
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutError)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutComment)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutCommentLoading)?.visibility = View.VISIBLE
        } else if (isCommentLoadError) {
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutError)?.visibility = View.VISIBLE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutComment)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout>(ViewIds.constrainLayoutCommentLoading)?.visibility = View.GONE
        }

        updateReplyView()
        updateScrollButton()
    }

    fun updateReplyView() {
        if (!isAttached) return
        // Fills the reply banner from chatList[replyPosition] while a reply is active; otherwise
        // it hides the banner and resets the reply state. An index out of range throws inside the
        // try, which has the same effect as cancelling.
        if (chatList.size > 0 && isReplying && replyPosition != -1) {
            try {
                val chatReply = chatList[replyPosition]
                view?.findViewById<ConstraintLayout>(ViewIds.constraintLayoutReply)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(ViewIds.textViewNameReplyScreen)?.text = chatReply.name
                view?.findViewById<TextView>(ViewIds.textViewCommentReplyScreen)?.text = chatReply.comment

                if (view?.findViewById<CircleImageView>(ViewIds.imageViewProfileReplyScreen) != null) {
                    // Images load only for non-empty values; an empty value leaves whatever image
                    // the view already shows.
                    if (chatReply.profile_pic != "") {
                        Glide.with(Global.instance).load(chatReply.profile_pic)
                            .apply(RequestOptions().placeholder(R.drawable.placeholder))
                            .into(view!!.findViewById<CircleImageView>(ViewIds.imageViewProfileReplyScreen))
                    }
                }

                if (view?.findViewById<ImageView>(ViewIds.imageViewClubImageReplyScreen) != null) {
                    if (chatReply.club_pic != "") {
                        // club_pic is treated as a path appended to the string form of the storage
                        // root reference, and getReferenceFromUrl resolves the resulting URL.
                        val storage = FirebaseStorage.getInstance()
                        val storageRef = storage.reference.toString()
                        val imageRef = storage.getReferenceFromUrl(storageRef + chatReply.club_pic)

                        ImageLoader.with(Global.instance)
                            .load(imageRef)
                            .thumbnail(0.1f)
                            .apply(RequestOptions().placeholder(R.drawable.placeholder))
                            .into(view!!.findViewById<ImageView>(ViewIds.imageViewClubImageReplyScreen))
                    }
                }

            } catch (e: Exception) {
                isReplying = false
                replyPosition = -1
                view?.findViewById<ConstraintLayout>(ViewIds.constraintLayoutReply)?.visibility = View.GONE
            }

        } else {
            isReplying = false
            replyPosition = -1
            view?.findViewById<ConstraintLayout>(ViewIds.constraintLayoutReply)?.visibility = View.GONE
        }

    }

    fun updateScrollButton() {
        if (!isAttached) return
        if (isScrollButtonShown) {
            view?.findViewById<ImageButton>(ViewIds.imageButtonScrollBottom)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<ImageButton>(ViewIds.imageButtonScrollBottom)?.visibility = View.GONE
        }
    }

}
