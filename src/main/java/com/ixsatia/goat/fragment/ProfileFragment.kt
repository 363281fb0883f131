/*
 * Shows the signed-in user's own posts in a RecyclerView. The list starts with a profile header
 * row, followed by pages of Firestore post documents mixed with native-ad rows, and the adapter's
 * callbacks route likes, sharing, comments, profile editing and deletion back here. Every page
 * load runs as a chain: a page query (first load, pull-to-refresh or older page) hands its posts
 * to fetchLikesThenApply, which marks liked posts. That passes to fetchReportsThenApply, which
 * drops reported posts and dispatches by request code to applyFirstData, replaceProfiles or
 * appendProfiles. All of these edit the one profiles list behind the adapter and follow each edit
 * with an adapter notify call. Boolean flags gate loading and the spinners and are kept in the
 * saved-state bundle, while isAttached makes most methods return early once the fragment is
 * detached or destroyed.
 */
package com.ixsatia.goat.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.activity.CommentActivity
import com.ixsatia.goat.activity.EditProfActivity
import com.ixsatia.goat.activity.FullScreenImagePostActivity
import com.ixsatia.goat.activity.LinkFacebookActivity
import com.ixsatia.goat.activity.PostActivity
import com.ixsatia.goat.activity.ShareExternalActivity
import com.ixsatia.goat.activity.TestMainactivity
import com.ixsatia.goat.adapter.ProfileFeedAdapter
import com.ixsatia.goat.model.ModelLikes
import com.ixsatia.goat.model.ModelListeners
import com.ixsatia.goat.model.ModelNativeAd
import com.ixsatia.goat.model.ModelProfile
import com.ixsatia.goat.model.ModelProfileDetail
import com.ixsatia.goat.model.ModelReport
import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment : Fragment() {
    // The host activity, cast in onAttach and cleared in onDetach. checkEmptyAndNotify calls it
    // when the header has loaded but the list has no rows.
    private var listener: EmptyListListener? = null
    // Assigned in onCreate, before onViewCreated reads it. Many parameters are read as strings and
    // parsed with toInt or toLong, so a non-numeric value throws NumberFormatException at the
    // point of use.
    lateinit var remoteConfig: FirebaseRemoteConfig
    // Assigned in onViewCreated. The scroll callbacks, onScrollIdle and prepareVideos all ask it
    // for visible positions, so none of them may run before the view is created.
    lateinit var linearLayoutManager: LinearLayoutManager
    // Receives the profiles list instance in onViewCreated. After that, the fragment changes the
    // list in place (add, remove, clear, addAll) and never reassigns the field, and it tells the
    // adapter about each change.
    lateinit var adapterRecyclerViewProfile: ProfileFeedAdapter
    // Set to true once the user's profile detail has become the header row. It decides between the
    // full-screen progress bar and the list in updateLoadingUi, and it gates checkEmptyAndNotify.
    private var isProfileLoaded: Boolean = false

    // Becomes true when applyFirstData has laid out the first page. Until then, scroll paging,
    // pull-to-refresh, snapshot listeners and video preparation all stay off.
    var isPostDataLoaded: Boolean = false
    // True while a pull-to-refresh query is running, and it is what makes the refresh spinner
    // show. replaceProfiles, showUpToDate and showUpdateFailed clear it.
    var isCallingServerTop: Boolean = false
    // Guards onScrolled against starting a second older-page query while one is still running.
    // appendProfiles clears it, and so do the empty and failed branches of fetchOlderData.
    var isCallingServerBottom: Boolean = false
    // Holds the most recent loader. onAdFailedToLoad checks its isLoading state to decide whether
    // to attach the ads that have already loaded.
    lateinit var adLoader: AdLoader
    // Set to false when an older-page query comes back empty or fails, which stops scroll paging.
    // A successful refresh or an up-to-date refresh sets it back to true.
    var shouldCallMoreData: Boolean = true
    private var isAttached: Boolean = false
    // Rows of mixed kinds, told apart by flags: header (isProfile), post (isMessage), ad (isAD),
    // spinner (isLoadingUi), load-more button (isLoadMore), empty placeholder (isNoPost) and
    // failure row (isFail).
    var profiles: ArrayList<ModelProfile> =
        ArrayList()
    // Holds one entry per post id that has a live snapshot listener. onScrollIdle adds and prunes
    // entries as the visible range changes, and removeListeners clears them all.
    private var listeners: ArrayList<ModelListeners> = ArrayList()
    // Pool of loaded native ads. isAddedToList marks an ad already handed to an ad row, and
    // attachNativeAds resets every mark once all of them are in use, so ads get reused.
    var nativeAds: ArrayList<ModelNativeAd> = ArrayList()

    // Holds at most one entry, the current user's detail. addProfileDetail clears it before
    // adding, and it is passed to the adapter alongside profiles.
    private var profileDetails: ArrayList<ModelProfileDetail> = ArrayList()


    // Reads that answer only from the local Firestore cache. Used for the first profile lookup and
    // for report filtering.
    private val cacheSource: Source = Source.CACHE
    // Reads that go only to the server and fail when offline instead of falling back to the cache.
    private val serverSource: Source = Source.SERVER
    // Tells fetchReportsThenApply where to send a filtered page: to appendProfiles for this code,
    // to replaceProfiles for refreshRequestCode, and to applyFirstData for firstLoadRequestCode.
    // The three values only need to differ.
    val loadMoreRequestCode = 2
    val refreshRequestCode = 3
    val firstLoadRequestCode = 4


    // Builds the list, wires the click, scroll and refresh callbacks, and then either starts
    // loading (fresh start) or just resumes listeners and video preparation (restored start).
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A vertical layout that is not reversed, so position 0 sits at the top. That is where
        // addProfileDetail puts the header row.
        linearLayoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL,
            false
        )
        // recyclerViewProfile comes from the synthetic view binding and is used null-safely here
        // and in later callbacks.
        recyclerViewProfile?.layoutManager = linearLayoutManager
        val adUnitId = getString(R.string.placement_id)

        // Only the flags come back from the bundle. The lists keep whatever this fragment instance
        // already holds.
        if (savedInstanceState != null) {
            isProfileLoaded = savedInstanceState.getBoolean("isGetProfile")
            isCallingServerTop = savedInstanceState.getBoolean(
                "isCallingServerTopData",
                false
            )
            isCallingServerBottom = savedInstanceState.getBoolean(
                "isCallingServerBottomData",
                false
            )
            isPostDataLoaded = savedInstanceState.getBoolean("isGetPostData", false)
            // With no default given, a missing key reads as false, which turns scroll paging off.
            shouldCallMoreData = savedInstanceState.getBoolean("shouldCallMoreData")


        } else {

            // The analytics event is logged only on a fresh start, not when the view is restored.
            val bundleLog = Bundle()
            bundleLog.putString("message", "oncreate")
            FirebaseAnalytics.getInstance(activity!!)
                .logEvent("profile_fragment", bundleLog)


            //firstLaunch
            profiles = ArrayList()
            // A fresh start resets both lists and all flags, so the first load begins from an
            // empty list with paging allowed.
            nativeAds = ArrayList()
            isProfileLoaded = false
            isPostDataLoaded = false
            isCallingServerBottom = false
            isCallingServerTop = false
            shouldCallMoreData = true


        }

        // Runs before the adapter exists. checkEmptyAndNotify only calls the host listener and
        // does not touch the adapter.
        if (isProfileLoaded) {
            if (profiles.size == 0) {
                checkEmptyAndNotify()
            }
        }


        // The cast requires the hosting activity to be a TestMainactivity. Any other host throws
        // ClassCastException here.
        adapterRecyclerViewProfile = ProfileFeedAdapter(
            profiles,
            activity as TestMainactivity,
            profileDetails
        )


        // Stable ids let RecyclerView match rows across notifyDataSetChanged. The ids themselves
        // come from the adapter's getItemId.
        adapterRecyclerViewProfile.setHasStableIds(true)

        // Sets how many off-screen row views are kept without rebinding. The value comes from
        // remote config as a string parsed to Int.
        recyclerViewProfile?.setItemViewCacheSize(
            remoteConfig.getString("limit_cache_recyclerview").toInt()
        )

        recyclerViewProfile?.adapter = adapterRecyclerViewProfile


        (recyclerViewProfile?.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        // Every callback here receives an adapter position and indexes profiles directly, so the
        // positions must still match the list at the moment the click arrives.
        adapterRecyclerViewProfile.setClickListener(object :
            ProfileFeedAdapter.ItemActionListener {
            // Opens the account-linking screen. addProfileDetail sets isShowLinkAccountFb on the
            // header for the adapter to use.
            override fun onProfileClick() {
                val intent = Intent(Global.instance, LinkFacebookActivity::class.java)
                startActivity(intent)
            }

            // Flips liked and moves count_like by one before any network call. For example, liked
            // false with count 4 becomes liked true with count 5, followed by addLike. The row is
            // redrawn at once, and any exception, such as a stale position, goes to Crashlytics.
            override fun onTextLikeClick(position: Int) {
                try {
                    var modelPost = profiles[position]

                    if (modelPost.liked)
                        modelPost.liked = false
                    else
                        modelPost.liked = true

                    if (modelPost.liked)
                        modelPost.count_like = modelPost.count_like + 1
                    else
                        modelPost.count_like = modelPost.count_like - 1

                    // modelPost is already the element in the list, so storing it back changes
                    // nothing but keeps the index in bounds-checked form.
                    profiles[position] = modelPost
                    adapterRecyclerViewProfile.notifyItemChanged(position)
                    if (modelPost.liked)
                        addLike(modelPost)
                    else
                        removeLike(modelPost)

                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)

                }
            }

            // Does the same as onTextLikeClick for the other kind of row: local toggle, count
            // change, redraw, then a like document write or delete.
            override fun onLikeClick(position: Int) {
                try {
                    var modelPost = profiles[position]

                    if (modelPost.liked)
                        modelPost.liked = false
                    else
                        modelPost.liked = true

                    if (modelPost.liked)
                        modelPost.count_like = modelPost.count_like + 1
                    else
                        modelPost.count_like = modelPost.count_like - 1

                    profiles[position] = modelPost
                    adapterRecyclerViewProfile.notifyItemChanged(position)
                    if (modelPost.liked)
                        addLike(modelPost)
                    else
                        removeLike(modelPost)

                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)

                }
            }

            override fun onImageClick(position: Int) {
                openFullScreenImage(position)
            }

            // Passes the post's reference (its picture path, also used by openFullScreenImage) to
            // the external share screen.
            override fun onShareClick(position: Int) {
                openShareExternal(profiles[position].reference)
            }

            override fun onMenuShareClick(position: Int) {
                openShareExternal(profiles[position].reference)
            }

            // Shares text_new as plain text through the system chooser. A null or empty text does
            // nothing.
            override fun onTextMenuShareClick(position: Int) {
                var modelPost = profiles[position]
                if (modelPost?.text_new != null) {
                    if (modelPost?.text_new != "") {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, modelPost.text_new)
                        startActivity(Intent.createChooser(intent, "Share to other app"))
                    }
                }

            }

            // Identical to onTextMenuShareClick. Only the adapter decides which of the two is
            // triggered.
            override fun onTextShareClick(position: Int) {
                var modelPost = profiles[position]
                if (modelPost?.text_new != null) {
                    if (modelPost?.text_new != "") {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, modelPost.text_new)
                        startActivity(Intent.createChooser(intent, "Share to other app"))
                    }
                }
            }

            // Comments are keyed by the post's Firestore document id.
            override fun onCommentClick(position: Int) {
                openComments(profiles[position].id)


            }

            // Reads name and picture from the row's modelProfileDetail, which is meant for the
            // header row. Any exception on an unexpected row is sent to Crashlytics.
            override fun onEditProfileClick(position: Int) {
                try {
                    var name = profiles[position].modelProfileDetail.name
                    var imageProfile = profiles[position].modelProfileDetail.profile_pic
                    val intent = Intent(activity, EditProfActivity::class.java)
                    intent.putExtra("name", name)
                    intent.putExtra("image", imageProfile)
                    startActivity(intent)

                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

            }

            // Without a host activity, the screen is not opened at all.
            override fun onNewPostClick() {

                val intent = if (activity != null) {
                    Intent(activity, PostActivity::class.java)
                } else {
                    return
                }
                intent.putExtra("isExternal", false)
                startActivity(intent)

            }

            // Swaps any load-more button rows for a spinner row and asks for an older page.
            // loadMoreData sets isCallingServerBottom itself when the list is not empty.
            override fun onLoadMoreClick(position: Int) {

                removeLoadMoreItems()

                // The load-more row gives way to a loading row, which appendProfiles removes.
                profiles.add(
                    ModelProfile(isLoadingUi = true)
                )
                // The spinner is the last row, so only that index is announced as inserted.
                adapterRecyclerViewProfile.notifyItemInserted(profiles.size - 1)
                loadMoreData()

            }

            override fun onDeleteClick(position: Int) {
                deleteProfileAt(position)

            }

            // Treats the post's text_new as a URL and opens it in a Custom Tab. An activity is
            // required to launch it.
            override fun onLinkClick(position: Int) {
                if (activity != null) {
                    val intentBuilder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                    val customTabsIntent = intentBuilder.build()
                    customTabsIntent.launchUrl(activity!!, Uri.parse(profiles[position]?.text_new))

                }
            }
        })
        recyclerViewProfile?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Work is deferred until scrolling stops: listeners are attached to the visible
                // posts, videos are prepared when remote config allows, and players flagged
                // shouldRelease are freed.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onScrollIdle()
                    if (remoteConfig.getBoolean("is_prepare_video_automatically")) {
                        prepareVideos()
                    }
                    releaseMarkedPlayers()

                }


            }

            // Starts loading an older page when the last fully visible row is within
            // scroll_new_bottom_item_number rows of the end. For example, with total 20, last
            // visible 16 and threshold 4, 16 + 4 >= 20 triggers the load. When no row is fully
            // visible, the position is -1.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {


                val totalItemCount = linearLayoutManager.getItemCount()
                val visibleItemCount = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                var scroll_bottom_item_number = remoteConfig.getString(
                    "scroll_new_bottom_item_number"
                ).toInt()

                val shouldLoadMore =
                    visibleItemCount + scroll_bottom_item_number >= totalItemCount

                // All gates must hold: a non-empty list, no older-page query running, the first
                // page loaded, and paging not stopped by an earlier empty or failed page.
                if (totalItemCount > 0
                    && shouldLoadMore
                    && !isCallingServerBottom
                    && isPostDataLoaded
                    && shouldCallMoreData
                ) {
                    // A spinner row goes at the end. appendProfiles or removeLoadingItems takes it
                    // out when the page returns.
                    profiles.add(
                        ModelProfile(isLoadingUi = true)
                    )
                    adapterRecyclerViewProfile.notifyItemInserted(profiles.size - 1)
                    // Set before the query starts, so further onScrolled calls during the same
                    // fling do not start a second request.
                    isCallingServerBottom = true
                    loadMoreData()
                }

            }

        })


        // A fresh start loads the header first, which then chains into the first post page. A
        // restored start only resumes listeners and videos if posts were already loaded.
        if (savedInstanceState == null) {
            loadProfileDetail()
        } else {
            if (isPostDataLoaded) {
                if (profiles.size > 0) {
                    onScrollIdle()
                    if (remoteConfig.getBoolean("is_prepare_video_automatically")) {
                        prepareVideos()
                    }
                }
            }

        }




        // Pull-to-refresh marks the top query as running, shows the spinner, and re-queries the
        // newest page from the server.
        swipeRefreshProfile?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                isCallingServerTop = true
                updateLoadingUi()
                fetchNewestData()
            }
        })
        // Sets the initial progress bar and refresh state, then starts loading native ads in
        // parallel with the data.
        updateLoadingUi()
        loadNativeAd()

    }


    // Asks the server once: a missing document or a failure leaves the progress bar showing.
    fun fetchProfileDetailFromServer() {

        // Does nothing once detached, because the callbacks below would touch views and the
        // adapter.
        if (!isAttached) {
            return
        }

        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        // With no signed-in user, the safe call gives null and toString turns it into the text
        // "null", so the query then reads a document with that id.
        val myUserId = currentUser?.uid.toString()

        // Reads from the server only. When there is no document, nothing is added, so
        // isProfileLoaded stays false and the progress bar remains.
        db.collection("users")
            .document(myUserId)
            .get(serverSource)
            .addOnSuccessListener {
                val modelProfileDetail: ModelProfileDetail? =
                    it.toObject(ModelProfileDetail::class.java)
                if (modelProfileDetail != null) {
                    addProfileDetail(modelProfileDetail)
                }
            }
            .addOnFailureListener {
                Log.d("tag", "Error getting profile: ", it)
            }
    }

    // Tries the cache first. A cache miss, a missing document or a failed cache read all fall
    // through to fetchProfileDetailFromServer.
    private fun loadProfileDetail() {
        if (!isAttached) {
            return
        }

        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val myUserId = currentUser?.uid.toString()

        db.collection("users")
            .document(myUserId)
            .get(cacheSource)
            .addOnSuccessListener { it ->
                val modelProfileDetail: ModelProfileDetail? =
                    it.toObject(ModelProfileDetail::class.java)
                if (modelProfileDetail == null) {
                    fetchProfileDetailFromServer()
                } else {
                    addProfileDetail(modelProfileDetail)
                }
            }
            .addOnFailureListener {
                fetchProfileDetailFromServer()
            }


    }


    // Adds the header row and an isNoPost placeholder, marks the profile as loaded, and continues
    // the chain with loadFirstData. It appends to profiles without clearing, so it expects an
    // empty list.
    private fun addProfileDetail(modelProfileDetail: ModelProfileDetail) {
        if (!isAttached) {
            return
        }
        profileDetails.clear()
        profileDetails.add(modelProfileDetail)
        val profile = ModelProfile(modelProfileDetail = modelProfileDetail, isProfile = true
        )

        // Needs a signed-in user. The non-null assertion throws when there is none.
        val currentUser = FirebaseAuth.getInstance().currentUser!!
        var isFacebookLogin = false
        var isGoogleLogin = false
        // Scans every linked sign-in provider for the Facebook and Google ids.
        for (user in currentUser.providerData) {
            if (user.providerId == "facebook.com") {
                isFacebookLogin = true
            }
            if (user.providerId == "google.com") {
                isGoogleLogin = true
            }
        }
        // The link-account prompt is on only for Google-without-Facebook. Google plus Facebook, or
        // Facebook alone, turns it off.
        profile.isShowLinkAccountFb = !isFacebookLogin && isGoogleLogin
        profiles.add(profile)
        isProfileLoaded = true
        profiles.add(ModelProfile(isNoPost = true))
        adapterRecyclerViewProfile.notifyDataSetChanged()
        updateLoadingUi()
        loadFirstData()

    }


    // Queries the user's newest page with Source.DEFAULT, which tries the server and falls back to
    // cached documents when offline. Posts that are not updated, report-blocked or deleted are
    // left out.
    fun loadFirstData() {
        if (!isAttached) {
            return
        }
        Log.d("tag", "getFirstDataListenOffline")
        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val myUserId = currentUser?.uid.toString()
        // This local list shadows the profiles field. The page is collected here and only merged
        // into the field by applyFirstData.
        val profiles: ArrayList<ModelProfile> = ArrayList()


        db.collection("chatroom/global/messages")
            .whereEqualTo("is_updated", true)
            .whereEqualTo("is_report_block", false)
            .whereEqualTo("is_deleted", false)
            .whereEqualTo("user_id", myUserId)
            .limit(remoteConfig.getString("postlimit").toLong())
            .orderBy("time", Query.Direction.DESCENDING)
            .get(Source.DEFAULT)
            .addOnSuccessListener { result ->
                for (document in result) {
                    val profile = document.toObject(ModelProfile::class.java)
                    profile.id = document.id
                    profile.isMessage = true
                    profile.isAD = false
                    profiles.add(profile)
                }
                Log.d("tag", "success" + profiles.size)
                // With descending order, timeStart is the newest time and timeEnd the oldest. They
                // bound the likes and reports range queries for the page.
                if (profiles.size > 0) {
                    val timeStart = profiles[0].time
                    val timeEnd = profiles[profiles.size - 1].time
                    fetchLikesThenApply(
                        timeStart,
                        timeEnd,
                        Source.DEFAULT,
                        firstLoadRequestCode,
                        profiles
                    )
                } else {
                    // An empty page skips the likes and reports queries. A failed query does the
                    // same and is laid out as an empty page.
                    applyFirstData(profiles)

                }

            }
            .addOnFailureListener { exception ->
                Log.d("tag", "Error getting documents: ", exception)
                applyFirstData(profiles)
            }

    }

    // Lays out the first page: it drops spinners, optionally puts an ad first, then adds posts up
    // to index adStartCountIndex, one ad, and the rest with ads spaced by insertAdsIntoList. For
    // example, with index 2 and six posts, you get p0, p1, p2, ad, then p3 to p5.
    fun applyFirstData(profiles: ArrayList<ModelProfile>) {

        if (!isAttached) {
            return
        }
        this.profiles.removeAll { it.isLoadingUi }
        if (remoteConfig.getBoolean("shouldShowAdFirst")) {
            this.profiles.add(createAdProfile())
        }
        val adStartCount = remoteConfig.getString("adStartCountIndex").toInt()
        val profilesBeforeAd = ArrayList<ModelProfile>()
        val profilesAfterAd = ArrayList<ModelProfile>()
        // No posts means a single isNoPost row is added after the header.
        if (profiles.size == 0)
            this.profiles.add(
                ModelProfile(isNoPost = true)
            )
        else {
            profiles.forEachIndexed { index, profile ->
                if (index <= adStartCount)
                    profilesBeforeAd.add(profile)
                else
                    profilesAfterAd.add(profile)
            }
            this.profiles.addAll(profilesBeforeAd)
            this.profiles.add(createAdProfile())
            this.profiles.addAll(insertAdsIntoList(profilesAfterAd))
        }
        adapterRecyclerViewProfile.notifyDataSetChanged()

        // Turning this on enables scroll paging, refresh and snapshot listeners. It must be set
        // before onScrollIdle and prepareVideos, because both return early while it is false.
        isPostDataLoaded = true
        onScrollIdle()
        if (remoteConfig.getBoolean("is_prepare_video_automatically")) {
            prepareVideos()
        }
        updateLoadingUi()
    }


    // Re-fetches the newest page from the server only, then runs the same likes and reports chain
    // and replaces the list. An empty page keeps the current list and only shows the up-to-date
    // message.
    fun fetchNewestData() {

        if (!isAttached) {
            return
        }
        Log.d("tag", "getNewestData ")
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val myUserId = currentUser?.uid.toString()


        val db = FirebaseFirestore.getInstance()
        val profiles: ArrayList<ModelProfile> = ArrayList()


        db.collection("chatroom/global/messages")
            .whereEqualTo("is_updated", true)
            .whereEqualTo("is_report_block", false)
            .whereEqualTo("user_id", myUserId)
            .whereEqualTo("is_deleted", false)
            .limit(remoteConfig.getString("postlimit").toLong())
            .orderBy("time", Query.Direction.DESCENDING)
            .get(serverSource)
            .addOnSuccessListener { result ->
                for (document in result) {
                    val profile = document.toObject(ModelProfile::class.java)
                    profile.id = document.id
                    profile.isMessage = true
                    profile.isAD = false
                    profiles.add(profile)
                }
                Log.d("tag", "success" + profiles.size)
                if (profiles.size > 0) {
                    val timeStart = profiles[0].time
                    val timeEnd = profiles[profiles.size - 1].time
                    fetchLikesThenApply(
                        timeStart,
                        timeEnd,
                        Source.DEFAULT,
                        refreshRequestCode,
                        profiles
                    )
                } else {
                    showUpToDate()
                }

            }
            .addOnFailureListener { exception ->
                Log.d("tag", "Error getting documents: ", exception)
                // A failed refresh leaves the list unchanged and only stops the spinner.
                showUpdateFailed()
            }

    }

    // Rebuilds the list after a refresh. It keeps only the first header row, frees every video
    // player, then lays out the posts and ads the same way applyFirstData does, but uses
    // shouldShowAdFirstAfterRefresh for the optional leading ad.
    fun replaceProfiles(profiles: ArrayList<ModelProfile>) {
        if (!isAttached) {
            return
        }
        if (this.profiles.size > 0) {
            recyclerViewProfile?.scrollToPosition(0)
        }

        // Only the first isProfile row is kept. Spinners, failure rows and old posts are all
        // dropped.
        val profilesHeader = ArrayList<ModelProfile>()
        for (profile in this.profiles) {
            if (profile.isProfile) {
                profilesHeader.add(profile)
                break
            }
        }
        // Players are released while their rows are still in the list. Clearing first would lose
        // the only references to them.
        releaseAllVideos()
        this.profiles.clear()
        this.profiles.addAll(profilesHeader)
        if (remoteConfig.getBoolean("shouldShowAdFirstAfterRefresh")) {
            this.profiles.add(
                createAdProfile()
            )
        }
        val adStartCount = remoteConfig.getString("adStartCountIndex").toInt()
        val profilesBeforeAd = ArrayList<ModelProfile>()
        val profilesAfterAd = ArrayList<ModelProfile>()
        profiles.forEachIndexed { index, profile ->
            if (index <= adStartCount)
                profilesBeforeAd.add(profile)
            else
                profilesAfterAd.add(profile)
        }

        this.profiles.addAll(profilesBeforeAd)
        this.profiles.add(createAdProfile())
        this.profiles.addAll(insertAdsIntoList(profilesAfterAd))
        adapterRecyclerViewProfile.notifyDataSetChanged()

        if (this.profiles.size > 0) {
            recyclerViewProfile?.scrollToPosition(0)
        }
        // Clearing isCallingServerTop stops the refresh spinner. shouldCallMoreData is reset
        // because the new list has an unexplored older end again.
        isCallingServerTop = false
        shouldCallMoreData = true
        updateLoadingUi()

        // The visible rows are new, so listeners are recalculated. Listeners on posts no longer in
        // the visible range are removed by that pass.
        onScrollIdle()
        if (remoteConfig.getBoolean("is_prepare_video_automatically")) {
            prepareVideos()
        }
        refreshNativeAds()

    }

    // First fills ad rows from ads already loaded, then requests another batch, which attaches
    // itself on arrival.
    fun refreshNativeAds() {
        if (!isAttached) {
            return
        }
        attachNativeAds()
        loadNativeAd()
    }

    // An empty ad row. attachNativeAds later puts a loaded native ad in it.
    fun createAdProfile(): ModelProfile {
        return ModelProfile(isAD = true)
    }

    // Collects the load-more rows first and removes them after the loop, because removing inside
    // forEachIndexed would break the iteration.
    private fun removeLoadMoreItems() {
        if (!isAttached) {
            return
        }
        val profilesLoadMore = ArrayList<ModelProfile>()
        profiles.forEachIndexed { index, modelProfile ->
            if (modelProfile.isLoadMore) {
                profilesLoadMore.add(modelProfile)
                adapterRecyclerViewProfile.notifyItemRemoved(index)
            }
        }
        profiles.removeAll(profilesLoadMore)


    }

    // Removes the row locally at once, then marks the post deleted on the server. Every page query
    // filters on is_deleted false, so the post stays out of later loads. The update's outcome does
    // not touch the list.
    private fun deleteProfileAt(position: Int) {
        if (!isAttached) {
            return
        }


        val modelProfile = profiles[position]
        profiles.removeAt(position)
        adapterRecyclerViewProfile.notifyItemRemoved(position)


        var messageId = modelProfile.id


        val updates = HashMap<String, Any>()
        updates["is_deleted"] = true


        val db = FirebaseFirestore.getInstance()
        val sfDocRef = db.collection("chatroom/global/messages").document(messageId)

        sfDocRef.update(updates)
            .addOnSuccessListener { }
            .addOnFailureListener { }

    }

    // The document id is the user id followed by the post id, so each user has at most one like
    // per post and set overwrites any earlier one. message_time is stored so that
    // fetchLikesThenApply can find likes by the post's time range.
    fun writeLike(modelProfile: ModelProfile) {
        if (!isAttached) {
            return
        }
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val userId = currentUser?.uid.toString()

        val liked = HashMap<String, Any>()
        liked["message_id"] = modelProfile.id
        liked["message_time"] = modelProfile.time
        liked["user_id"] = userId
        // The like's own time is filled in by the server, not the device clock.
        liked["time"] = FieldValue.serverTimestamp()

        val db = FirebaseFirestore.getInstance()
        db.collection("likes")
            .document(userId + modelProfile.id)
            .set(liked)
            .addOnSuccessListener { }
            .addOnFailureListener { }
    }

    // Called after the local toggle in the like callbacks. It only checks attachment before
    // writing.
    fun addLike(modelProfile: ModelProfile) {
        if (!isAttached) {
            return
        }
        writeLike(modelProfile)
    }

    // Builds the same user-plus-post document id that writeLike uses, so it removes exactly that
    // like.
    fun deleteLike(modelProfile: ModelProfile) {
        if (!isAttached) {
            return
        }

        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val userId = currentUser?.uid.toString()


        val db = FirebaseFirestore.getInstance()
        db.collection("likes")
            .document(userId + modelProfile.id)
            .delete()
            .addOnSuccessListener { }
            .addOnFailureListener { }
    }

    fun removeLike(modelProfile: ModelProfile) {
        if (!isAttached) {
            return
        }
        deleteLike(modelProfile)
    }

    // Used when a page or failure arrives. It collects spinner rows and removes them after the
    // loop, for the same iteration reason as removeLoadMoreItems.
    private fun removeLoadingItems() {
        if (!isAttached) {
            return
        }
        val profilesLoading = ArrayList<ModelProfile>()
        profiles.forEachIndexed { index, modelProfile ->
            if (modelProfile.isLoadingUi) {
                profilesLoading.add(modelProfile)
                adapterRecyclerViewProfile.notifyItemRemoved(index)

            }

        }
        profiles.removeAll(profilesLoading)
    }

    // Appends an older page after dropping spinners and spacing ads through the new posts. For
    // example, with oldSize 12 and five posts plus one inserted ad, rows 12 to 17 are announced as
    // one inserted range of size 6.
    private fun appendProfiles(profiles: ArrayList<ModelProfile>) {
        if (!isAttached) {
            return
        }
        removeLoadingItems()
        val oldSize = this.profiles.size
        val arrayListInsertAds = ArrayList<ModelProfile>()
        arrayListInsertAds.addAll(insertAdsIntoList(profiles))
        this.profiles.addAll(arrayListInsertAds)
        adapterRecyclerViewProfile.notifyItemRangeInserted(oldSize, arrayListInsertAds.size)



        // Clearing the guard here lets the next scroll to the bottom request the following page.
        isCallingServerBottom = false
        onScrollIdle()
        if (remoteConfig.getBoolean("is_prepare_video_automatically")) {
            prepareVideos()
        }
        // Fills any new ad rows and loads another batch of native ads.
        refreshNativeAds()

    }

    // Continues the ad spacing from the current list. It counts the rows after the last ad, then
    // adds an ad before an incoming post whenever that running count is a non-zero multiple of
    // ad_limit. ad_limit must be positive, because a zero divisor makes the remainder throw
    // ArithmeticException.
    fun insertAdsIntoList(arrayListAlter: ArrayList<ModelProfile>): ArrayList<ModelProfile> {
        if (!isAttached) {
            ArrayList<ModelProfile>()
        }
        val resultList = ArrayList<ModelProfile>()

        val adLimit = remoteConfig.getString("ad_limit").toInt()

        // A reversed copy lets the loop count from the end of the list up to the last ad row.
        val reverseProfiles: ArrayList<ModelProfile> = ArrayList()
        reverseProfiles.addAll(profiles)
        reverseProfiles.reverse()

        // number of items after the last ad in the current list
        var finalPosition = 0
        for (profile in reverseProfiles) {
            if (profile.isAD) {
                break
            }
            finalPosition++
        }

        // Example with ad_limit 3, two rows after the last ad, and new posts a to e. The count
        // starts at 2 and gives: a, ad, b, c, d, ad, e. The count is never reset after an ad, so
        // ads land at every third row.
        arrayListAlter.forEach {

            if ((finalPosition % adLimit == 0) && (finalPosition != 0)) {
                val adModelProfile = createAdProfile()
                resultList.add(adModelProfile)
            }
            resultList.add(it)
            finalPosition++


        }



        return resultList
    }

    // Stops, releases and nulls every post's player and clears its preparing and release flags.
    // With the player null, prepareVideos skips the row until a new player is set on it.
    fun releaseAllVideos() {

        for (profile in profiles) {
            if (profile.is_video) {
                if (profile.simpleExoPlayer != null) {
                    profile.simpleExoPlayer?.playWhenReady = false
                    profile.shouldRelease = false
                    profile.isPreparing = false
                    profile.simpleExoPlayer?.release()
                    profile.simpleExoPlayer = null
                }
            }
        }
    }

    // Frees only the players whose rows have shouldRelease set. It resets isPreparing so the row
    // can be prepared again once it has a player.
    private fun releaseMarkedPlayers() {
        if (!isAttached) {
            return
        }
        for (profile in profiles) {
            if (profile.shouldRelease) {
                profile.simpleExoPlayer?.release()
                profile?.simpleExoPlayer = null
                profile.shouldRelease = false
                profile.isPreparing = false
            }
        }
    }

    // Stops every snapshot listener and forgets them. onScrollIdle adds listeners back for
    // whatever is visible.
    fun removeListeners() {
        if (!isAttached) {
            return
        }
        listeners.forEach { it?.listener?.remove() }
        listeners?.clear()
    }

    // Listeners were removed in onPause, so the visible range is listened to again and videos are
    // prepared again.
    override fun onResume() {
        super.onResume()
        if (isPostDataLoaded) {
            if (profiles.size > 0) {
                onScrollIdle()
                if (remoteConfig.getBoolean("is_prepare_video_automatically")) {
                    prepareVideos()
                }
            }
        }
        checkEmptyAndNotify()
        updateLoadingUi()
    }

    // Removes the snapshot listeners and pauses players, saving window and position on each row.
    // Players are not released here; that happens in releaseAllVideos or releaseMarkedPlayers.
    override fun onPause() {
        super.onPause()
        if (isPostDataLoaded) {
            removeListeners()
        }
        for (profile in profiles) {
            if (profile.is_video) {
                if (profile.simpleExoPlayer != null) {
                    profile.simpleExoPlayer?.playWhenReady = false
                    profile.currentWindow = profile.simpleExoPlayer?.currentWindowIndex ?: 0
                    profile.playbackPosition = profile.simpleExoPlayer?.currentPosition ?: 0
                }
            }
        }

    }


    // The keys must match the ones read back in onViewCreated. Only flags are saved, not the
    // lists.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isGetProfile", isProfileLoaded)
        outState.putBoolean("isCallingServerTopData", isCallingServerTop)
        outState.putBoolean("isCallingServerBottomData", isCallingServerBottom)
        outState.putBoolean("isGetPostData", isPostDataLoaded)
        outState.putBoolean("shouldCallMoreData", shouldCallMoreData)
    }

    // Prepares the player of each visible video row that has a player and is not already
    // preparing. isPreparing stays true until a release, so a player is prepared once. Any
    // exception, such as an index past the end of the list, is caught and only logged.
    fun prepareVideos() {
        if (!isAttached) {
            return
        }

        try {
            if (!isPostDataLoaded) {
                return
            }
            if (profiles.size <= 0) {
                return
            }

            var firstItem = linearLayoutManager.findFirstVisibleItemPosition()
            var lastItem = linearLayoutManager.findLastVisibleItemPosition()
            var isTherePrepareAnything = false
            // When the layout manager reports no visible rows (-1) or a position past the list,
            // the range falls back to rows 0 and 1.
            if (!(firstItem == -1 || lastItem == -1 || firstItem > (profiles.size - 1) || lastItem > (profiles.size - 1))) {

            } else {
                lastItem = 1
                firstItem = 0

            }


            if (firstItem > -1 && lastItem > -1) {
                for (i in firstItem..lastItem) {
                    val recyclerProfile = profiles[i]

                    if (recyclerProfile.is_video) {

                        if (recyclerProfile.simpleExoPlayer != null) {
                            if (!recyclerProfile.isPreparing) {
                                val media = recyclerProfile.video_url

                                // Each prepare builds a fresh data source factory with a fixed
                                // user-agent string and a progressive media source for the row's
                                // video_url.
                                val dataSourceFactory = DefaultDataSourceFactory(
                                    context!!,
                                    "exoplayer-codelab"
                                )

                                val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(Uri.parse(media))

                                recyclerProfile.simpleExoPlayer?.prepare(videoSource)
                                recyclerProfile.isPreparing = true
                                // Records that something in the visible range was prepared, which
                                // skips the fallback below.
                                isTherePrepareAnything = true
                                Log.d("tag", "vid preparing")
                            }
                        }
                    }
                }

            }
            // nothing visible was prepared: fall back to the last completely visible item
            if (!isTherePrepareAnything) {
                val firstItemFull = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                var lastItemFull = linearLayoutManager.findLastCompletelyVisibleItemPosition()

                // Here the fallback only looks at one row: the last fully visible one, or row 1
                // when the positions are unusable.
                var firstFullInRange = 0

                if (!(firstItemFull == -1 || lastItemFull == -1 || firstItemFull > (profiles.size - 1) || lastItemFull > (profiles.size - 1))) {
                    firstFullInRange = firstItemFull
                } else {
                    lastItemFull = 1
                }

                if (firstFullInRange > -1 && lastItemFull > -1) {
                    val recyclerProfile = profiles[lastItemFull]
                    if (recyclerProfile.is_video) {

                        if (recyclerProfile.simpleExoPlayer != null) {

                            if (!recyclerProfile.isPreparing) {

                                val media = recyclerProfile.video_url

                                val dataSourceFactory = DefaultDataSourceFactory(
                                    context!!,
                                    "exoplayer-codelab"
                                )

                                val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(Uri.parse(media))


                                recyclerProfile.simpleExoPlayer?.prepare(videoSource)
                                recyclerProfile.isPreparing = true

                                Log.d("tag", "vid preparing")
                            }
                        }
                    }


                }


            }
        } catch (e: Exception) {
            Log.d("tag", "" + e.toString())
        }

    }


    // Attaches a snapshot listener to each post in the fully visible range and removes listeners
    // for posts outside it. When no row is fully visible, for example a post taller than the
    // screen, or the positions are out of range, the range becomes 0 to the end of the list.
    fun onScrollIdle() {
        if (!isAttached) {
            return
        }

        if (isPostDataLoaded) {
            if (profiles.size > 0) {
                var position = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                var lastPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition()

                var rangeStart = 0
                var rangeEnd = 0
                if (!(position == -1 || lastPosition == -1 || position > (profiles.size - 1) || lastPosition > (profiles.size - 1))) {
                    rangeStart = position
                    rangeEnd = lastPosition
                } else {
                    rangeEnd = profiles.size - 1
                }

                /*
                YANG INI UNTUK MENAMBAHKAN LISTENER PADA DOCUMENT YANG BERADA (VISIBLE IN SCREEN)
             */

                if (rangeStart > -1 && rangeEnd > -1) {
                    // Every index here is within the list, because the range was checked against
                    // profiles.size or set to the whole list.
                    for (i in rangeStart..rangeEnd) {
                        val recyclerProfile = profiles[i]
                        if (recyclerProfile.isMessage) {
                            //ada gak document id nya didalam listener
                            val hasBeenSetListenerOnThisMessage =
                                listeners.any { it.id == recyclerProfile.id }
                            // At most one listener per post id.
                            if (!hasBeenSetListenerOnThisMessage) {
                                val db = FirebaseFirestore.getInstance()
                                val docRef = db.collection("chatroom/global/messages")
                                    .document(recyclerProfile.id)
                                val listener: ListenerRegistration = docRef
                                    .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                                        override fun onEvent(
                                            snapshot: DocumentSnapshot?,
                                            e: FirebaseFirestoreException?
                                        ) {
                                            if (e != null) {
                                                Log.d("tag", "listen:error", e)
                                                return
                                            }

                                            if (snapshot != null && snapshot.exists()) {
                                                // Cache-sourced snapshots are ignored. Only server
                                                // updates replace the row.
                                                if (!snapshot.metadata.isFromCache) {
                                                    val profile =
                                                        snapshot.toObject(ModelProfile::class.java)
                                                    profile?.id = snapshot.id
                                                    profile?.isMessage = true
                                                    profile?.isAD = false
                                                    // Finds the row with the same id and replaces it
                                                    // with the fresh snapshot object. The loop breaks
                                                    // after the first match.
                                                    for (localProfile in profiles) {
                                                        if (profile?.id == localProfile.id) {
                                                            val foundProfile =
                                                                profiles.find { it.id == localProfile.id }
                                                            val foundIndex =
                                                                profiles.indexOf(foundProfile)
                                                            // The like state does not come from the post
                                                            // document but from the likes collection, so the
                                                            // row's current value is carried over.
                                                            profile!!.liked = localProfile.liked
                                                            // Comment fields, the link preview and player state
                                                            // that the row holds are copied onto the new object,
                                                            // so the refresh from the snapshot does not clear
                                                            // them.
                                                            if (profiles[foundIndex].last_comment != "") {
                                                                profile.last_comment =
                                                                    profiles[foundIndex].last_comment
                                                            }
                                                            if (profiles[foundIndex].commented_user != "") {
                                                                profile.commented_user =
                                                                    profiles[foundIndex].commented_user
                                                            }

                                                            if (profiles[foundIndex].commented_user_id != "") {
                                                                profile.commented_user_id =
                                                                    profiles[foundIndex].commented_user_id
                                                            }

                                                            if (profiles[foundIndex].linkTitle != "" || profiles[foundIndex].linkTitle == "false") {

                                                                profile.linkTitle =
                                                                    profiles[foundIndex].linkTitle
                                                                profile.linkDescription =
                                                                    profiles[foundIndex].linkDescription
                                                                profile.linkUrl =
                                                                    profiles[foundIndex].linkUrl
                                                            }

                                                            // Carrying over the player and its position keeps a
                                                            // playing or prepared video attached to the replaced
                                                            // row.
                                                            if (profiles[foundIndex].simpleExoPlayer != null) {

                                                                profile.simpleExoPlayer =
                                                                    profiles[foundIndex].simpleExoPlayer
                                                                profile.playbackPosition =
                                                                    profiles[foundIndex].playbackPosition
                                                                profile.currentWindow =
                                                                    profiles[foundIndex].currentWindow
                                                                profile.playError =
                                                                    profiles[foundIndex].playError
                                                                profile.isPreparing =
                                                                    profiles[foundIndex].isPreparing
                                                            }


                                                            this@ProfileFragment.profiles[foundIndex] =
                                                                profile

                                                            adapterRecyclerViewProfile.notifyItemChanged(
                                                                foundIndex
                                                            )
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
                                    })
                                // The registration is stored with its post id, so that later
                                // passes can find and remove it.
                                listeners.add(ModelListeners(recyclerProfile.id, listener))
                            }
                        }
                    }

                }
                /*
                YANG INI UNTUK MENGHAPUS LISTENER YANG TIDAK ADA LAGI DIDALAM DOCUMENT ID YANG DILISTENING (KARENA LAYARNYA UDAH BERGANTI)
             */
                listeners.forEach handleListenerRemove@{ listener ->
                    var shouldRemove = true
                    // A listener is kept only if its post is a message inside the current range.
                    // Every other listener is stopped and flagged.
                    if (rangeStart <= rangeEnd) {
                        for (i in rangeStart..rangeEnd) {
                            val profile = profiles[i]
                            if (profile.isMessage && profile.id == listener.id) {
                                shouldRemove = false
                                break
                            }
                        }
                    }
                    /*
                ini agar ga dihapus kalau ternyata document id nya ada dari listener yang didalam loop sama dengan document id listener sebelumnya di loop list listener
                 */
                    if (shouldRemove) {
                        listener.listener?.remove()
                        listener.shouldRemove = true
                    }
                }
                // Flagged entries are removed after the forEach, because removing inside it would
                // break the iteration.
                listeners.removeAll { it.shouldRemove }
            }
        }


    }

    // Fetches the next older page from the server only, by keeping posts whose time is before the
    // oldest post shown. Results go through likes and reports and then to appendProfiles.
    fun fetchOlderData(oldestTime: Timestamp) {

        if (!isAttached) {
            return
        }
        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val myUserId = currentUser?.uid.toString()
        val profiles: ArrayList<ModelProfile> = ArrayList()

        db.collection("chatroom/global/messages")
            .whereEqualTo("is_updated", true)
            .whereEqualTo("is_report_block", false)
            .whereEqualTo("is_deleted", false)
            .whereEqualTo("user_id", myUserId)
            .limit(remoteConfig.getString("postlimit").toLong())
            .orderBy("time", Query.Direction.DESCENDING)
            .whereLessThan("time", oldestTime)
            .get(Source.SERVER)
            .addOnSuccessListener { result ->
                for (document in result) {
                    val profile = document.toObject(ModelProfile::class.java)
                    profile.id = document.id
                    profile.isMessage = true
                    profile.isAD = false
                    profiles.add(profile)
                }
                Log.d("tag", "success" + profiles.size)
                if (profiles.size > 0) {
                    // A non-empty page keeps paging on. isCallingServerBottom stays true until
                    // appendProfiles clears it.
                    shouldCallMoreData = true
                    val timeStart = profiles[0].time
                    val timeEnd = profiles[profiles.size - 1].time
                    fetchLikesThenApply(
                        timeStart,
                        timeEnd,
                        Source.DEFAULT,
                        loadMoreRequestCode,
                        profiles
                    )
                } else {
                    // An empty page means the end of the user's posts: spinners and load-more rows
                    // are removed and scroll paging stops.
                    removeLoadingItems()
                    removeLoadMoreItems()
                    shouldCallMoreData = false
                    isCallingServerBottom = false
                }
            }
            .addOnFailureListener { exception ->
                Log.d("tag", "Error getting documents: ", exception)
                // On failure, paging stops and the spinner is replaced with a failure row at the
                // end of the list.
                shouldCallMoreData = false
                isCallingServerBottom = false
                removeLoadingItems()

                this.profiles.add(
                    ModelProfile(isFail = true)
                )
                adapterRecyclerViewProfile.notifyItemInserted(this.profiles.size - 1)

            }

    }

    // Drops posts this user has reported, using the cached report documents for the same time
    // range, then routes the page by request code: loadMoreRequestCode appends an older page,
    // refreshRequestCode replaces the list after a refresh, firstLoadRequestCode applies the
    // initial page.
    fun fetchReportsThenApply(
        timeStart: Timestamp,
        timeEnd: Timestamp,
        request: Int,
        profiles: ArrayList<ModelProfile>
    ) {
        if (!isAttached) {
            return
        }

        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val myUserId = currentUser?.uid.toString()
        // The range runs from timeEnd (oldest) to timeStart (newest), covering the page's posts.
        // It reads only the local cache, so only report documents already cached are applied.
        db.collection("report")
            .whereEqualTo("user_id", myUserId)
            .whereGreaterThanOrEqualTo("message_time", timeEnd)
            .whereLessThanOrEqualTo("message_time", timeStart)
            .get(cacheSource)
            .addOnSuccessListener { result ->
                val profilesToRemove = ArrayList<ModelProfile>()
                for (document in result) {
                    val model = document.toObject(ModelReport::class.java)
                    model.id = document.id


                    for (profile in profiles) {
                        // Each report removes at most one post, the first one whose id matches its
                        // message_id.
                        if (profile.id == model.message_id) {
                            profilesToRemove.add(profile)
                            break
                        }
                    }
                }
                // Removed after the loop rather than while iterating over profiles.
                profiles.removeAll(profilesToRemove)
                if (request == loadMoreRequestCode) {
                    appendProfiles(profiles)
                } else if (request == refreshRequestCode) {
                    replaceProfiles(profiles)
                } else if (request == firstLoadRequestCode) {
                    applyFirstData(profiles)
                }


            }
            .addOnFailureListener { exception ->
                if (request == loadMoreRequestCode) {
                    appendProfiles(profiles)
                } else if (request == refreshRequestCode) {
                    replaceProfiles(profiles)
                } else if (request == firstLoadRequestCode) {
                    applyFirstData(profiles)
                }
            }

    }

    // Marks each post in the page as liked when the user has a like document in the page's time
    // range. It then always hands the page to fetchReportsThenApply, whether the likes query
    // succeeds or fails.
    fun fetchLikesThenApply(
        timeStart: Timestamp,
        timeEnd: Timestamp,
        source: Source,
        request: Int,
        profiles: ArrayList<ModelProfile>
    ) {
        if (!isAttached) {
            return
        }

        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val myUserId = currentUser?.uid.toString()
        // Matches like documents by message_time, which writeLike stores from the post's time. The
        // same oldest-to-newest bounds as the page are used.
        db.collection("likes")
            .whereEqualTo("user_id", myUserId)
            .whereGreaterThanOrEqualTo("message_time", timeEnd)
            .whereLessThanOrEqualTo("message_time", timeStart)
            .get(source)
            .addOnSuccessListener { result ->
                for (document in result) {
                    val model = document.toObject(ModelLikes::class.java)
                    model.id = document.id

                    for (profile in profiles) {
                        if (profile.id == model.message_id) {
                            // This only ever sets liked to true. Posts without a matching like
                            // keep the value they were deserialized with.
                            profile.liked = true
                            break
                        }
                    }
                }
                fetchReportsThenApply(timeStart, timeEnd, request, profiles)
                Log.d("tag", "yesses")
            }
            .addOnFailureListener { exception ->
                Log.d("tag", "" + exception.toString())
                fetchReportsThenApply(timeStart, timeEnd, request, profiles)
            }

    }

    // Pages backwards from the time of the last post row, skipping ad, spinner and other rows at
    // the end. If no post row exists, the time stays at now and the query returns the newest
    // posts.
    fun loadMoreData() {
        if (!isAttached) {
            return
        }

        if (profiles.size > 0) {
            isCallingServerBottom = true
            var reversedList: ArrayList<ModelProfile> = ArrayList()
            reversedList.addAll(profiles)
            reversedList.reverse()

            // time of the oldest message currently in the list
            var oldestTime = Timestamp.now()
            for (profile in reversedList) {
                if (profile.isMessage) {
                    oldestTime = profile.time
                    break
                }
            }
            fetchOlderData(oldestTime)
        } else {
            // An empty list has nothing to page from, so the user sees a message and the bottom
            // guard is cleared.
            Toast.makeText(
                Global.instance,
                getString(R.string.older_data_fetch_failed),
                Toast.LENGTH_SHORT
            )
                .show()
            isCallingServerBottom = false
        }

    }

    // An empty refresh result keeps the list, stops the spinner and lets paging run again.
    fun showUpToDate() {
        if (!isAttached) {
            return
        }
        Toast.makeText(
            Global.instance,
            getString(R.string.updated_to_latest),
            Toast.LENGTH_SHORT
        ).show()
        isCallingServerTop = false
        shouldCallMoreData = true
        updateLoadingUi()
    }

    fun showUpdateFailed() {
        if (!isAttached) {
            return
        }
        Toast.makeText(
            Global.instance,
            getString(R.string.update_latest_failed),
            Toast.LENGTH_SHORT
        ).show()
        isCallingServerTop = false
        updateLoadingUi()
    }

    // Requests nativeAdLoadCount ads in one batch. Each ad that arrives joins the pool and is
    // attached to empty ad rows right away.
    private fun loadNativeAd() {
        if (!isAttached) {
            return
        }
        val builder: AdLoader.Builder = AdLoader.Builder(activity, getString(R.string.ad_unit_id_native))
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            // OnUnifiedNativeAdLoadedListener implementation.

            nativeAds.add(ModelNativeAd(unifiedNativeAd, false))
            attachNativeAds()
            Log.d("tag", "native ad loaded")
        }

        // Video ads start muted only when remote config enables it.
        if (remoteConfig.getBoolean("adStartMutedOptionEnabled")) {
            val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
            val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
            builder.withNativeAdOptions(adOptions)
        }

        val adLoader: AdLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("tag", "native ad failed $errorCode")
                // while more ads are still loading they get attached once loaded
                if (this@ProfileFragment::adLoader.isInitialized && !this@ProfileFragment.adLoader.isLoading) {
                    attachNativeAds()
                }
            }
        }).build()
        // The loader is stored before loading, so the failure callback can check isLoading on it.
        this.adLoader = adLoader

        val nativeAdLoadCount = remoteConfig.getString("nativeAdLoadCount").toInt()
        if (this::adLoader.isInitialized) {
            this.adLoader.loadAds(
                AdRequest.Builder().build(),
                nativeAdLoadCount
            )
        }
    }

    // Gives each ad row a native ad. A row counts as already filled only if recordImpression on
    // its current ad returns true. A null ad or a false result gets the next unused ad from the
    // pool. Once all pool ads are in use, every mark is reset, so with two ads and three ad rows,
    // the third row gets the first ad again.
    fun attachNativeAds() {
        if (!isAttached) {
            return
        }
        profiles.forEachIndexed { index, modelProfile ->
            if (modelProfile.isAD) {

                val isNativeAdAttached: Boolean
                val isImpressionRecorded = modelProfile.nativeAd?.recordImpression(Bundle())
                if (isImpressionRecorded == null) {
                    Log.d("tag", "recordimpression null")
                    isNativeAdAttached = false
                } else if (isImpressionRecorded) {
                    Log.d("tag", "recordimpression true")
                    isNativeAdAttached = true
                } else {
                    Log.d("tag", "recordimpression false")
                    isNativeAdAttached = false
                }

                if (!isNativeAdAttached) {
                    val numberOfFreeNativeAd = nativeAds.count { !it.isAddedToList }
                    if (numberOfFreeNativeAd == 0) {
                        nativeAds.forEach { it.isAddedToList = false }
                    }
                    run attachAd@{
                        nativeAds.toList().forEach {
                            if (!it.isAddedToList) {
                                // copy on the pool entry is shallow, so the row receives the same
                                // native ad object the pool holds.
                                modelProfile.nativeAd = it.copy().unifiedNativeAd
                                it.isAddedToList = true
                                adapterRecyclerViewProfile.notifyItemChanged(index)
                                // Returning from the labelled run stops after one ad per row.
                                return@attachAd
                            }
                        }
                    }
                }
            }

        }

    }

    // Opens the external share screen with the given picture path.
    fun openShareExternal(url: String) {
        if (!isAttached) {
            return
        }
        val intent = Intent(Global.instance, ShareExternalActivity::class.java)
        intent.putExtra("urlImage", url)
        startActivity(intent)
    }


    // Opens the full-screen viewer only for post rows that have a picture. It passes the picture
    // path, its size and the placeholder bytes so the viewer can show something while loading.
    fun openFullScreenImage(position: Int) {
        if (!isAttached) {
            return
        }
        val modelPost = profiles[position]
        if (modelPost.isMessage) {
            if (modelPost.reference != "") {

                val intent = Intent(
                    Global.instance,
                    FullScreenImagePostActivity::class.java
                )
                intent.putExtra("picture", modelPost.reference)
                intent.putExtra("picture_height", modelPost.picture_height)
                intent.putExtra("picture_width", modelPost.picture_width)

                intent.putExtra(
                    "placeholder",
                    modelPost.image_placeholder?.toBytes()
                )
                startActivity(intent)
            }
        }

    }

    fun openComments(id: String) {
        if (!isAttached) {
            return
        }
        val intent = Intent(Global.instance, CommentActivity::class.java)
        intent.putExtra("id", id)
        startActivity(intent)
    }

    // Shows the progress bar until the header loads, then the list. Example: profile loaded, posts
    // loaded and a refresh running gives a visible list, refresh enabled, and the spinner on.
    // Before posts load, both refresh and the spinner stay off.
    private fun updateLoadingUi() {
        if (!isAttached) {
            return
        }
        if (isProfileLoaded) {
            progressBarProfile?.visibility = View.GONE
            swipeRefreshProfile?.visibility = View.VISIBLE
        } else {
            progressBarProfile?.visibility = View.VISIBLE
            swipeRefreshProfile?.visibility = View.GONE
        }
        swipeRefreshProfile?.isEnabled = isPostDataLoaded
        swipeRefreshProfile?.isRefreshing = isCallingServerTop && isPostDataLoaded
    }

    // Remote config is set up here, before onViewCreated and every loader reads parameters from
    // it.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        this.remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(remoteConfig)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        // isAttached is also set here, so view-time loading works even if onAttach has not run in
        // this cycle.
        isAttached = true
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    // The host activity must implement this interface. onAttach casts the context to it.
    interface EmptyListListener {
        fun onEmptyList()
    }

    fun checkEmptyAndNotify() {
        if (!isAttached) {
            return
        }

        if (isProfileLoaded) {
            if (profiles.size == 0) {
                listener?.onEmptyList()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement EmptyListListener makes this cast throw
        // ClassCastException.
        listener = context as EmptyListListener
        isAttached = true
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        // After this, every method guarded by isAttached returns early, including callbacks from
        // Firestore or ad loads that arrive late.
        isAttached = false
    }

    // Stops the listeners, releases all players, and destroys both the pooled native ads and those
    // held by ad rows before marking the fragment detached.
    override fun onDestroy() {
        if (isPostDataLoaded) {
            removeListeners()
        }
        releaseAllVideos()
        for (item in nativeAds) {
            item.unifiedNativeAd?.destroy()
        }

        for (profile in profiles) {
            if (profile.isAD) {
                profile.nativeAd?.destroy()
            }
        }


        isAttached = false
        super.onDestroy()
    }
}
