/*
 * Shows one post, named by the "postId" intent extra, as a single-item feed list whose rows and
 * click callbacks come from ProfileFeedAdapter. Loading goes through a headless ChatFragment found
 * by tag, which answers through the ChatListener callbacks onMessagesLoaded, onProfileFound and
 * onMessagesFailed. onSaveInstanceState hands the list to that fragment, and onCreate takes it
 * back after recreation. Once loaded, a Firestore snapshot listener replaces the post with
 * server-confirmed versions while keeping local-only fields. Likes, deletes and video players are
 * changed in the shared profiles list first, and writes to Firestore follow from there.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.adapter.ProfileFeedAdapter
import com.ixsatia.goat.fragments.ChatFragment
import com.ixsatia.goat.model.ModelProfile
import com.ixsatia.goat.model.ModelProfileDetail

class ShowPostActivity : AppCompatActivity(), ChatFragment.ChatListener {

    /**
     * Lets onCreate find an existing fragment before adding one, so a fragment the manager
     * restored after recreation is reused rather than added a second time.
     */
    private val fragmentTag = "tagshowpostfrag"
    lateinit var taskFragmentShowPost: ChatFragment
    // view states switched by updateStateViews()
    val loadingState = 45
    private val errorState = 23
    private val loadedState = 1212
    /**
     * These three values are only compared with each other for equality. The current value is
     * saved to the bundle and read back in onCreate.
     */
    private var state = loadingState
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * The adapter is built from this list after any restore. All later changes mutate it in place
     * and then notify the adapter, so likes, snapshot updates and removals all act on the same
     * list the adapter shows.
     */
    var profiles = arrayListOf<ModelProfile>()
        private set
    lateinit var adapter: ProfileFeedAdapter
    /**
     * Required: onCreate reads it with !!, so a launching intent without a "postId" string throws
     * NullPointerException.
     */
    var postId: String = ""
        private set
    /**
     * Holds at most one entry, because onProfileFound clears it before adding. The adapter
     * receives this same list object.
     */
    private var userDetails = arrayListOf<ModelProfileDetail>()
    private var isFromNotification = false // app launched from notification if this is true.
    /**
     * Like isFromNotification, this only changes what onBackPressed does.
     */
    private var showViewAllComments = false
    lateinit var remoteConfig: FirebaseRemoteConfig


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_post)
        this.supportActionBar?.title = "Post"
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)
        remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(remoteConfig)
        postId = intent.getStringExtra("postId")!!
        isFromNotification = intent.getBooleanExtra("isFromNotification", false)
        showViewAllComments = intent.getBooleanExtra("showViewAllComments", false)
        Log.d("tag","postid $postId")
        val fragmentManager = supportFragmentManager
        // commitNow adds the fragment synchronously, so the findFragmentByTag call on the next
        // line already sees it.
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(ChatFragment(), fragmentTag)
            fragmentTransaction.commitNow()
        }
        taskFragmentShowPost = fragmentManager.findFragmentByTag(fragmentTag) as ChatFragment
        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val recyclerViewComment: RecyclerView = findViewById(R.id.recyclerViewShowPost)
        recyclerViewComment.layoutManager = linearLayoutManager
        // This must run before the adapter is created, because the adapter is built from whichever
        // list profiles points to at that moment.
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("state")
            profiles = taskFragmentShowPost.getMessages()
        } else {
            state = loadingState
        }
        adapter = ProfileFeedAdapter(profiles, this, userDetails)
        adapter.setClickListener(object: ProfileFeedAdapter.ItemActionListener{
            override fun onImageClick(position: Int) {
                openFullScreenImage(position)
            }

            override fun onNewPostClick() {
            }

            override fun onProfileClick() {
                val intent = Intent(Global.instance, LinkFacebookActivity::class.java)
                startActivity(intent)
            }

            override fun onMenuShareClick(position: Int) {
                // Both share callbacks pass the post's reference to ShareExternalActivity as
                // "urlImage".
                shareImageUrl(profiles[position].reference)
            }

            override fun onEditProfileClick(position: Int) {
            }

            override fun onLoadMoreClick(position: Int) {
            }

            override fun onCommentClick(position: Int) {
                openComments(profiles[position].id)
            }

            override fun onShareClick(position: Int) {
                shareImageUrl(profiles[position].reference)
            }

            override fun onLikeClick(position: Int) {
                   // Optimistic toggle that updates the row first and writes to Firestore
                   // afterwards. For example, liked false with count_like 3 becomes liked true
                   // with count 4, the row is redrawn, and then addLike runs. Exceptions, such as
                   // an out-of-range position, go to Crashlytics instead of crashing.
                   try {
                val modelProfile = profiles[position]
                modelProfile.liked = !modelProfile.liked
                if (modelProfile.liked) {
                    modelProfile.count_like = modelProfile.count_like.plus(1)
                } else {
                    modelProfile.count_like = modelProfile.count_like.plus(-1)
                }
                profiles[position] = modelProfile
                adapter.notifyItemChanged(position)
                if (modelProfile.liked) {
                    likePost(modelProfile)
                } else {
                    unlikePost(modelProfile)
                }
            }catch (e: Exception){
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            }

            override fun onLinkClick(position: Int) {
                val builder = CustomTabsIntent.Builder()
                val customTabsIntent = builder.build()
                // Opens the post's text_new in a Custom Tab as a URL.
                customTabsIntent.launchUrl(this@ShowPostActivity,
                    Uri.parse(profiles[position].text_new))
            }

            override fun onTextLikeClick(position: Int) {
                // Same toggle and Firestore write as onLikeClick, reached through the adapter's
                // other like callback.
                try {
                    val modelProfile = profiles[position]
                    modelProfile.liked = !modelProfile.liked
                    if (modelProfile.liked) {
                        modelProfile.count_like = modelProfile.count_like.plus(1)
                    } else {
                        modelProfile.count_like = modelProfile.count_like.plus(-1)
                    }
                    profiles[position] = modelProfile
                    adapter.notifyItemChanged(position)
                    if (modelProfile.liked) {
                        likePost(modelProfile)
                    } else {
                        unlikePost(modelProfile)
                    }
                }catch (e: Exception){
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

            }

            override fun onDeleteClick(position: Int) {
                removePost(position)
            }

            override fun onTextMenuShareClick(position: Int) {
                val newText = profiles[position].text_new
                // The chooser opens only when text_new is non-null and non-empty; otherwise the
                // click does nothing.
                if (newText != null) {
                    if (newText != "") {
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_TEXT, newText)
                        sendIntent.type = "text/plain"
                        val shareIntent = Intent.createChooser(sendIntent, "Share to other app")
                        startActivity(shareIntent)
                    }
                }
            }

            override fun onTextShareClick(position: Int) {
                val newText = profiles[position].text_new
                if (newText != null) {
                    if (newText != "") {
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_TEXT, newText)
                        sendIntent.type = "text/plain"
                        val shareIntent = Intent.createChooser(sendIntent, "Share to other app")
                        startActivity(shareIntent)
                    }
                }
            }

        })
        recyclerViewComment.adapter = adapter
        (recyclerViewComment.itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false
        // Loads on a fresh start, or after recreation when the fragment handed back an empty list.
        if (savedInstanceState == null || profiles.size == 0) {
            this.taskFragmentShowPost.loadProfile(postId)
        }
        // After recreation with a loaded post, onMessagesLoaded will not run again, so the
        // snapshot listener has to be attached here instead.
        if (savedInstanceState != null && profiles.size > 0 && state == loadedState) {
            listenForPostChanges()
        }
        val retryButton = findViewById<Button?>(R.id.buttonRetryComments)
        retryButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The state changes first so the spinner replaces the error view before the reload
                // starts.
                setState(loadingState)
                updateStateViews()
                this@ShowPostActivity.taskFragmentShowPost.loadProfile(postId)
            }
        })
        updateStateViews()
    }
    override fun onDestroy() {
        // Runs before super so every player still referenced from profiles is released.
        releaseAllPlayers()
        super.onDestroy()
    }

    /**
     * The post listener is scoped to this activity and detached when it stops, so a shown post is
     * listened to again when the activity comes back.
     */
    override fun onRestart() {
        super.onRestart()
        if (state == loadedState) listenForPostChanges()
    }

    override fun onPause() {
        super.onPause()
        // Pauses each video player and saves its window index and position on the item, so
        // playback can resume from there later. The 0 and 0L fallbacks apply only if the player
        // reference reads as null.
        for (modelProfile in profiles) {
            if (modelProfile.is_video) {
                if (modelProfile.simpleExoPlayer != null) {
                    modelProfile.simpleExoPlayer?.playWhenReady = false
                    modelProfile.currentWindow = if (modelProfile.simpleExoPlayer?.currentWindowIndex == null)
                    {
                        0
                    }else{
                        modelProfile.simpleExoPlayer?.currentWindowIndex!!
                    }
                    modelProfile.playbackPosition = if (modelProfile.simpleExoPlayer?.currentPosition == null)
                    {
                        0L
                    } else{
                        modelProfile.simpleExoPlayer?.currentPosition!!
                    }
                }
            }

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("state", state)
        // The fragment keeps the list so that onCreate can read it back with getMessages after
        // recreation.
        taskFragmentShowPost.setMessages(profiles)
    }


     override fun onMessagesLoaded(arrayListTemp: ArrayList<ModelProfile>) {
         // Items are appended to what is already in the list rather than replacing it.
         // notifyDataSetChanged redraws every row, and the listener is attached only after the
         // list has been filled.
         profiles.addAll(arrayListTemp)
        adapter.notifyDataSetChanged()
        state = loadedState
        updateStateViews()
        listenForPostChanges()
    }

    override fun onProfileFound(userObject: ModelProfileDetail) {
        userDetails.clear()
        userDetails.add(userObject)
    }

    override fun onMessagesFailed() {
        // The error layout includes the retry button wired up in onCreate.
        state = errorState
        updateStateViews()
    }

    /**
     * Shows exactly one of the error, content and loading layouts for the three known states; any
     * other value leaves their visibility unchanged. Pull-to-refresh is always disabled.
     */
    private fun updateStateViews() {
        if (state == loadingState) {
            val constraintLayoutError: ConstraintLayout =
                findViewById(R.id.constrainLayoutError)
            constraintLayoutError.visibility = View.GONE
            val constraintLayoutComment: ConstraintLayout =
                findViewById(R.id.constrainLayoutComment)
            constraintLayoutComment.visibility = View.GONE
            val constraintLayoutCommentLoading: ConstraintLayout =
                findViewById(R.id.constrainLayoutCommentLoading)
            constraintLayoutCommentLoading.visibility = View.VISIBLE
        } else if (state == errorState) {
            val constraintLayoutError: ConstraintLayout =
                findViewById(R.id.constrainLayoutError)
            constraintLayoutError.visibility = View.VISIBLE
            val constraintLayoutComment: ConstraintLayout =
                findViewById(R.id.constrainLayoutComment)
            constraintLayoutComment.visibility = View.GONE
            val constraintLayoutCommentLoading: ConstraintLayout =
                findViewById(R.id.constrainLayoutCommentLoading)
            constraintLayoutCommentLoading.visibility = View.GONE
        } else if (state == loadedState) {
            val constraintLayoutError: ConstraintLayout =
                findViewById(R.id.constrainLayoutError)
            constraintLayoutError.visibility = View.GONE
            val constraintLayoutComment: ConstraintLayout =
                findViewById(R.id.constrainLayoutComment)
            constraintLayoutComment.visibility = View.VISIBLE
            val constraintLayoutCommentLoading: ConstraintLayout =
                findViewById(R.id.constrainLayoutCommentLoading)
            constraintLayoutCommentLoading.visibility = View.GONE
        }
        val swipeRefreshLayout: SwipeRefreshLayout =
            findViewById(R.id.swipeRefreshShowPost)
        swipeRefreshLayout.isEnabled = false
    }

    fun listenForPostChanges() {

        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        // Passing the activity ties the listener to its lifecycle, so Firestore removes it when
        // the activity stops. The post document lives in "chatroom/global/messages".
        db.collection("chatroom/global/messages")
            .document(postId).addSnapshotListener(
                this
            ) { snapshot: DocumentSnapshot?, e: FirebaseFirestoreException? ->
                if (e != null) {
                    Log.d("tag", "listen:error", e)
                    return@addSnapshotListener
                }
                if (snapshot != null && snapshot.exists()) {
                    // A snapshot with pending writes reflects local, unconfirmed changes and is
                    // ignored, so only server versions replace the item.
                    val source =
                        if (snapshot.metadata.hasPendingWrites()) "Local" else "Server"
                    if (source != "Local") {
                        // toObject can return null, so each field is set only when it is non-null.
                        // isMessage must be true, or openFullScreenImage ignores the item.
                        val post: ModelProfile? = snapshot.toObject(ModelProfile::class.java)
                        if (post != null) {
                            post.id = snapshot.id
                        }
                        if (post != null) {
                            post.isMessage = true
                        }
                        if (post != null) {
                            post.isAD = false
                        }
                        // carry local-only state of the matching post over to the fresh snapshot
                        for ((i, modelProfile) in profiles.withIndex()) {
                            // Items are matched by id. The copied fields are liked, last_comment
                            // when it is non-empty, the link preview fields when linkTitle is
                            // non-empty, and the player with its position. Keeping the same player
                            // object matters, because releaseAllPlayers and onPause only reach
                            // players referenced from profiles.
                            if (post?.id == profiles[i].id) {
                                post?.liked = modelProfile.liked
                                if (profiles[i].last_comment != "") {
                                    post?.last_comment = profiles[i].last_comment
                                }
                                if (profiles[i].linkTitle != "" || profiles[i].linkTitle == "false") {
                                    post?.linkTitle = profiles[i].linkTitle
                                    post?.linkDescription = profiles[i].linkDescription
                                    post?.linkUrl = profiles[i].linkUrl
                                }
                                if(profiles[i].simpleExoPlayer != null){
                                    post?.simpleExoPlayer = profiles[i].simpleExoPlayer
                                    post?.playbackPosition = profiles[i].playbackPosition
                                    post?.currentWindow = profiles[i].currentWindow
                                    post?.playError = profiles[i].playError

                                }
                                profiles[i] = post!!
                                adapter.notifyItemChanged(i)
                                // Only the first item with a matching id is replaced.
                                break
                            }
                        }
                    } else {
                        Log.d("tag", "Call from cache")
                    }
                } else {
                    Log.d("tag", "Current data: null")
                }
            }
    }

    fun likePost(modelPost: ModelProfile) {
         addLike(modelPost)
    }

    fun unlikePost(modelPost: ModelProfile) {
        deleteLike(modelPost)
    }

    fun addLike(postModel: ModelProfile) {
        // With no signed-in user, user?.uid.toString() produces the text "null". The like document
        // id is the uid joined directly to the post id, for example "u1" + "p9" gives "u1p9". That
        // gives one document per user and post, and set overwrites it on a repeated like.
        val user = FirebaseAuth.getInstance().currentUser
        val userId = user?.uid.toString()

        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        val postMap: MutableMap<String, Any?> = HashMap()
        postMap["message_id"] = postModel.id
        postMap["message_time"] = postModel.time
        postMap["user_id"] = userId
        // The server fills in this timestamp when the write is applied, not the device clock.
        postMap["time"] = FieldValue.serverTimestamp()
        db.collection("likes").document(userId + postModel.id).set(postMap)
            .addOnSuccessListener { Log.d("tag", "DocumentSnapshot successfully written!") }
            .addOnFailureListener { e -> Log.d("tag", "Error writing document", e) }
    }

    fun deleteLike(postModel: ModelProfile) {
        val user = FirebaseAuth.getInstance().currentUser
        // Rebuilds the same uid-plus-post-id document id that addLike wrote, so it deletes that
        // user's like on that post.
        val userId = user?.uid.toString()

        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        db.collection("likes").document(userId + postModel.id).delete()
            .addOnSuccessListener { Log.d("tag", "DocumentSnapshot successfully deleted!") }
            .addOnFailureListener { e -> Log.d("tag", "Error deleting document", e) }
    }

    /**
     * Changes only the field; the caller must call updateStateViews for the screen to follow, as
     * the retry button does.
     */
    fun setState(newState: Int) {
        state = newState
    }

    fun openFullScreenImage(position: Int) {
        val modelProfile = profiles[position]
        // Opens the viewer only for items with isMessage set and a non-empty reference. The
        // placeholder is passed as bytes, or as null when image_placeholder is null.
        if (modelProfile.isMessage) {
            if (modelProfile.reference != "") {
                val intent = Intent(Global.instance, FullScreenImagePostActivity::class.java)
                intent.putExtra("picture", modelProfile.reference)
                intent.putExtra("picture_height", modelProfile.picture_height)
                intent.putExtra("picture_width", modelProfile.picture_width)
                intent.putExtra("placeholder", modelProfile.image_placeholder?.toBytes())
                startActivity(intent)
            }
        }
    }

    fun openComments(postId: String) {
        val intent = Intent(Global.instance, CommentActivity::class.java)
        intent.putExtra("id", postId)
        startActivity(intent)
    }

    fun shareImageUrl(imageUrl: String) {
        val intent = Intent(Global.instance, ShareExternalActivity::class.java)
        intent.putExtra("urlImage", imageUrl)
        startActivity(intent)
    }

    /**
     * Setting each reference to null after release makes later passes, such as onPause or
     * removePost, skip that item.
     */
    fun releaseAllPlayers() {
        for (modelProfile in profiles) {
            if (modelProfile.is_video){
                if (modelProfile.simpleExoPlayer != null) {
                    modelProfile.simpleExoPlayer?.playWhenReady = false
                    modelProfile.simpleExoPlayer?.release()
                    modelProfile.simpleExoPlayer = null
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    override fun onBackPressed() {
        // When the screen was opened from a notification or with showViewAllComments, back goes to
        // TestMainactivity with CLEAR_TOP and NEW_TASK and finishes this screen, rather than
        // returning to the previous one. The action bar's up button takes the same path through
        // onSupportNavigateUp.
        if (isFromNotification || showViewAllComments){
            val intent = Intent(this, TestMainactivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            finish()
        }
        else
        {
            super.onBackPressed()
        }

    }

   private fun removePost(position: Int){
       val modelProfile = profiles[position]
       // The player has to be released before the item leaves the list, because releaseAllPlayers
       // would no longer reach it afterwards.
       if (modelProfile.is_video) {
           if (modelProfile.simpleExoPlayer != null) {
               modelProfile.simpleExoPlayer?.playWhenReady = false
               modelProfile.simpleExoPlayer?.release()
               modelProfile.simpleExoPlayer = null
           }
       }
       // The row is removed locally before the server write. The post is soft-deleted by setting
       // is_deleted, and a failed update is only logged, so the row stays gone on this screen
       // either way.
       profiles.removeAt(position)
       adapter.notifyItemRemoved(position)
       val hashMap  = HashMap<String, Any>()
       hashMap["is_deleted"]=true
       val db: FirebaseFirestore = FirebaseFirestore.getInstance()
       db.collection("chatroom/global/messages")
           .document(modelProfile.id)
           .update(hashMap)
           .addOnSuccessListener { Log.d("tag", "DocumentSnapshot successfully written!") }
           .addOnFailureListener { e -> Log.d("tag", "Error writing document", e) }
   }
}
