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
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds
import com.ixsatia.goat.activity.CommentActivity
import com.ixsatia.goat.activity.FullScreenImagePostActivity
import com.ixsatia.goat.activity.ProfileActivity
import com.ixsatia.goat.activity.ShareExternalActivity
import com.ixsatia.goat.adapter.ProfileFeedAdapter2
import com.ixsatia.goat.model.ModelLikes
import com.ixsatia.goat.model.ModelListeners
import com.ixsatia.goat.model.ModelNativeAd
import com.ixsatia.goat.model.ModelProfile
import com.ixsatia.goat.model.ModelProfileDetail
import com.ixsatia.goat.model.ModelReport
import java.util.Collections

/**
 * Profile screen for one user: a header item built from the user document, then that user's posts
 * with ad items mixed in, paged from Firestore. The host activity must implement
 * ProfileEmptyListener and must be a ProfileActivity. The "user_id" argument is required.
 */
class ViewProfileFragment : Fragment() {
    /**
     * Set in onAttach from the host and cleared in onDetach. notifyEmptyProfile calls it through a
     * safe call, so nothing is sent while detached.
     */
    private var listener: ProfileEmptyListener? = null

    /**
     * Callback to the host, sent by notifyEmptyProfile only when the header has loaded and
     * profiles holds no rows.
     */
    interface ProfileEmptyListener {
        fun onNoProfileData()
    }

    /**
     * Assigned in onCreate, before onViewCreated reads it. Keys such as postlimit, ad_limit,
     * adStartCountIndex, nativeAdLoadCount, limit_cache_recyclerview and
     * scroll_new_bottom_item_number go through parseInt or parseLong, so a value that is not a
     * number throws at the read.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * Created in onViewCreated. onScrolled, updateVisibleListeners and preparePlayers read visible
     * positions from it, and those positions index straight into profiles.
     */
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Created in onViewCreated over profiles and profileDetails. Each change to profiles in this
     * class is followed by a notify call on it, so the positions given to notifyItem calls must
     * match profiles at that moment.
     */
    lateinit var adapter: ProfileFeedAdapter2
    /**
     * Becomes true once addProfileDetail adds the header row. From then on updateLoadingState
     * shows the list instead of the progress bar.
     */
    private var profileLoaded = false
    /**
     * Set true by setFirstData, including after an empty or failed first page. Until then swipe
     * refresh is disabled, scroll paging does not start and no snapshot listeners or players are
     * set up.
     */
    private var postsLoaded = false
    /**
     * True while a pull-to-refresh request runs. setNewestData, showUpToDateToast and
     * showUpdateFailedToast clear it, and it shows the spinner only once postsLoaded is true.
     */
    private var refreshingTop = false
    /**
     * True while an older page is requested. onScrolled checks it through isLoadingBottom, so only
     * one older-page request runs at a time. appendProfiles and the empty and failed branches of
     * fetchOlderData set it back to false.
     */
    private var loadingBottom = false

    /**
     * Replaced by a new loader on every loadNativeAds call. The failure listener checks
     * isInitialized before touching it.
     */
    lateinit var adLoader: AdLoader
    /**
     * Gate for scroll paging. fetchOlderData turns it off on an empty or failed page. A non-empty
     * older page, setNewestData or showUpToDateToast turns it back on, and showUpdateFailedToast
     * leaves it as it is.
     */
    var shouldCallMoreData = true
    /**
     * Rows of the list in adapter order: one header, posts, ad rows and marker rows for loading,
     * load more, failure and no posts, told apart by flags on ModelProfile. On a fresh start
     * onViewCreated replaces it with a new list before the adapter is built, and after that it is
     * only changed in place.
     */
    var profiles = ArrayList<ModelProfile>()
    /**
     * Snapshot registrations keyed by post id. updateVisibleListeners keeps at most one per post
     * and removes those outside the visible range, and removeListeners removes them all on pause
     * and destroy.
     */
    private var listeners = ArrayList<ModelListeners>()
    /**
     * Id of the user whose profile is shown, read from the "user_id" argument in onCreate and
     * again in onViewCreated. It filters the post queries. Methods that need the signed-in user
     * declare a local userId with the same name, which hides this field.
     */
    private var userId: String = ""

    // Whether the fragment is attached and its view is usable.
    private var attached = false

    /**
     * Pool of loaded native ads. isAddedToList marks ads already handed to an ad row.
     * recordAdImpressions hands them out in pool order and clears every mark once all are used, so
     * ads repeat in a cycle.
     */
    var nativeAds = ArrayList<ModelNativeAd>()

    // Creating a model object to store your Profile Detail .
    private var profileDetails = ArrayList<ModelProfileDetail>()

    /**
     * Only queryReports uses it, so report filtering reads locally cached documents and never
     * waits on the network.
     */
    private val cacheSource = Source.CACHE
    /**
     * Used by fetchNewestData, so a pull-to-refresh asks the server and goes to the failure path
     * when offline rather than returning cached posts.
     */
    private val serverSource = Source.SERVER

    /**
     * Load types passed through queryLikes and queryReports to select appendProfiles,
     * setNewestData or setFirstData.
     */
    val loadMoreType : Int = 2
    /**
     * queryReports compares loadType against these three values only, so any other number passed
     * down the chain ends it with no list update.
     */
    val refreshType : Int = 3
    val firstLoadType : Int = 4

    /**
     * Called on scroll idle after preparePlayers. Resetting isPreparing along with the player lets
     * a later preparePlayers pass prepare that row again once it holds a player.
     */
    private fun releaseExoPlayers(){
        if(!attached) {return}

        for (profile in profiles) {
            // Only flagged players are freed here. releaseVideoPlayers frees every video player.
            if (profile.shouldRelease) {
                // release frees the player's resources. The field is then nulled so no later pass
                // reaches the released player.
                profile.simpleExoPlayer?.release()
                profile.simpleExoPlayer = null
                profile.shouldRelease = false
                profile.isPreparing = false
            }
        }
    }

    /**
     * Drops every load-more row. It runs before onLoadMoreClick adds a loading row and when
     * fetchOlderData gets an empty page. Each match is notified at its position in the list as it
     * stood before any removal, which is its exact position when there is a single load-more row.
     */
    private fun removeLoadMoreItems(){

        if(!attached) {return}

        // Matches are collected and removed after the loop, because removing inside a for-each
        // over profiles would throw ConcurrentModificationException.
        val postToDeleteList: MutableList<ModelProfile> = ArrayList()
        var i = 0
        for (profile in profiles) {
            if (profile.isLoadMore) {
                postToDeleteList.add(profile)
                adapter.notifyItemRemoved(i)
            }
            i++
        }
        profiles.removeAll(postToDeleteList)
    }

    /**
     * Drops loading rows. appendProfiles calls it before adding a page, and fetchOlderData calls
     * it on an empty or failed page. Positions are notified the same way as in
     * removeLoadMoreItems.
     */
    private fun removeLoadingItems(){

        if(!attached) {return}

        val postToDeleteList: MutableList<ModelProfile> = ArrayList()

        //remove loading item from profiles list
        var i = 0
        for (profile in profiles) {
            if (profile.isLoadingUi) {
                postToDeleteList.add(profile)
                adapter.notifyItemRemoved(i)
            }
            i++
        }
        profiles.removeAll(postToDeleteList)
    }

    /**
     * End of the loadMoreType chain. Example: 24 rows remain once the loading row is gone, and a
     * batch of 10 posts gains 2 ad rows in addAdsToList, so rows 24 to 35 are announced with
     * notifyItemRangeInserted(24, 12).
     */
    private fun appendProfiles(list: ArrayList<ModelProfile>){
        if(!attached) {return}

        //remove load item
        removeLoadingItems()

        // Starting index for the range insert. It is taken after the loading item is gone, so
        // positions match the list the adapter will see.
        val size = profiles.size

        val tempListAlter = ArrayList<ModelProfile>()

        // addAdsToList reads the current profiles to count rows since the newest ad, so it must
        // run before the batch is added to profiles.
        tempListAlter.addAll(addAdsToList(list))

        val sizeList = tempListAlter.size

        profiles.addAll(tempListAlter)
        // Notifies only the appended range, so existing rows and their players are not rebound.
        adapter.notifyItemRangeInserted(size, sizeList)

        //update boolean flag
        loadingBottom = false

        //update listeners of visible posts
        updateVisibleListeners()

        //if config true
        if (remoteConfig.getBoolean("is_prepare_video_automatically")) {

            //prepare video
            preparePlayers()

        }

        //refresh ads
        refreshAds()
    }

    /**
     * Runs once the header document is read. It builds the header and loading rows, shows the list
     * and then starts the first page query, so the first page always arrives after the header is
     * in place.
     */
    private fun addProfileDetail(detail: ModelProfileDetail){
        if(!attached) {return}

        // profileDetails holds exactly one detail. The same list instance is passed to the
        // adapter, so it must be changed in place, not reassigned.
        profileDetails.clear()

        profileDetails.add(detail)

        //put profile details data into this dummy profile to be used by recyclerview
        val profileRow = ModelProfile(isLoadMore = false, isProfile = true, modelProfileDetail = detail)


        //check for link to facebook providers
        val mFirebaseAuth = FirebaseAuth.getInstance()
        // Assumes a signed-in user. With none, the !! throws.
        val user = mFirebaseAuth.currentUser!!
        //what providers does this user have
        for (profile in user.providerData) { // Id of the provider (ex: google.com)
            if (profile.providerId == "facebook.com") {
                // User is signed in with Facebook provider.
            }
            if (profile.providerId == "google.com") {
                // User is signed in with Google provider.
            }
        }


        // Every header built here gets false, whatever providers the signed-in user has.
        profileRow.isShowLinkAccountFb =  false

        // The header goes in before the loading item, and both before the first page loads.
        // setFirstData later removes only the loading item, so the header stays first.
        profiles.add(profileRow)

        profileLoaded = true

        val loadingItem = ModelProfile(isLoadingUi = true, isLoadMore = false)
        profiles.add(loadingItem)
        // The whole list is new here, so a full refresh is used rather than range inserts.
        adapter.notifyDataSetChanged()

        //set state of fragment when profile & posts loaded
        updateLoadingState()

        //query the first page of posts
        loadFirstPageFromFirestore()

    }

    /**
     * Called from onViewCreated when data must be loaded. A cached document goes straight to
     * addProfileDetail without a network round trip. A miss or a cache error tries the server
     * instead.
     */
    private fun loadProfileDetailFromCache() {


        if(!attached) {return}

        val db = FirebaseFirestore.getInstance()

        //fetch profile detail
        db.collection("users").document(userId).get(Source.CACHE)
            .addOnSuccessListener { snapshot ->
                val objProfile = snapshot.toObject(ModelProfileDetail::class.java)

                // A missing cached document is treated like a cache failure and falls through to
                // the server.
                if (objProfile == null) {
                    loadProfileDetailFromServer()
                } else {
                    addProfileDetail(objProfile)

                }

            }
            .addOnFailureListener {
                loadProfileDetailFromServer()

            }

    }

    /**
     * Fallback when the cache read finds no document or fails.
     */
    fun loadProfileDetailFromServer() {

        if(!attached) {return}

        val db = FirebaseFirestore.getInstance()

        // Asked once: a missing document or a failure leaves the progress bar showing.
        db.collection("users").document(userId).get(Source.SERVER)
            .addOnSuccessListener { snapshot ->
                val objProfile = snapshot.toObject(ModelProfileDetail::class.java)

                if (objProfile != null) {
                    addProfileDetail(objProfile)
                }
            }
            .addOnFailureListener {
                Log.d("tag", "Error getting profile: ", it)
            }
    }

    /**
     * Called from refreshAds after each page lands. Each ad that arrives is pooled, and
     * recordAdImpressions then fills any ad row still without an ad, so rows added before the ads
     * loaded get one as soon as it comes.
     */
    private fun loadNativeAds() {

        if(!attached) {return}

        val builder = AdLoader.Builder(activity, getString(R.string.ad_unit_id_native))
        // Every loaded ad is pooled, then empty ad slots in the list are filled straight away.
        builder.forUnifiedNativeAd { unifiedNativeAd: UnifiedNativeAd ->
            nativeAds.add(ModelNativeAd(unifiedNativeAd, false))

            //record ad
            recordAdImpressions()
            Log.d("tag", "native ad loaded")
        }

        // When false, no options are set and the builder's defaults apply to video ads.
        val config_ad_sound = remoteConfig.getBoolean("adStartMutedOptionEnabled")

        if (config_ad_sound) {
            // Methods in the NativeAdOptions.Builder class can be
            // used here to specify individual options settings.
            val videoOptions = VideoOptions.Builder()
                .setStartMuted(true)
                .build()
            val adOptions = NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build()

            builder.withNativeAdOptions(adOptions)

        }

        adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("tag", "native ad failed $errorCode")

                //need to check if extra adloader request is needed
                if (this@ViewProfileFragment::adLoader.isInitialized) {
                    // Fills ad rows from the pool only once the loader has finished its whole
                    // batch, so one failed ad among several does not start a pass while others are
                    // still coming.
                    if (!adLoader.isLoading) {

                        //record ad
                        recordAdImpressions()
                    }
                }
            }
        }).build()


        //request for some ads
        val numberOfAds = Integer.parseInt(remoteConfig.getString("nativeAdLoadCount"))
        // adLoader is assigned just above, so this check passes whenever this line runs.
        if (this::adLoader.isInitialized) {
            adLoader.loadAds(AdRequest.Builder().build(), numberOfAds)
        }
    }

    /**
     * Removes every snapshot registration and empties the list. onPause and onDestroy call it only
     * after posts have loaded. onResume and scroll idle attach the listeners again through
     * updateVisibleListeners.
     */
    fun removeListeners() {

        if(!attached) {return}

        for (modelListeners in listeners) {
            if (modelListeners != null) {
                modelListeners.listener?.remove()
            }
        }
        listeners.clear()
    }

    /**
     * Listeners are removed only if posts had loaded, since none are attached before that. Players
     * are paused and their position is kept, but they are not released, so coming back needs no
     * new prepare.
     */
    override fun onPause() {
        super.onPause()

        //when container is paused by viewpager, detach the listeners to save costs
        if (postsLoaded) {
            removeListeners()
        }


        // Pause Video play back
        for (profile in profiles) {

            //stop the current video
            if (profile.is_video) {

                if (profile.simpleExoPlayer != null) {

                    // Stops playback and stores the window and position, so the player can resume
                    // where it stopped.
                    profile.simpleExoPlayer?.playWhenReady = false
                    // The ?: 0 fallbacks apply only if the player is cleared between the null
                    // check and these reads.
                    profile.currentWindow = profile.simpleExoPlayer?.currentWindowIndex ?: 0
                    profile.playbackPosition =
                        profile.simpleExoPlayer?.currentPosition ?: 0
                }

            }
        }
    }

    /**
     * The row starts without a native ad. recordAdImpressions sees that no ad is present and gives
     * it one from the pool.
     */
    fun createAdProfile(): ModelProfile {

        return ModelProfile(isLoadingUi = false, isLoadMore = false, isAD = true)

    }

    /**
     * End of the refreshType chain. The new page replaces every row except the header, and the
     * players of the discarded rows are released first.
     */
    fun setNewestData(arrayListNewestData: ArrayList<ModelProfile>){


        if(!attached) {return}

        // Scrolls to the top before and after the swap, so the view is not left at an offset into
        // the rebuilt list.
        if(profiles.size > 0) {
            view?.findViewById<RecyclerView>(ViewIds.recyclerViewProfile)?.scrollToPosition(0)
        }

        //there might be the profile details data contained within this current list , so retain it ..
        //check if profiles contain profile details details
        val tempProfileDetails = ArrayList<ModelProfile>()

        // Only the first header item is kept across the refresh, so the profile detail stays at
        // the top while all posts and ads are replaced.
        for (profile in profiles) {
            if (profile.isProfile) {
                tempProfileDetails.add(profile)
                break
            }
        }


        //clear the current list
        releaseVideoPlayers()
        // releaseVideoPlayers must run before the clear, while the old rows are still reachable.
        // After the clear their players could no longer be released.
        profiles.clear()
        profiles.addAll(tempProfileDetails)


        //if the flag warrants the adding of ad , then add it
        if (remoteConfig.getBoolean("shouldShowAdFirstAfterRefresh")) {

            // With shouldShowAdFirstAfterRefresh on, this ad sits right under the header, and a
            // second fixed ad still follows the first posts.
            val adProfile = createAdProfile()
            profiles.add(adProfile)
        }

        // adStartCountIndex is parsed on each refresh, so a non-numeric value throws here.
        val adIndex: String = remoteConfig.getString("adStartCountIndex")
        val adStartCount = Integer.parseInt(adIndex)

        //add the new items to the list
        val tempListFirst = ArrayList<ModelProfile>()
        val tempListAlter = ArrayList<ModelProfile>()

        var i = 0
        for (profile in arrayListNewestData) {
            // The first adStartCountIndex + 1 posts go before the fixed ad, because the test is
            // <=. Example with adStartCountIndex 2 and five posts: p0, p1, p2, AD, then p3 and p4
            // with ads spaced by ad_limit.
            if (i <= adStartCount) {
                tempListFirst.add(profile)

            } else {
                tempListAlter.add(profile)
            }
            i++
        }

        profiles.addAll(tempListFirst)
        // This ad is added before addAdsToList runs, so that function finds an ad at the end of
        // profiles and restarts its count at zero. It is added even when no posts fall after it.
        profiles.add(createAdProfile())
        // addAdsToList counts from the ad just added, so its next ad comes after ad_limit posts of
        // tempListAlter.
        profiles.addAll(addAdsToList(tempListAlter))

        // The whole list changed, so a full refresh is used.
        adapter.notifyDataSetChanged()

        if (profiles.size > 0){
            view?.findViewById<RecyclerView>(ViewIds.recyclerViewProfile)?.scrollToPosition(0)
        }

        //bools
        refreshingTop = false
        // A refresh re-enables bottom paging even if an earlier page came back empty or failed.
        shouldCallMoreData = true

        //update state
        updateLoadingState()
        // Listeners for the old rows are still in listeners. This call drops those whose post id
        // is no longer in the visible range and attaches listeners for the new visible posts.
        updateVisibleListeners()

        //if config true
        if (remoteConfig.getBoolean("is_prepare_video_automatically")) {
            //prepare video
            preparePlayers()

        }

        //refresh ads
        refreshAds()
    }


    //no newer data found
    fun showUpToDateToast(){

        if(!attached) {return}

        Toast.makeText(Global.instance, getString(R.string.updated_to_latest), Toast.LENGTH_SHORT)
            .show()

        //bool
        refreshingTop = false
        // Turns scroll paging back on even if an earlier older-page fetch had switched it off.
        shouldCallMoreData = true

        //update state
        updateLoadingState()
    }

    //fetching newer data failed
    fun showUpdateFailedToast(){

        if(!attached) {return}

        // Unlike showUpToDateToast, this leaves shouldCallMoreData unchanged, so paging stays off
        // if it was already off.
        Toast.makeText(Global.instance, getString(R.string.update_latest_failed), Toast.LENGTH_SHORT)
            .show()

        //bool
        refreshingTop = false

        //update state
        updateLoadingState()
    }

    /**
     * Counterpart of onPause: the listeners removed there are attached again for the rows now
     * visible, and players are prepared when the config asks for it.
     */
    override fun onResume() {
        super.onResume()

        //reattach listeners of visible posts
        if (postsLoaded) {
            if (profiles.size > 0) {

                //state update
                updateVisibleListeners()

                //if config true
                if (remoteConfig.getBoolean("is_prepare_video_automatically")) {
                    //prepare video
                    preparePlayers()

                }

            }
        }

        //check flag
        notifyEmptyProfile()

        //state update
        updateLoadingState()
    }

    /**
     * Called from the like click handlers after the local toggle. The attached check keeps a click
     * during teardown from writing.
     */
    fun addLike(modelProfile: ModelProfile){

        if(!attached) {return}

        writeLikeDocument(modelProfile)
    }

    /**
     * Saves only the load flags. onViewCreated applies them only when this instance still holds
     * rows, since profiles is not saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        // These keys must match the reads in onViewCreated. The key names differ from the field
        // names. profiles itself is not put in the bundle.
        outState.putBoolean("isGetProfile", profileLoaded)
        outState.putBoolean("isCallingServerTopData", refreshingTop)
        outState.putBoolean("isCallingServerBottomData", loadingBottom)
        outState.putBoolean("isGetPostData", postsLoaded)
        outState.putBoolean("shouldCallMoreData", shouldCallMoreData)

    }

    /**
     * The local userId here is the signed-in user, not the profile owner stored in the field of
     * the same name. set replaces the whole document, so a repeated like rewrites the same
     * document with a new server time.
     */
    fun writeLikeDocument(modelProfile: ModelProfile) {

        if(!attached) {return}

        val mFirebaseAuth = com.google.firebase.auth.FirebaseAuth.getInstance()
        val mFirebaseUser = mFirebaseAuth.currentUser
        val userId : String = mFirebaseUser?.uid.toString()

        val db = FirebaseFirestore.getInstance()
        val like: MutableMap<String, Any> = HashMap()
        // The like document id is the current user id plus the post id, the same key deleteLike
        // removes. Liking twice overwrites one document. With no signed-in user, uid.toString()
        // gives the text "null".
        like["message_id"] = modelProfile.id
        // message_time is stored so queryLikes can limit its search to a page's time window.
        like["message_time"] = modelProfile.time
        like["user_id"] = userId
        // The server sets the time on write, so device clocks do not affect it.
        like["time"] = FieldValue.serverTimestamp()

        // the like document id is the user id followed by the post id
        db.collection("likes")
            .document(userId+ modelProfile.id)
            .set(like)
            .addOnSuccessListener { Log.d("tag", "DocumentSnapshot successfully written!") }
            .addOnFailureListener { e -> Log.d("tag", "Error writing document", e) }
    }

    /**
     * Called with true by onScrolled before loadMore, and with false by fetchOlderData on an empty
     * or failed page.
     */
    fun setfetchingOlderData(boolean: Boolean){
        loadingBottom = boolean
    }

    /**
     * Only the flag changes. The spinner follows on the next updateLoadingState call.
     */
    fun setfetchingNewerData(boolean: Boolean){
        refreshingTop = boolean
    }

    //open comments when comments clicked
    fun openComments(id: String) {

        if(!attached) {return}

        // Starts CommentActivity with the post id under the "id" extra.
        val objIntent = Intent(Global.instance, CommentActivity::class.java)
        objIntent.putExtra("id", id)
        startActivity(objIntent)

    }

    //open picture in a full screen
    fun openFullScreenImage(i: Int) {

        if(!attached) {return}

        // i is an adapter position and must be a valid index into profiles. Out of range, the read
        // throws IndexOutOfBoundsException.
        val modelPost = profiles[i]
        // Only post items with an image reference open full screen. Ads, header and loading rows
        // are ignored.
        if (modelPost.isMessage && !modelPost.reference.equals("")) {
            val objIntent =
                Intent(Global.instance, FullScreenImagePostActivity::class.java)
            objIntent.putExtra("picture", modelPost.reference)

            objIntent.putExtra("picture_height", modelPost.picture_height)
            objIntent.putExtra("picture_width", modelPost.picture_width)

            // With no placeholder, the safe call stores a null byte array extra.
            objIntent.putExtra("placeholder", modelPost.image_placeholder?.toBytes())

            startActivity(objIntent)
        }
    }

    fun openShareExternal(url: String) {


        if(!attached) {return}

        // Starts ShareExternalActivity with the given url under "urlImage". onMediaShareClick
        // passes the row's image reference.
        val objIntent =
            Intent(Global.instance, ShareExternalActivity::class.java)


        objIntent.putExtra("urlImage", url)




        startActivity(objIntent)


    }

    //record impressions and load new native ads
    fun refreshAds() {

        if(!attached) {return}

        // Fills empty ad rows from the current pool first, then asks for more ads. Their arrival
        // fills any rows that are still empty.
        recordAdImpressions()
        loadNativeAds()
    }

    /**
     * Pauses and frees the player of every video row, whatever its shouldRelease flag, and resets
     * its flags. It has no attached check, so it still runs in onDestroy.
     */
    fun releaseVideoPlayers() {

        for (profile in profiles) {
            if (profile.is_video && profile.simpleExoPlayer != null) {
                profile.simpleExoPlayer?.playWhenReady = false
                profile.shouldRelease = false
                profile.isPreparing = false
                profile.simpleExoPlayer?.release()
                profile.simpleExoPlayer = null
            }
        }
    }

    /**
     * Applies the flags to the views and reads no data. It is called after every flag change that
     * affects the progress bar, the list visibility or the swipe spinner.
     */
    fun updateLoadingState(){

        if(!attached) {return}

        // The progress bar shows until the header detail arrives. The list is hidden until then.
        if(profileLoaded){
            view?.findViewById<View>(ViewIds.progressBarProfile)?.visibility = View.GONE
            view?.findViewById<View>(ViewIds.swipeRefreshProfile)?.visibility = View.VISIBLE
        }else{
            view?.findViewById<View>(ViewIds.progressBarProfile)?.visibility = View.VISIBLE
            view?.findViewById<View>(ViewIds.swipeRefreshProfile)?.visibility = View.GONE
        }


        //refresh is only possible once the posts are loaded
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshProfile)?.isEnabled = postsLoaded
        // The spinner shows only while a refresh runs and posts have loaded, so a refresh flag
        // restored before posts load shows no spinner.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshProfile)?.isRefreshing = refreshingTop && postsLoaded

    }

    /**
     * Builds the list and its click, scroll and refresh handling, then either starts loading or
     * reuses the rows this instance already holds. remoteConfig from onCreate must already exist,
     * because the cache size and the scroll offset read it.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        //arguments
        val args = this.arguments
        // "user_id" must be present in the arguments, otherwise the !! throws.
        userId = args?.getString("user_id")!!

        //layout
        linearLayoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL,
            false
        )

        view.findViewById<RecyclerView>(ViewIds.recyclerViewProfile)?.setLayoutManager(linearLayoutManager)

        //ad id
        val mPlacementId = getString(R.string.placement_id)


        //if bundle exists
        if (bundle != null && profiles.isNotEmpty()) {

            // On restore only the flags come back, and only with the rows this instance still
            // holds. A new instance has no rows, so it starts and loads as on first creation.
            profileLoaded = bundle.getBoolean("isGetProfile")
            refreshingTop = bundle.getBoolean("isCallingServerTopData", false)
            loadingBottom = bundle.getBoolean("isCallingServerBottomData", false)
            postsLoaded = bundle.getBoolean("isGetPostData", false)
            shouldCallMoreData = bundle.getBoolean("shouldCallMoreData")

        } else if (bundle == null) {

            //analytics
            val bundle = Bundle()
            bundle.putString("message", "oncreate")
            FirebaseAnalytics.getInstance(activity!!)
                .logEvent("view_profile_fragment", bundle)


            // Instantiate a new ArrayList object.
            profiles = ArrayList()

            // A fresh start drops any pooled ads and resets every flag to its initial value.
            nativeAds = ArrayList<ModelNativeAd>()


            profileLoaded = false
            postsLoaded = false
            refreshingTop = false
            loadingBottom = false
            shouldCallMoreData = true

        }

        //notify message fragment of empty post item (if no posts were found)
        if (profileLoaded && profiles.size == 0) {
            notifyEmptyProfile()
        }

        // The host is cast to ProfileActivity, so any other host type throws ClassCastException
        // here.
        adapter = ProfileFeedAdapter2(
            profiles,
            activity as ProfileActivity,

            //required for avatar and name and detail
            profileDetails

        )

        // Stable ids rely on the adapter giving each row an id that does not change while the row
        // stays in the list.
        adapter.setHasStableIds(true)
        // The view cache size comes from remote config and is parsed with parseInt.
        view.findViewById<RecyclerView>(ViewIds.recyclerViewProfile)?.setItemViewCacheSize(Integer.parseInt(remoteConfig.getString("limit_cache_recyclerview")))
        view.findViewById<RecyclerView>(ViewIds.recyclerViewProfile)?.setAdapter(adapter)

        (view.findViewById<RecyclerView>(ViewIds.recyclerViewProfile)?.itemAnimator
            as? SimpleItemAnimator)?.supportsChangeAnimations = false

        // set list item click listener
        adapter.setClickListener(object : ProfileFeedAdapter2.ItemClickListener {


            // Example: a post that is not liked and has count_like 4 becomes liked with 5, the row
            // is rebound and addLike writes the like document. A second tap goes back to 4 and
            // deletes that document.
            override fun onLikeClick(position: Int) {

                try {

                    val modelPost = profiles[position]
                    // The toggle and count change are applied locally before the write. A failed
                    // write is only logged, and the local state stays as toggled.
                    modelPost.liked = !modelPost.liked
                    if (modelPost.liked) {
                        modelPost.count_like++
                    } else {
                        modelPost.count_like--
                    }
                    profiles[position] = modelPost
                    adapter.notifyItemChanged(position)


                    if (modelPost.liked) {

                        addLike(modelPost)

                    } else {

                        unlikePost(modelPost)

                    }
                }catch (e: Exception){

                    // Any error, such as a position no longer in range after the list changed, is
                    // reported to Crashlytics instead of crashing the click.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            // Retry path from a load-more row. loadMore sets loadingBottom itself, so the scroll
            // listener does not start a second request while this one runs.
            override fun onLoadMoreClick(position: Int) {

                //load more data
                removeLoadMoreItems()
                val loadingItem = ModelProfile(isLoadingUi = true, isLoadMore = false, isAD = false)
                profiles.add(loadingItem)

                // The loading row is last, so profiles.size - 1 is its position.
                adapter.notifyItemInserted(profiles.size - 1)

                //actual adding of  item
                loadMore()
            }

            // Shares the clicked row's image reference through openShareExternal.
            override fun onMediaShareClick(i: Int) {

                //if image exists , stash the image into the photo attachment

                val arrayList: ArrayList<ModelProfile> = profiles
                val modelPost = arrayList[i]
                openShareExternal(modelPost.reference)
            }

            // Opens comments for the post at the clicked position, by its document id.
            override fun onCommentClick(position: Int) {
                val id = profiles[position].id

                openComments(id)
            }

            // Opens the row's text_new as a URL in a Custom Tab. Nothing happens when the fragment
            // has no activity.
            override fun onLinkPreviewClick(position: Int) {
                if (activity != null) {
                    val builder = CustomTabsIntent.Builder()

                    // build custom tabs intent
                    val customTabsIntent = builder.build()

                    // load the url using custom tabs
                    val url = profiles[position].text_new
                    customTabsIntent.launchUrl(activity!!, Uri.parse(url))
                }
            }

            // Shares the post text as plain text through the system chooser.
            override fun onShareClick(position: Int) {

                val text = profiles[position].text_new

                // Null or empty text opens no share sheet.
                if (text != null && text != "") {


                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text)
                    startActivity(
                        Intent.createChooser(
                            sendIntent,
                            "Share to other app"
                        )
                    )

                }
            }

            override fun onImageClick(position: Int) {

                //open in fullscreen
                openFullScreenImage(position)
            }

            // Same toggle, count change and write as onLikeClick, for the like control on media
            // rows.
            override fun onMediaLikeClick(position: Int) {

                try {

                    val modelPost = profiles[position]
                    modelPost.liked = !modelPost.liked
                    if (modelPost.liked) {
                        modelPost.count_like++
                    } else {
                        modelPost.count_like--
                    }
                    profiles[position] = modelPost
                    adapter.notifyItemChanged(position)


                    if (modelPost.liked) {
                            addLike(modelPost)

                    } else {

                        unlikePost(modelPost)

                    }
                }catch (e: Exception){
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

        })

        view.findViewById<RecyclerView>(ViewIds.recyclerViewProfile)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {


            // The work waits until scrolling settles rather than running on every scroll event:
            // attach listeners for the new visible rows, prepare videos, then free flagged
            // players.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                //scrolling has stopped
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    updateVisibleListeners()

                    if (remoteConfig.getBoolean("is_prepare_video_automatically")) {

                        preparePlayers()

                    }

                    // Runs after preparing, and only releases players whose items are flagged
                    // shouldRelease.
                    releaseExoPlayers()


                }

            }


            // Called for every scroll step, including layout passes after items are inserted, so
            // the guards below must block repeat requests.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val totalItemCount = linearLayoutManager.itemCount

                //offset number of last item
                val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()

                // Read and parsed on every scroll event, so a non-numeric value throws here.
                val offset = remoteConfig.getString("scroll_new_bottom_item_number")


                // Loads more when the last visible position plus the configured offset reaches the
                // item count. Example: 20 items, offset 3, last visible 17 gives 20 >= 20, so it
                // loads.
                val shouldCallServer = lastVisibleItemPosition + Integer.parseInt(offset) >= totalItemCount

                // isLoadingBottom and shouldCallMoreData keep a second request from starting while
                // one is running, or after the server has run out of posts.
                if (totalItemCount > 0 && shouldCallServer && !isLoadingBottom() && postsLoaded && shouldCallMoreData) {

                    //load more data
                    val loadingItem = ModelProfile(isLoadingUi = true, isLoadMore = false, isAD = false)
                    // A loading row is appended to show progress. appendProfiles or fetchOlderData
                    // removes it later.
                    profiles.add(loadingItem)

                    adapter.notifyItemInserted(profiles.size - 1)
                    // Set before loadMore so the next onScrolled event already sees a request in
                    // flight.
                    setfetchingOlderData(true)

                    //call server for new data
                    loadMore()
                }
            }
        })

        // A fresh start, or a restore without rows, loads data. After a restore with rows the
        // existing list is reused and only listeners and players are set up again.
        if (bundle == null || profiles.isEmpty()) {
            //load profile detail from cache , first time that is
            loadProfileDetailFromCache()

        } else {
            // When existing rows are reused, listeners and players are set up again only if posts
            // had loaded.
            if (postsLoaded) {
                if (profiles.size > 0) {

                    //state update
                    updateVisibleListeners()

                    //if config true
                    if (remoteConfig.getBoolean("is_prepare_video_automatically")) {

                        //prepare video
                        preparePlayers()

                    }
                }

            }

        }


        (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshProfile))?.setOnRefreshListener {
            // The spinner state is set before the request, and the success and failure paths reset
            // refreshingTop.
            refreshingTop = true

            //state update
            updateLoadingState()

            //get the newest
            fetchNewestData()
        }

        // Sets the progress bar, list visibility and swipe state to match the state just set up.
        updateLoadingState()


    }

    /**
     * End of the firstLoadType chain, and also where an empty or failed first query lands. Loading
     * rows are removed without a per-row notify because the full refresh below covers them.
     * postsLoaded becomes true whichever path led here, so an empty or failed first page still
     * enables refresh and paging.
     */
    fun setFirstData(arrayListPostDataFirst: ArrayList<ModelProfile>){


        if(!attached) {return}

        //remove all loading items
        profiles.removeAll { it.isLoadingUi }

        // With shouldShowAdFirst on, an ad row sits right under the header, before any post.
        if (remoteConfig.getBoolean("shouldShowAdFirst")) {
            //put ad at the top
            profiles.add(createAdProfile())
        }

        val adIndex: String = remoteConfig.getString("adStartCountIndex")
        val adStartCount = Integer.parseInt(adIndex)
        //add the new items to the list
        val tempListFirst = ArrayList<ModelProfile>()
        val tempListAlter = ArrayList<ModelProfile>()

        // An empty first page gets a single count item, so the adapter can show the empty-profile
        // state in place of posts.
        if (arrayListPostDataFirst.size == 0) {
            //post empty profile
            val modelProfileCount = ModelProfile(isLoadMore = false, isNoPost = true)
            // No ad rows are added for an empty page, and no posts follow this row.
            profiles.add(modelProfileCount)
        } else {
            var j = 0
            for (profile in arrayListPostDataFirst) {

                // Same split as in setNewestData: the first adStartCountIndex + 1 posts go before
                // the fixed ad.
                if (j <= adStartCount) {
                    tempListFirst.add(profile)
                } else {
                    tempListAlter.add(profile)
                }
                j++

            }


            // Example with shouldShowAdFirst on, adStartCountIndex 1, ad_limit 2 and posts p0 to
            // p4: header, AD, p0, p1, AD, then addAdsToList returns p2, p3, AD, p4, because its
            // count restarts at the AD just added.
            profiles.addAll(tempListFirst)
            // Must come before addAdsToList so its ad count starts from this ad.
            profiles.add(createAdProfile())
            profiles.addAll(addAdsToList(tempListAlter))
        }

        adapter.notifyDataSetChanged()

        //bool
        postsLoaded = true

        //state update
        updateVisibleListeners()

        //if config true
        if (remoteConfig.getBoolean("is_prepare_video_automatically")) {
            //prepare video
            preparePlayers()

        }

        //update state
        updateLoadingState()

    }

    /**
     * Second step of every page load. It marks the page's posts that the signed-in user has liked,
     * then always continues to queryReports, on success or failure. loadedProfiles is changed in
     * place and the same list is passed on. Every caller passes Source.DEFAULT here.
     */
    fun queryLikes(latestTime: Timestamp, oldestTime: Timestamp, source: Source, loadType: Int, loadedProfiles: ArrayList<ModelProfile>){

        if(!attached) {return}

        val mFirebaseAuth = FirebaseAuth.getInstance()
        val mFirebaseUser = mFirebaseAuth.currentUser
        // Signed-in user, not the profile owner. With no user, toString gives the text "null", and
        // the query then looks for likes whose user_id is that text.
        val userId : String = mFirebaseUser?.uid.toString()

        val db = FirebaseFirestore.getInstance()

        // The time window is inclusive at both ends and covers exactly the fetched page. Callers
        // pass the first item (newest, since the queries sort descending) as latestTime and the
        // last item as oldestTime.
        db.collection("likes")
            .whereEqualTo("user_id", userId)
            .whereGreaterThanOrEqualTo("message_time", oldestTime)
            .whereLessThanOrEqualTo("message_time", latestTime)
            .get(source)
            .addOnSuccessListener { value ->
                for (document in value) {
                    val modelLikes = document.toObject(
                        ModelLikes::class.java)
                    modelLikes.id = document.id

                    // Each like marks the first post with the same id. Likes for posts outside
                    // this batch match nothing and are ignored.
                    for (profile in loadedProfiles){
                        if(profile.id == modelLikes.message_id){
                            profile.liked = true
                            break
                        }
                    }
                }

                // Likes only mark posts as liked. Reports then remove posts and hand the list on.
                // The failure branch still continues, so the page shows without like state rather
                // than not at all.
                queryReports(latestTime, oldestTime, loadType, loadedProfiles)

                Log.d("tag", "yesses")
            }.addOnFailureListener { e ->
                Log.d("tag", "" + e.toString())

                queryReports(latestTime, oldestTime, loadType, loadedProfiles)
            }
    }

    /**
     * Third step of every page load. Posts the signed-in user has reported within the page's time
     * window are taken out of the batch, then loadType picks where the batch goes. A failed report
     * query passes the batch on unfiltered.
     */
    fun queryReports(latestTime: Timestamp, oldestTime: Timestamp, loadType: Int, loadedProfiles: ArrayList<ModelProfile>){

        if(!attached) {return}

        val mFirebaseAuth = FirebaseAuth.getInstance()
        val mFirebaseUser = mFirebaseAuth.currentUser
        val userId : String = mFirebaseUser?.uid.toString()

        val objFirestore = FirebaseFirestore.getInstance()
        // Reports are read through cacheSource, so only reports already held in the local cache
        // are applied.
        objFirestore.collection("report")
            .whereEqualTo("user_id", userId)
            .whereGreaterThanOrEqualTo("message_time", oldestTime)
            .whereLessThanOrEqualTo("message_time", latestTime)
            .get(cacheSource)
            .addOnSuccessListener { value ->
                val removeItems = ArrayList<ModelProfile>()
                // Each report removes the first post in the batch with the same message id.
                // Reports for other posts match nothing.
                for (document in value) {
                    val modelReport = document.toObject(
                        ModelReport::class.java)
                    modelReport.id = document.id

                    for (profile2 in loadedProfiles){
                        if(profile2.id == modelReport.message_id){

                            //remove this message
                            removeItems.add(profile2)
                            break
                        }
                    }
                }

                //remove the listItems
                loadedProfiles.removeAll(removeItems)

                //proceed to load items depending on load type
                if(loadType == loadMoreType){
                    // The three targets differ: appendProfiles adds below the current rows,
                    // setNewestData replaces everything under the header, and setFirstData builds
                    // the list after the header.
                    appendProfiles(loadedProfiles)
                }else if(loadType == refreshType){
                    setNewestData(loadedProfiles)
                } else if(loadType == firstLoadType){
                    setFirstData(loadedProfiles)
                }

            }.addOnFailureListener { _ ->

                if(loadType == loadMoreType){
                    appendProfiles(loadedProfiles)
                }else if(loadType == refreshType){
                    setNewestData(loadedProfiles)
                } else if(loadType == firstLoadType){
                    setFirstData(loadedProfiles)
                }
            }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        setHasOptionsMenu(true)

        // attached is set here as well as in onAttach, and cleared in onDestroy and onDetach.
        // Firestore and ad callbacks that arrive after destruction return early on it.
        attached = true

        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement ProfileEmptyListener.
        listener = context as ProfileEmptyListener
        // attached turns true as soon as the host is known, before the view exists. Methods that
        // touch views also go through view?, which is null until onCreateView returns.
        attached = true
    }

    /**
     * remoteConfig is set here so it exists before onViewCreated reads it. A missing "user_id"
     * argument throws at the !! below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(remoteConfig)

        userId = arguments?.getString("user_id")!!
    }

    /**
     * Removes listeners, frees every video player and destroys ads in both the pool and the rows,
     * all before attached is cleared.
     */
    override fun onDestroy() {

        if (postsLoaded) {
            removeListeners()
        }


        releaseVideoPlayers()
        // Ads are destroyed both in the pool and in list items. An ad copied into an item may be
        // the same object as one in the pool.
        for (model in nativeAds) {
            if (model.unifiedNativeAd != null) {
                model.unifiedNativeAd?.destroy()
            }
        }

        for (profile in profiles) {

            if (profile.isAD) {

                if (profile.nativeAd != null) {

                    profile.nativeAd?.destroy()
                }
            }
        }

        // Cleared before super.onDestroy so callbacks still in flight stop touching the adapter
        // and views.
        attached = false
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        attached = false
    }

    /**
     * Called from the like click handlers when a like is undone. It deletes the document that
     * writeLikeDocument created.
     */
    fun unlikePost(modelPost: ModelProfile) {
        if(!attached) {return}


        deleteLike(modelPost)
    }

    /**
     * Builds the same document id as writeLikeDocument: signed-in user id followed by post id.
     * Firestore reports success when deleting a document that does not exist, so undoing a like
     * that was never stored still logs success.
     */
    fun deleteLike(modelPost: ModelProfile) {
        if(!attached) {return}

        val mFirebaseAuth = FirebaseAuth.getInstance()
        val mFirebaseUser = mFirebaseAuth.currentUser
        val userId : String = mFirebaseUser?.uid.toString()

        val db = FirebaseFirestore.getInstance()

        db.collection("likes").document(userId+modelPost.id)
            .delete()
            .addOnSuccessListener {Log.d("tag", "DocumentSnapshot successfully deleted!") }
            .addOnFailureListener { e -> Log.d("tag", "Error deleting document", e) }
    }

    /**
     * First page, requested by addProfileDetail once the header is in place. Source.DEFAULT asks
     * the server and falls back to cached documents when offline, so the profile can show without
     * a network.
     */
    fun loadFirstPageFromFirestore(){

        if(!attached) {return}

        // arraylist for posts
        Log.d("tag","getFirstDataListenOffline");
        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        val tempList = ArrayList<ModelProfile>()

        val postlimit: String = remoteConfig.getString("postlimit")

        // Takes only this user's posts that are updated, not report-blocked and not deleted,
        // newest first, at most postlimit of them. The order of limit and orderBy in the builder
        // does not matter, because Firestore sorts and then keeps the first postlimit documents.
        db.collection("chatroom/global/messages")
            .whereEqualTo("is_updated", true)
            .whereEqualTo("is_report_block", false)
            .whereEqualTo("is_deleted", false)
            .whereEqualTo("user_id", userId)
            .limit(java.lang.Long.parseLong(postlimit))
            .orderBy("time", Query.Direction.DESCENDING)
            .get(Source.DEFAULT)
            .addOnSuccessListener { result ->
                for (document in result) {
                    val modelPost: ModelProfile = document.toObject(
                        ModelProfile::class.java)
                    // The id comes from the document, and the flags mark the row as a post, so the
                    // adapter, listeners and paging treat it as one.
                    modelPost.id = document.id
                    modelPost.isMessage = true
                    modelPost.isAD = false
                    tempList.add(modelPost)
                }
                Log.d("tag", "success" + tempList.size)


                //now query for the latest likes .and reports .

                if (tempList.size>0) {
                    // The query sorts by time descending, so the first post is the newest and the
                    // last the oldest. Together they bound the likes and reports window.
                    val latestTime = tempList[0].time
                    val oldestTime = tempList[tempList.size - 1].time

                    queryLikes(latestTime, oldestTime, Source.DEFAULT, firstLoadType, tempList)


                }else{
                    // An empty page skips likes and reports, which need a time window from at
                    // least one post.
                    setFirstData(tempList)
                }
            }
            .addOnFailureListener { exception ->
                Log.d("tag", "Error getting documents: ", exception)

                //failed, show empty result
                setFirstData(tempList)
            }
    }

    /**
     * Pull-to-refresh request. It fetches the newest page again from the server rather than only
     * posts newer than those shown, and setNewestData swaps it in for everything below the header.
     */
    fun fetchNewestData() {

        if(!attached) {return}

        Log.d("tag","getNewestData ");
        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        val tempList = ArrayList<ModelProfile>()

        val postlimit: String = remoteConfig.getString("postlimit")

        db.collection("chatroom/global/messages")
            .whereEqualTo("is_updated", true)
            .whereEqualTo("is_report_block", false)
            .whereEqualTo("user_id", userId)
            .whereEqualTo("is_deleted", false)
            .limit(java.lang.Long.parseLong(postlimit))
            .orderBy("time", Query.Direction.DESCENDING)
            .get(serverSource)
            .addOnSuccessListener { result ->
                for (document in result) {
                    val modelPost: ModelProfile = document.toObject(
                        ModelProfile::class.java)
                    modelPost.id = document.id
                    modelPost.isMessage = true
                    modelPost.isAD = false
                    tempList.add(modelPost)
                }
                Log.d("tag", "success" + tempList.size)

                //now query for the latest likes .and reports .

                if (tempList.size>0) {
                    val latestTime = tempList[0].time
                    val oldestTime = tempList[tempList.size - 1].time

                    // Likes use Source.DEFAULT even though the posts came from the server.
                    queryLikes(latestTime, oldestTime, Source.DEFAULT, refreshType, tempList)
                }else{
                    // No newer posts: the current list is kept untouched and only the flags are
                    // reset.
                    showUpToDateToast()
                }
            }
            .addOnFailureListener { exception ->
                Log.d("tag", "Error getting documents: ", exception)
                showUpdateFailedToast()
            }
    }

    /**
     * Older-page request from loadMore. time is the time of the oldest post on screen.
     * whereLessThan takes only strictly older posts, so a post with exactly that time is not
     * fetched again.
     */
    fun fetchOlderData( time: Timestamp) {

        if(!attached) {return}

        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        val tempList = ArrayList<ModelProfile>()

        val postlimit: String = remoteConfig.getString("postlimit")

        db.collection("chatroom/global/messages")
            .whereEqualTo("is_updated", true)
            .whereEqualTo("is_report_block", false)
            .whereEqualTo("is_deleted", false)
            .whereEqualTo("user_id", userId)
            .limit(java.lang.Long.parseLong(postlimit))
            .orderBy("time", Query.Direction.DESCENDING)
            .whereLessThan("time", time)
            .get(Source.SERVER)
            .addOnSuccessListener { result ->

                for (document in result) {
                    val modelPost: ModelProfile =  document.toObject(
                        ModelProfile::class.java)
                    modelPost.id = document.id
                    modelPost.isMessage = true
                    modelPost.isAD = false

                    tempList.add(modelPost)
                }
                Log.d("tag", "success" + tempList.size)
                // Any result re-enables paging. An empty result turns it off until a
                // pull-to-refresh sets shouldCallMoreData back to true.
                if (tempList.isNotEmpty()) {

                    //give a flag to get api call
                    shouldCallMoreData = true

                    //now query for the latest likes .and reports .

                    val latestTime = tempList[0].time
                    val oldestTime = tempList[tempList.size - 1].time

                    queryLikes(latestTime, oldestTime, Source.DEFAULT, loadMoreType, tempList)


                } else {

                    //no items remaining on server, remove the loading and load more items
                    removeLoadingItems()
                    removeLoadMoreItems()

                    //stop further calls
                    shouldCallMoreData = false
                    setfetchingOlderData(false)

                }
            }
            .addOnFailureListener { exception ->
                Log.d("tag", "Error getting documents: ", exception)

                // A failed page also stops scroll paging. An error item is appended in place of
                // the loading item.
                shouldCallMoreData = false
                setfetchingOlderData(false)

                //remove the last loading item and insert error item
                removeLoadingItems()

                // The failure row takes the place of the loading row at the end of the list.
                val loadingItem: ModelProfile = ModelProfile(isLoadMore = false, isAD = false, isFail = true)


                profiles.add(loadingItem)

                //update
                adapter.notifyItemInserted(profiles.size - 1)


            }
    }

    /**
     * Called by onScrolled and onLoadMoreClick. It finds the oldest loaded post and asks for the
     * page after it.
     */
    fun loadMore() {

        if(!attached) {return}

        // Requires at least one item. With an empty list it shows a toast and clears
        // loadingBottom, so scrolling can trigger again.
        if (profiles.size > 0) {
            // Set here as well, so the onLoadMoreClick path blocks scroll-triggered loads the same
            // way.
            loadingBottom = true

            //find the time of the oldest loaded post
            val list = ArrayList(profiles)
            // Walks from the end to find the oldest loaded post. Ads, loading and error items are
            // skipped because isMessage is false for them.
            Collections.reverse(list)
            // If no post is loaded, now is used as the cursor, which fetches the newest page.
            var time = Timestamp.now()
            // The copy is reversed rather than profiles, so list order and adapter positions stay
            // unchanged.
            for (profile in list) {
                if (profile.isMessage) {
                    time = profile.time
                    break
                }
            }
            fetchOlderData(time)
            return
        }

        Toast.makeText(Global.instance, getString(R.string.older_data_fetch_failed), Toast.LENGTH_SHORT)
            .show()
        loadingBottom = false
    }

    // attaches snapshot listeners to the visible posts and detaches the ones scrolled out of view
    fun updateVisibleListeners(){

        if(!attached) {return}

        // Nothing is attached before the first page has loaded.
        if (postsLoaded && profiles.size > 0) {
            // The visible range decides which posts keep a live snapshot listener. When the
            // positions are unknown or past the end of the list, the whole list is treated as
            // visible.
            var firstPos = linearLayoutManager.findFirstVisibleItemPosition()
            var lastPos = linearLayoutManager.findLastVisibleItemPosition()

            if (
                firstPos == RecyclerView.NO_POSITION ||
                lastPos == RecyclerView.NO_POSITION ||
                firstPos > profiles.size - 1 ||
                lastPos > profiles.size - 1
            ) {
                lastPos = profiles.size - 1
                firstPos = 0
            }

            if (firstPos > -1 && lastPos > -1) {

                // Example: visible rows 3 to 7 get a listener for each post among them, and a
                // listener attached earlier for a post now at row 1 is removed by the loop further
                // down.
                for (i in firstPos..lastPos) {
                    val modelProfile = profiles[i]

                    if (modelProfile.isMessage) {

                        //only one listener per post
                        var hasListener = false
                        // At most one listener per post id, so repeated scroll-idle calls do not
                        // stack registrations.
                        for (modelListeners in listeners) {
                            if (modelListeners.id == modelProfile.id) {
                                hasListener = true
                                break
                            }
                        }

                        if (!hasListener) {
                            val db = FirebaseFirestore.getInstance()
                            val docRef = db.collection("chatroom/global/messages")
                                .document(modelProfile.id)

                            // The callback replaces the row with the server version while keeping
                            // local state such as the like flag.
                            val registration = docRef.addSnapshotListener { snapshot, e ->
                                if (e != null) {
                                    Log.d("tag", "listen:error", e)
                                    return@addSnapshotListener
                                }

                                if (snapshot != null && snapshot.exists()) {
                                    // Cache snapshots are skipped, so only server data replaces a
                                    // row. The first cached event right after registering does not
                                    // rebuild the item.
                                    if (!snapshot.metadata.isFromCache) {
                                        val updatedProfile = snapshot.toObject(ModelProfile::class.java)
                                        updatedProfile?.id = snapshot.id
                                        updatedProfile?.isMessage = true
                                        updatedProfile?.isAD = false

                                        var index = 0
                                        // profile and profiles[index] are the same row here. index
                                        // tracks its position for the replacement and the notify.
                                        for (profile in profiles) {
                                            // Updated rows are matched by id at callback time, not
                                            // by the position seen when the listener was attached,
                                            // because items may have been inserted or removed
                                            // since then.
                                            if (updatedProfile != null && updatedProfile.id == profiles[index].id) {

                                                //keep the local state of the post
                                                updatedProfile.liked = profile.liked
                                                // Comment preview fields held locally are kept when
                                                // they are non-empty, so the row keeps what it
                                                // already showed.
                                                if (profiles[index].last_comment != "") {
                                                    updatedProfile.last_comment = profiles[index].last_comment
                                                }
                                                if (profiles[index].commented_user != "") {
                                                    updatedProfile.commented_user = profiles[index].commented_user
                                                }
                                                if (profiles[index].commented_user_id != "") {
                                                    updatedProfile.commented_user_id = profiles[index].commented_user_id
                                                }
                                                // Local link preview fields are copied whenever the
                                                // local linkTitle is non-empty.
                                                if (profiles[index].linkTitle != "" || profiles[index].linkTitle == "false") {
                                                    updatedProfile.linkTitle = profiles[index].linkTitle
                                                    updatedProfile.linkDescription = profiles[index].linkDescription
                                                    updatedProfile.linkUrl = profiles[index].linkUrl
                                                }
                                                // Moving the existing player over keeps the prepared
                                                // video and position. A new item would otherwise
                                                // have no player, and the old one would stay
                                                // unreleased.
                                                if (profiles[index].simpleExoPlayer != null) {
                                                    updatedProfile.simpleExoPlayer = profiles[index].simpleExoPlayer
                                                    updatedProfile.playbackPosition = profiles[index].playbackPosition
                                                    updatedProfile.currentWindow = profiles[index].currentWindow
                                                    updatedProfile.playError = profiles[index].playError
                                                    updatedProfile.isPreparing = profiles[index].isPreparing
                                                }

                                                // The object is replaced, so the adapter rebinds
                                                // this position. With supportsChangeAnimations off,
                                                // no change animation plays.
                                                profiles[index] = updatedProfile
                                                adapter.notifyItemChanged(index)
                                                return@addSnapshotListener
                                            }
                                            index++
                                        }
                                        return@addSnapshotListener
                                    }
                                    Log.d("tag", "Call from cache")
                                } else {
                                    Log.d("tag", "Current data: null")
                                }
                            }

                            // The registration is stored with the post id, so later passes find it
                            // and removeListeners can detach it.
                            listeners.add(ModelListeners(modelProfile.id, registration))
                        }
                    }
                }

                //detach listeners of posts that are no longer visible
                for (modelListeners in listeners) {
                    var visible = false
                    // Uses the same firstPos..lastPos as above, so a post scrolled out of that
                    // range loses its listener. onResume and scroll-idle attach it again when it
                    // comes back.
                    for (i in firstPos..lastPos) {
                        val modelProfile = profiles[i]
                        if (modelProfile.isMessage && modelProfile.id == modelListeners.id) {
                            visible = true
                            break
                        }
                    }

                    if (!visible) {
                        modelListeners.listener?.remove()
                        // Flag first and remove after the loop, because removing from listeners
                        // while iterating it would throw ConcurrentModificationException.
                        modelListeners.shouldRemove = true
                    }
                }

                listeners.removeAll { it.shouldRemove }
            }
        }
    }

    /**
     * Prepares the media source of video rows that already hold a player, starting with completely
     * visible rows. It only calls prepare and never sets playWhenReady, so preparing does not
     * start playback by itself.
     */
    fun preparePlayers(){

        if(!attached) {return}

        try {


            if (postsLoaded) {
                if (profiles.size > 0) {
                    //loop through the completely visible videos

                    val manager = linearLayoutManager
                    // Only completely visible rows are prepared. When those positions are unknown,
                    // positions 0 and 1 are tried.
                    var firstPos = manager.findFirstCompletelyVisibleItemPosition()
                    var lastPos = manager.findLastCompletelyVisibleItemPosition()

                    if (
                        firstPos == RecyclerView.NO_POSITION ||
                        lastPos == RecyclerView.NO_POSITION ||
                        firstPos > profiles.size - 1 ||
                        lastPos > profiles.size - 1
                    ) {
                        firstPos = 0
                        lastPos = 1
                    }

                    // Counts prepares in the first pass, so the fallback below runs only when none
                    // happened.
                    var preparedCount = 0

                    // Check if any one of the view is visible.
                    if (firstPos > -1 && lastPos > -1 && firstPos <= lastPos) {

                        for (position in firstPos..lastPos) {

                            val profile = profiles[position]

                            if (profile.is_video) {

                                // Rows without a player are skipped, because this method never
                                // creates a player.
                                if (profile.simpleExoPlayer != null) {

                                    // isPreparing stops a player from being prepared again on each
                                    // scroll-idle pass. It is cleared when the player is released.
                                    if (!profile.isPreparing) {

                                        val videoUrl = profile.video_url
                                        // A new data source and progressive media source are built
                                        // from the row's video_url on each prepare.
                                        val dataSourceFactory =
                                            DefaultDataSourceFactory(
                                                requireContext(),
                                                "exoplayer-codelab"
                                            )
                                        val videoSource: ProgressiveMediaSource =
                                            ProgressiveMediaSource.Factory(
                                                dataSourceFactory
                                            )
                                                .createMediaSource(Uri.parse(videoUrl))


                                        profile.simpleExoPlayer?.prepare(videoSource)

                                        profile.isPreparing = true
                                        preparedCount++
                                        Log.d("tag", "vid preparing")

                                    }
                                }

                            }
                            if (position == lastPos){
                                break
                            }
                        }

                    }

                    // If no fully visible video was prepared, the last partly visible row is tried
                    // instead. An exception in either pass is caught and logged.
                    if (preparedCount == 0) {
                        // nothing prepared, fall back to the last visible item
                        val firstPos = linearLayoutManager.findFirstVisibleItemPosition()
                        // In this pass only the last visible row is tried. When positions are
                        // unknown, row 1 is used.
                        var lastPos = linearLayoutManager.findLastVisibleItemPosition()

                        var firstPos1 = 0
                        if (
                            firstPos == RecyclerView.NO_POSITION ||
                            lastPos == RecyclerView.NO_POSITION ||
                            firstPos > profiles.size - 1 ||
                            lastPos > profiles.size - 1
                        ) {
                            lastPos = 1
                        } else {
                            firstPos1 = firstPos
                        }

                        // Check if any one of the view is visible.
                        if (firstPos1 > -1 && lastPos > -1) {

                            val profile = profiles[lastPos]


                            if (profile.is_video) {

                                if (profile.simpleExoPlayer != null) {

                                    if (!profile.isPreparing) {

                                        val videoUrl = profile.video_url
                                        val dataSourceFactory =
                                            DefaultDataSourceFactory(
                                                requireContext(),
                                                "exoplayer-codelab"
                                            )
                                        val videoSource: ProgressiveMediaSource =
                                            ProgressiveMediaSource.Factory(
                                                dataSourceFactory
                                            )
                                                .createMediaSource(Uri.parse(videoUrl))


                                        profile.simpleExoPlayer?.prepare(videoSource)

                                        profile.isPreparing = true
                                        Log.d("tag", "vid preparing")


                                    }
                                }

                            }

                        }
                    }
                }
            }
        }catch (e: Exception){

            Log.d("tag",e.toString())
        }
    }

    /**
     * Tells the host when the header has loaded but profiles is empty. onResume calls it.
     */
    fun notifyEmptyProfile(){

        if(!attached) {return}

        //notify message fragment of empty post item (if no posts were found)
        if (profileLoaded && profiles.size == 0) {

            //profile has loaded .. check if profiles has no data.

            listener?.onNoProfileData()

        }
    }

    fun isPostDataLoaded(): Boolean{

        return postsLoaded
    }


    /**
     * Read by onScrolled so a second older-page request does not start.
     */
    fun isLoadingBottom(): Boolean{

        return loadingBottom
    }

    /**
     * Walks every ad row. A row whose ad takes the impression keeps it, and any other row gets the
     * next pooled ad not yet handed out. Example: with a pool of three ads all marked used and one
     * empty ad row, every mark is cleared, the row gets the first ad, and only that ad is marked
     * again.
     */
    fun recordAdImpressions() {

        if(!attached) {return}

        for ((index, profile) in profiles.withIndex()) {
            if (profile.isAD) {
                var recorded = true

                // A null result means the item has no ad, and false means the ad did not take the
                // impression. In both cases the slot is given another loaded ad below.
                val impression = profile.nativeAd?.recordImpression(Bundle())
                if (impression == null) {
                    recorded = false
                    Log.d("tag","recordimpression null");
                } else {
                    if (impression == true) {
                        recorded = true
                        Log.d("tag","recordimpression true");
                    } else {
                        recorded = false
                        Log.d("tag","recordimpression false");
                    }

                }

                if (!recorded) {

                    //ad has been marked as impressed , so we have to find alternate ad , get next unused ad and mark
                    //it added (making sure that if all ads are used, the cycling starts over again)

                    //check if all ads have been displayed previously
                    if (nativeAds.count { !it.isAddedToList } == 0){

                        // Every ad has been handed out, so all marks are cleared and the cycle
                        // starts again from the first pooled ad. With an empty pool nothing is
                        // cleared and the row stays without an ad.
                        for (ad in nativeAds) {


                            ad.isAddedToList = false

                        }

                    }


                    // Iterates a copy, so ads appended by the loader callback during this loop do
                    // not disturb the iteration.
                    for(ad in nativeAds.toList()){

                        if (!ad.isAddedToList){

                            profile.nativeAd = ad.copy().unifiedNativeAd

                            ad.isAddedToList = true
                            // Only the changed ad row is rebound.
                            adapter.notifyItemChanged(index)




                            break

                        }

                    }
                }
            }
        }
    }

    /**
     * Builds the batch to append. An ad item goes in before each post whose running count since
     * the last ad in profiles is a non-zero multiple of ad_limit. ad_limit must parse to a
     * non-zero integer, because the modulo below throws on zero.
     */
    fun addAdsToList(arrayListAlter: ArrayList<ModelProfile>): ArrayList<ModelProfile> {

        if(!attached) {ArrayList<ModelProfile>()}

        val tempListAlter = ArrayList<ModelProfile>()

        //obtain last indexed ad , : if no previous ad , counter will hit zero when it encounters its
        //first ad . to overcome that going to reverse the items . so first null item (ie the newest null
        //item will be the last indexed ad (if any )).
        val adLimit = Integer.parseInt(remoteConfig.getString("ad_limit"))

        // Rows counted since the newest ad in profiles. The count is carried into the batch.
        var index = 0

        // A reversed copy is scanned, so profiles itself keeps its order.
        val tempProfile = ArrayList<ModelProfile>()
        tempProfile.addAll(profiles)
        tempProfile.reverse()

        // Scans profiles from the end, so index ends up as the number of items after the newest
        // ad. With no ad in the list it is the whole list size, header and loading items included.
        for (profile in tempProfile) {

            if (profile.isAD) {


                break

            }else{

                index++

            }
        }

        // Example with ad_limit 3 and two items after the last ad: batch a, b, c, d, e becomes a,
        // AD, b, c, AD, d, e. The count carries over from the existing list, so ad spacing stays
        // even across pages.
        for (j in arrayListAlter.indices) {
            // The index != 0 test keeps an ad from going right after an ad that already ends
            // profiles.
            if (index % adLimit == 0 && index != 0) {

                // Example with ad_limit 4 and profiles holding two rows and no ad: index starts at
                // 2, so the first ad goes in before the third batch item, when index reaches 4.
                val adProfile = createAdProfile()
                tempListAlter.add(adProfile)
            }


            tempListAlter.add(arrayListAlter[j])

            index++

        }

        return tempListAlter
    }
}
