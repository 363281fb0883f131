/*
 * Runs the global feed tab. It pages messages from chatroom/global/messages newest first, marks
 * the ones the user liked and drops the ones the user reported. It lays them out in one posts list
 * that ChatAdapter draws, with a new-post row and ad rows. Each page passes through fetchPosts,
 * fetchLikesThenApply and fetchReportsThenApply to applyPage, which replaces the list on a first
 * load or refresh and appends on a load-more. When scrolling stops, onScrollIdle keeps Firestore
 * snapshot listeners on the visible messages so server changes replace rows in place, and players
 * stored on rows are released as rows go away. Native ads are loaded into a pool and handed to the
 * ad rows after every page.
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

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.activity.CommentActivity
import com.ixsatia.goat.activity.FullScreenImagePostActivity
import com.ixsatia.goat.activity.PostActivity
import com.ixsatia.goat.activity.ProfileActivity
import com.ixsatia.goat.activity.ShareExternalActivity
import com.ixsatia.goat.adapter.ChatAdapter
import com.ixsatia.goat.model.ModelLikes
import com.ixsatia.goat.model.ModelListeners
import com.ixsatia.goat.model.ModelNativeAd
import com.ixsatia.goat.model.ModelPost
import com.ixsatia.goat.model.ModelProfileDetail
import com.ixsatia.goat.model.ModelReport
import kotlinx.android.synthetic.main.fragment_news_feed.*

/**
 * The news feed tab: every user's posts, newest first, under a "write a post" row. It loads,
 * refreshes and pages the way ProfileFragment does for the user's own posts.
 */
class NewsFeedFragment : Fragment() {
    // The host activity, set in onAttach and cleared in onDetach; calls go through ?., so nothing
    // is sent while detached.
    private var listener: FeedListener? = null
    // Set in onCreate, before onViewCreated reads it. Limits, ad spacing and flags all come from
    // it as strings parsed with toInt or toLong.
    lateinit var remoteConfig: FirebaseRemoteConfig
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var adapterNewsFeed: ChatAdapter
    // Assigned in loadNativeAd, which runs again after each page, so it always refers to the most
    // recent loader.
    lateinit var adLoader: AdLoader

    // False until the first page has been applied; onScrolled, onScrollIdle and updateLoadingUi
    // wait for it.
    var isPostDataLoaded: Boolean = false
    // True while a pull-to-refresh is outstanding; it drives the refresh spinner.
    var isCallingServerTop: Boolean = false
    // True while an older page is outstanding, so onScrolled does not start a second one.
    var isCallingServerBottom: Boolean = false
    // Becomes false when an older page comes back empty or fails; a refresh sets it back to true.
    var shouldCallMoreData: Boolean = true
    // Checked at the start of each async path, so results that arrive after onDetach or onDestroy
    // change nothing.
    private var isAttached: Boolean = false
    // The list handed to ChatAdapter; every change to it here is followed by a notify call on the
    // adapter.
    var posts: ArrayList<ModelPost> = ArrayList()
    // One snapshot registration per message document currently on screen.
    private var listeners: ArrayList<ModelListeners> = ArrayList()
    // Pool of loaded native ads; isAddedToList marks the ones currently given to an ad row.
    var nativeAds: ArrayList<ModelNativeAd> = ArrayList()
    // Holds at most the signed-in user's own profile, filled by loadProfileDetail; the same list
    // is given to ChatAdapter.
    private var profileDetails: ArrayList<ModelProfileDetail> = ArrayList()

    // Where a page goes, as in ProfileFragment: loadMoreRequestCode appends an older page,
    // refreshRequestCode replaces the list after a refresh, firstLoadRequestCode is the first page.
    val loadMoreRequestCode = 2
    val refreshRequestCode = 3
    val firstLoadRequestCode = 4

    interface FeedListener {
        fun onFeedEmpty()
        fun onNewPostButtonShown()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerViewNewsFeedFragment?.layoutManager = linearLayoutManager

        // The rows are not saved, so the feed is read again whenever its view is made.
        releaseAllVideos()
        posts.clear()
        isPostDataLoaded = false
        isCallingServerTop = false
        isCallingServerBottom = false
        shouldCallMoreData = true

        // activity!! relies on the fragment being attached, which holds while onViewCreated runs.
        adapterNewsFeed = ChatAdapter(posts, activity!!, profileDetails)
        adapterNewsFeed.setHasStableIds(true)
        // The number of off-screen rows kept without rebinding comes from
        // limit_cache_recyclerview.
        recyclerViewNewsFeedFragment?.setItemViewCacheSize(
            remoteConfig.getString("limit_cache_recyclerview").toInt()
        )
        recyclerViewNewsFeedFragment?.adapter = adapterNewsFeed
        (recyclerViewNewsFeedFragment?.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        adapterNewsFeed.setClickListener(object : ChatAdapter.OnChatItemClickListener {
            override fun onLikeClick(position: Int) {
                toggleLike(position)
            }

            override fun onLikeButtonClick(position: Int) {
                toggleLike(position)
            }

            override fun onProfileClick(position: Int) {
                val intent = Intent(activity, ProfileActivity::class.java)
                intent.putExtra("user_id", posts[position].user_id)
                startActivity(intent)
            }

            override fun onClubImageClick(position: Int) {
                Toast.makeText(Global.instance, posts[position].club, Toast.LENGTH_SHORT).show()
            }

            override fun onCommentClick(position: Int) {
                val intent = Intent(Global.instance, CommentActivity::class.java)
                intent.putExtra("id", posts[position].id)
                startActivity(intent)
            }

            override fun onShareClick(position: Int) {
                val modelPost = posts[position]
                // Sharing only happens when text_new is non-empty.
                if (modelPost.text_new != "") {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, modelPost.text_new)
                    startActivity(Intent.createChooser(intent, "Share to other app"))
                }
            }

            // Passes the post's stored reference to ShareExternalActivity, not a downloaded file.
            override fun onImageShareClick(position: Int) {
                val intent = Intent(Global.instance, ShareExternalActivity::class.java)
                intent.putExtra("urlImage", posts[position].reference)
                startActivity(intent)
            }

            override fun onImageClick(position: Int) {
                val modelPost = posts[position]
                // Only message rows with a stored image reference open full screen; the size and
                // the placeholder bytes go along.
                if (modelPost.isMessage && modelPost.reference != "") {
                    val intent = Intent(Global.instance, FullScreenImagePostActivity::class.java)
                    intent.putExtra("picture", modelPost.reference)
                    intent.putExtra("picture_height", modelPost.picture_height)
                    intent.putExtra("picture_width", modelPost.picture_width)
                    intent.putExtra("placeholder", modelPost.image_placeholder?.toBytes())
                    startActivity(intent)
                }
            }

            override fun onReportClick(position: Int) {
                reportPostAt(position)
            }

            override fun onLoadMoreClick(position: Int) {
                // The load-more row gives way to a loading row, which appendPosts removes.
                removeRows { it.isLoadMore }
                posts.add(ModelPost(isLoadingUi = true))
                adapterNewsFeed.notifyItemInserted(posts.size - 1)
                loadMoreData()
            }

            override fun onPostClick() {
                // activity ?: return skips the click once the fragment is no longer attached.
                val intent = Intent(activity ?: return, PostActivity::class.java)
                intent.putExtra("isExternal", false)
                startActivity(intent)
            }

            override fun onLinkPreviewClick(position: Int) {
                if (activity != null) {
                    // For link rows, text_new is opened as the URL.
                    CustomTabsIntent.Builder().build()
                        .launchUrl(activity!!, Uri.parse(posts[position].text_new))
                }
            }
        })
        recyclerViewNewsFeedFragment?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Listener and player work waits until the list stops, so a fling does not add and
                // drop a listener for every row it passes.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onScrollIdle()
                    releaseMarkedPlayers()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pages once the last completely visible row is within
                // scroll_new_bottom_item_number rows of the end.
                val totalItemCount = linearLayoutManager.itemCount
                val shouldLoadMore = linearLayoutManager.findLastCompletelyVisibleItemPosition() +
                        remoteConfig.getString("scroll_new_bottom_item_number").toInt() >= totalItemCount
                // Example: with 20 rows, the last fully visible row at 17 and
                // scroll_new_bottom_item_number 3, 17 + 3 >= 20, so a page starts.
                // isCallingServerBottom then blocks further pages until appendPosts or a failure
                // clears it.
                if (totalItemCount > 0 && shouldLoadMore && !isCallingServerBottom
                    && isPostDataLoaded && shouldCallMoreData
                ) {
                    // The loading row goes in before the request; appendPosts or removeRows takes
                    // it out again.
                    posts.add(ModelPost(isLoadingUi = true))
                    adapterNewsFeed.notifyItemInserted(posts.size - 1)
                    isCallingServerBottom = true
                    loadMoreData()
                }
            }
        })
        swipeRefreshNewsFeed?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                isCallingServerTop = true
                updateLoadingUi()
                // A refresh reads from the server only, so cached data cannot be shown as the
                // latest.
                fetchPosts(feedQuery(), Source.SERVER, refreshRequestCode)
            }
        })
        // The first page may come from cache (Source.DEFAULT); profile details and ads load
        // alongside it.
        loadProfileDetail()
        fetchPosts(feedQuery(), Source.DEFAULT, firstLoadRequestCode)
        updateLoadingUi()
        loadNativeAd()
    }

    // The adapter shows the user's current name and picture on the user's own posts.
    private fun loadProfileDetail() {
        val myUserId = FirebaseAuth.getInstance().currentUser?.uid.toString()
        FirebaseFirestore.getInstance().collection("users")
            .document(myUserId)
            .get()
            .addOnSuccessListener {
                val modelProfileDetail = it.toObject(ModelProfileDetail::class.java)
                // Ignored after detach, or when the user document does not exist.
                if (isAttached && modelProfileDetail != null) {
                    profileDetails.clear()
                    profileDetails.add(modelProfileDetail)
                    adapterNewsFeed.notifyDataSetChanged()
                }
            }
            .addOnFailureListener(NewsFeedFetchFailureLogger)
    }

    // Takes only messages that are updated, not blocked and not deleted. The limit is postlimit
    // from Remote Config, and ordering by time lets loadMoreData page with whereLessThan on time.
    private fun feedQuery(): Query {
        return FirebaseFirestore.getInstance().collection("chatroom/global/messages")
            .whereEqualTo("is_updated", true)
            .whereEqualTo("is_report_block", false)
            .whereEqualTo("is_deleted", false)
            .limit(remoteConfig.getString("postlimit").toLong())
            .orderBy("time", Query.Direction.DESCENDING)
    }

    // Reads one page; a non-empty page goes on to the likes and reports of its time window.
    fun fetchPosts(query: Query, source: Source, request: Int) {
        if (!isAttached) {
            return
        }
        // source lets the first load accept cached data, while refreshes and older pages go to the
        // server.
        query.get(source)
            .addOnSuccessListener { result ->
                val posts: ArrayList<ModelPost> = ArrayList()
                // Inside the listener, posts is this page and this.posts is the shown list. Each
                // row is marked as a message so the adapter and onScrollIdle treat it as one.
                for (document in result) {
                    val post = document.toObject(ModelPost::class.java)
                    post.id = document.id
                    post.isMessage = true
                    post.isAD = false
                    posts.add(post)
                }
                if (posts.size > 0) {
                    // A non-empty older page means more may follow.
                    if (request == loadMoreRequestCode) {
                        shouldCallMoreData = true
                    }
                    // Rows arrive newest first, so posts[0].time is the top of the window and the
                    // last row's time is its bottom.
                    fetchLikesThenApply(posts[0].time, posts[posts.size - 1].time, request, posts)
                } else if (request == refreshRequestCode) {
                    // An empty refresh leaves the current list untouched.
                    showUpdateResult(R.string.updated_to_latest)
                } else if (request == loadMoreRequestCode) {
                    removeRows { it.isLoadingUi || it.isLoadMore }
                    shouldCallMoreData = false
                    isCallingServerBottom = false
                } else {
                    // An empty first page is still applied, which shows the new-post row and ends
                    // the loading state.
                    applyPage(request, posts)
                }
            }
            .addOnFailureListener { exception ->
                Log.d("tag", "Error getting documents: ", exception)
                if (request == refreshRequestCode) {
                    showUpdateResult(R.string.update_latest_failed)
                } else if (request == loadMoreRequestCode) {
                    shouldCallMoreData = false
                    isCallingServerBottom = false
                    removeRows { it.isLoadingUi }
                    // Its button asks for the page again.
                    posts.add(ModelPost(isLoadMore = true))
                    adapterNewsFeed.notifyItemInserted(posts.size - 1)
                } else {
                    // A failed first load is applied as an empty page, so the progress bar still
                    // gives way to the list.
                    applyPage(request, ArrayList())
                }
            }
    }

    // The page runs from timeStart (newest) down to timeEnd (oldest); the user's likes in that
    // window mark the posts as liked. The page goes on whether or not the lookup succeeds.
    fun fetchLikesThenApply(timeStart: Timestamp, timeEnd: Timestamp, request: Int, posts: ArrayList<ModelPost>) {
        if (!isAttached) {
            return
        }
        val myUserId = FirebaseAuth.getInstance().currentUser?.uid.toString()
        // Example: a page running from time T1 down to T2 matches likes with T2 <= message_time <=
        // T1. A like outside that window cannot belong to a post on this page.
        FirebaseFirestore.getInstance().collection("likes")
            .whereEqualTo("user_id", myUserId)
            .whereGreaterThanOrEqualTo("message_time", timeEnd)
            .whereLessThanOrEqualTo("message_time", timeStart)
            .get(Source.DEFAULT)
            .addOnSuccessListener { result ->
                for (document in result) {
                    val model = document.toObject(ModelLikes::class.java)
                    // A like for a message that is not on this page finds no row and is skipped.
                    posts.find { it.id == model.message_id }?.liked = true
                }
                fetchReportsThenApply(timeStart, timeEnd, request, posts)
            }
            .addOnFailureListener { exception ->
                Log.d("tag", "" + exception.toString())
                fetchReportsThenApply(timeStart, timeEnd, request, posts)
            }
    }

    // Drops the posts this user has reported, from the cached reports of the same window.
    fun fetchReportsThenApply(timeStart: Timestamp, timeEnd: Timestamp, request: Int, posts: ArrayList<ModelPost>) {
        if (!isAttached) {
            return
        }
        val myUserId = FirebaseAuth.getInstance().currentUser?.uid.toString()
        // Source.CACHE reads only what this device has stored, such as reports written by
        // reportPostAt. A miss or a failure still applies the page.
        FirebaseFirestore.getInstance().collection("report")
            .whereEqualTo("user_id", myUserId)
            .whereGreaterThanOrEqualTo("message_time", timeEnd)
            .whereLessThanOrEqualTo("message_time", timeStart)
            .get(Source.CACHE)
            .addOnSuccessListener { result ->
                for (document in result) {
                    val model = document.toObject(ModelReport::class.java)
                    // removeAll drops the reported post wherever it sits in the page, so applyPage
                    // never sees it.
                    posts.removeAll { it.id == model.message_id }
                }
                applyPage(request, posts)
            }
            .addOnFailureListener {
                applyPage(request, posts)
            }
    }

    private fun applyPage(request: Int, posts: ArrayList<ModelPost>) {
        if (!isAttached) {
            return
        }
        if (request == loadMoreRequestCode) {
            appendPosts(posts)
            return
        }
        // The first page and a refresh both replace the list: the new-post row, then posts up to
        // index adStartCountIndex, an ad row, then the rest with an ad every ad_limit posts.
        recyclerViewNewsFeedFragment?.scrollToPosition(0)
        // Players on the old rows are released before the rows are dropped, since nothing refers
        // to them afterwards.
        releaseAllVideos()
        this.posts.clear()
        this.posts.add(ModelPost(isPost = true))
        // A refresh and the first load read separate flags for a leading ad row just under the
        // new-post row.
        val adFirstKey = if (request == refreshRequestCode) "shouldShowAdFirstAfterRefresh" else "shouldShowAdFirst"
        if (remoteConfig.getBoolean(adFirstKey)) {
            this.posts.add(ModelPost(isAD = true))
        }
        if (posts.size > 0) {
            // Example: adStartCountIndex 2 and 10 posts give the new-post row, posts 0 to 2, an
            // ad, then posts 3 to 9 passed through insertAdsIntoList. That call comes after the ad
            // row is added, so its count starts at 0 and the next ad comes ad_limit posts later.
            val adStartCount = remoteConfig.getString("adStartCountIndex").toInt()
            this.posts.addAll(posts.filterIndexed { index, _ -> index <= adStartCount })
            this.posts.add(ModelPost(isAD = true))
            this.posts.addAll(insertAdsIntoList(ArrayList(posts.filterIndexed { index, _ -> index > adStartCount })))
        }
        adapterNewsFeed.notifyDataSetChanged()
        // The host is told only after notifyDataSetChanged, once the new-post row is in the list.
        listener?.onNewPostButtonShown()

        isPostDataLoaded = true
        isCallingServerTop = false
        // Reset so that paging which stopped at the end of the old list can start again.
        shouldCallMoreData = true
        updateLoadingUi()
        // Visible rows get snapshot listeners and ad rows get native ads straight away, without
        // waiting for a scroll.
        onScrollIdle()
        refreshNativeAds()
    }

    private fun appendPosts(posts: ArrayList<ModelPost>) {
        if (!isAttached) {
            return
        }
        // The loading row is removed before insertAdsIntoList counts rows since the last ad, so it
        // is not counted as a post.
        removeRows { it.isLoadingUi }
        val oldSize = this.posts.size
        val postsWithAds = insertAdsIntoList(posts)
        this.posts.addAll(postsWithAds)
        // oldSize is read after that removal, so the inserted range starts where the new rows
        // really begin.
        adapterNewsFeed.notifyItemRangeInserted(oldSize, postsWithAds.size)
        isCallingServerBottom = false
        onScrollIdle()
        refreshNativeAds()
    }

    // Adds an ad row wherever the count of posts since the last ad row reaches a multiple of
    // ad_limit, as ProfileFragment.insertAdsIntoList does.
    fun insertAdsIntoList(postsToAdd: ArrayList<ModelPost>): ArrayList<ModelPost> {
        val resultList = ArrayList<ModelPost>()
        if (!isAttached) {
            return resultList
        }
        // Read on each call, so an updated ad_limit applies from the next page.
        val adLimit = remoteConfig.getString("ad_limit").toInt()
        // number of rows after the last ad row (all rows when there is none)
        var finalPosition = posts.size - 1 - posts.indexOfLast { it.isAD }
        postsToAdd.forEach {
            // Example: with ad_limit 3, two rows after the last ad and five posts to add,
            // finalPosition runs 2, 3, 4, 5, 6. An ad therefore goes before the second and the
            // fifth new post.
            if ((finalPosition % adLimit == 0) && (finalPosition != 0)) {
                resultList.add(ModelPost(isAD = true))
            }
            resultList.add(it)
            finalPosition++
        }
        return resultList
    }

    // Rows are removed from the end first, so each notified index is still right.
    private fun removeRows(predicate: (ModelPost) -> Boolean) {
        for (index in posts.indices.reversed()) {
            if (predicate(posts[index])) {
                posts.removeAt(index)
                adapterNewsFeed.notifyItemRemoved(index)
            }
        }
    }

    // Pages from the time of the last message row in the list.
    fun loadMoreData() {
        if (!isAttached) {
            return
        }
        // The last message row, skipping any trailing loading and ad rows; its time is the
        // exclusive upper bound of the next page.
        val oldest = posts.lastOrNull { it.isMessage }
        if (oldest != null) {
            isCallingServerBottom = true
            fetchPosts(feedQuery().whereLessThan("time", oldest.time), Source.SERVER, loadMoreRequestCode)
        } else {
            // With no post to page from, paging stops until a refresh.
            Toast.makeText(Global.instance, getString(R.string.older_data_fetch_failed), Toast.LENGTH_SHORT).show()
            removeRows { it.isLoadingUi }
            shouldCallMoreData = false
            isCallingServerBottom = false
        }
    }

    // Ends a refresh that brought nothing new or failed; the list is left as it was.
    fun showUpdateResult(message: Int) {
        if (!isAttached) {
            return
        }
        Toast.makeText(Global.instance, getString(message), Toast.LENGTH_SHORT).show()
        isCallingServerTop = false
        updateLoadingUi()
    }

    // The row changes at once; the like is then written or deleted. A bad position is recorded to
    // Crashlytics instead of crashing.
    fun toggleLike(position: Int) {
        try {
            val modelPost = posts[position]
            modelPost.liked = !modelPost.liked
            // Example: count_like 4 and not liked becomes liked with 5; tapping again gives 4 and
            // deletes the document.
            modelPost.count_like = modelPost.count_like + if (modelPost.liked) 1 else -1
            adapterNewsFeed.notifyItemChanged(position)
            val userId = FirebaseAuth.getInstance().currentUser?.uid.toString()
            // One like document per user and post, as ProfileFragment.writeLike writes it.
            val likeDocument = FirebaseFirestore.getInstance().collection("likes")
                .document(userId + modelPost.id)
            if (modelPost.liked) {
                // The like carries message_time so that the time-window query in
                // fetchLikesThenApply can find it later.
                val liked = HashMap<String, Any>()
                liked["message_id"] = modelPost.id
                liked["message_time"] = modelPost.time
                liked["user_id"] = userId
                liked["time"] = FieldValue.serverTimestamp()
                likeDocument.set(liked)
                    .addOnSuccessListener(NewsFeedWriteSuccessLogger)
                    .addOnFailureListener(NewsFeedWriteFailureLogger)
            } else {
                likeDocument.delete()
                    .addOnSuccessListener(NewsFeedDeleteSuccessLogger)
                    .addOnFailureListener(NewsFeedDeleteFailureLogger)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    // Writes the report that fetchReportsThenApply reads back, here and on the profiles, and takes
    // the post out of the feed.
    private fun reportPostAt(position: Int) {
        if (!isAttached) {
            return
        }
        // The row leaves the list and its player is released before the write, so the post
        // disappears even if the write fails.
        val modelPost = posts.removeAt(position)
        adapterNewsFeed.notifyItemRemoved(position)
        modelPost.simpleExoPlayer?.release()
        val userId = FirebaseAuth.getInstance().currentUser?.uid.toString()
        val report = HashMap<String, Any>()
        report["message_id"] = modelPost.id
        report["message_time"] = modelPost.time
        report["user_id"] = userId
        FirebaseFirestore.getInstance().collection("report")
            .document(userId + modelPost.id)
            .set(report)
            .addOnSuccessListener(NewsFeedWriteSuccessLogger)
            .addOnFailureListener(NewsFeedWriteFailureLogger)
    }

    // Keeps one snapshot listener on each message row in the completely visible range (the whole
    // list when the layout gives no usable range) and removes the others.
    fun onScrollIdle() {
        // Nothing is watched before the first page or while the list is empty.
        if (!isAttached || !isPostDataLoaded || posts.size == 0) {
            return
        }
        var first = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
        var last = linearLayoutManager.findLastCompletelyVisibleItemPosition()
        // Example: with 5 rows and the layout reporting -1 because no row is fully visible, the
        // range becomes 0..4 and every message row gets a listener.
        if (first == -1 || last == -1 || first > posts.size - 1 || last > posts.size - 1) {
            first = 0
            last = posts.size - 1
        }
        for (i in first..last) {
            val post = posts[i]
            if (post.isMessage && listeners.none { it.id == post.id }) {
                val registration = FirebaseFirestore.getInstance().collection("chatroom/global/messages")
                    .document(post.id)
                    .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                        override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                            // Only data confirmed by the server replaces a row.
                            if (e != null || snapshot == null || !snapshot.exists() || snapshot.metadata.isFromCache) {
                                return
                            }
                            // The row is looked up by id when the event arrives, since its index
                            // may have changed after registration.
                            val foundIndex = posts.indexOfFirst { it.isMessage && it.id == snapshot.id }
                            if (foundIndex == -1) {
                                return
                            }
                            // exists() was checked above, so toObject returns a post here.
                            updatePost(foundIndex, snapshot.toObject(ModelPost::class.java)!!)
                        }
                    })
                listeners.add(ModelListeners(post.id, registration))
            }
        }
        // Two passes are used: listeners outside the range are removed and flagged here, and
        // dropped from the list after the loop, since removing entries inside forEach would break
        // the iteration.
        listeners.forEach { listener ->
            if ((first..last).none { posts[it].isMessage && posts[it].id == listener.id }) {
                listener.listener.remove()
                listener.shouldRemove = true
            }
        }
        listeners.removeAll(NewsFeedShouldRemovePredicate)
    }

    // The snapshot lacks what was filled in locally: the liked flag, the comment and link
    // previews and the player with its playback state are carried over from the current row.
    private fun updatePost(foundIndex: Int, post: ModelPost) {
        val localPost = posts[foundIndex]
        post.id = localPost.id
        post.isMessage = true
        post.isAD = false
        post.liked = localPost.liked
        // Empty local values are not copied, so the snapshot keeps its own comment fields.
        if (localPost.last_comment != "") {
            post.last_comment = localPost.last_comment
        }
        if (localPost.commented_user != "") {
            post.commented_user = localPost.commented_user
        }
        if (localPost.commented_user_id != "") {
            post.commented_user_id = localPost.commented_user_id
        }
        if (localPost.linkTitle != "") {
            post.linkTitle = localPost.linkTitle
            post.linkDescription = localPost.linkDescription
            post.linkUrl = localPost.linkUrl
        }
        if (localPost.simpleExoPlayer != null) {
            post.simpleExoPlayer = localPost.simpleExoPlayer
            post.playbackPosition = localPost.playbackPosition
            post.currentWindow = localPost.currentWindow
            post.playError = localPost.playError
        }
        // Replaced in place and redrawn without a change animation, since supportsChangeAnimations
        // is off.
        posts[foundIndex] = post
        adapterNewsFeed.notifyItemChanged(foundIndex)
    }

    // Detaches every Firestore snapshot listener; onScrollIdle adds back the ones for visible
    // rows.
    fun removeListeners() {
        listeners.forEach { it.listener.remove() }
        listeners.clear()
    }

    // Releases every player and resets the row's preparing and release flags, so the row rebinds
    // from scratch.
    fun releaseAllVideos() {
        for (post in posts) {
            if (post.simpleExoPlayer != null) {
                post.simpleExoPlayer?.playWhenReady = false
                post.shouldRelease = false
                post.isPreparing = false
                post.simpleExoPlayer?.release()
                post.simpleExoPlayer = null
            }
        }
    }

    // Releases the players the adapter marked when their rows left the screen.
    private fun releaseMarkedPlayers() {
        for (post in posts) {
            if (post.shouldRelease) {
                post.simpleExoPlayer?.release()
                post.simpleExoPlayer = null
                post.shouldRelease = false
                post.isPreparing = false
            }
        }
    }

    // Every loaded ad joins the pool and fills the ad rows at once; nativeAdLoadCount ads are
    // requested per call. Rows with no native ad show a banner.
    private fun loadNativeAd() {
        if (!isAttached) {
            return
        }
        val builder: AdLoader.Builder = AdLoader.Builder(activity, getString(R.string.ad_unit_id_native))
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            nativeAds.add(ModelNativeAd(unifiedNativeAd, false))
            attachNativeAds()
        }
        if (remoteConfig.getBoolean("adStartMutedOptionEnabled")) {
            val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
            builder.withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(videoOptions).build())
        }
        adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("tag", "native ad failed $errorCode")
                // After a failure the loaded ads are still handed out, but only once the loader
                // has no requests left. The isInitialized check keeps the callback from reading
                // adLoader before it is assigned.
                if (this@NewsFeedFragment::adLoader.isInitialized && !adLoader.isLoading) {
                    attachNativeAds()
                }
            }
        }).build()
        // nativeAdLoadCount ads are requested in one call, and refreshNativeAds repeats this after
        // every page, so the pool keeps growing.
        adLoader.loadAds(AdRequest.Builder().build(), remoteConfig.getString("nativeAdLoadCount").toInt())
    }

    // Hands out what the pool holds now, then asks for more.
    fun refreshNativeAds() {
        attachNativeAds()
        loadNativeAd()
    }

    // Gives every ad row that has no live native ad a free one from the pool; when all are in use,
    // all are freed again so ads repeat rather than leave rows empty.
    fun attachNativeAds() {
        if (!isAttached) {
            return
        }
        posts.forEach { post ->
            if (post.isAD && post.nativeAd?.recordImpression(Bundle()) != true) {
                // A row keeps its ad only while recordImpression on that ad returns true; a row
                // with no ad or a false result takes the first free one. Example: with a pool of
                // 2, both in use, a third ad row frees both and is given the first.
                if (nativeAds.none { !it.isAddedToList }) {
                    nativeAds.forEach { it.isAddedToList = false }
                }
                // With an empty pool nothing is assigned, and the row keeps what it had.
                nativeAds.firstOrNull { !it.isAddedToList }?.let {
                    post.nativeAd = it.unifiedNativeAd
                    it.isAddedToList = true
                }
            }
        }
    }

    // The progress bar shows until the first page is in; pull-to-refresh works only after it.
    private fun updateLoadingUi() {
        if (!isAttached) {
            return
        }
        progressBarNewsFeed?.visibility = if (isPostDataLoaded) View.GONE else View.VISIBLE
        swipeRefreshNewsFeed?.visibility = if (isPostDataLoaded) View.VISIBLE else View.GONE
        swipeRefreshNewsFeed?.isEnabled = isPostDataLoaded
        swipeRefreshNewsFeed?.isRefreshing = isCallingServerTop && isPostDataLoaded
    }

    // Tells the host when the feed has loaded with no rows at all.
    fun checkEmptyAndNotify() {
        if (isAttached && isPostDataLoaded && posts.size == 0) {
            listener?.onFeedEmpty()
        }
    }

    // checkEmptyAndNotify runs on every resume, so the host hears about an empty feed each time it
    // returns.
    override fun onResume() {
        super.onResume()
        onScrollIdle()
        checkEmptyAndNotify()
        updateLoadingUi()
    }

    override fun onPause() {
        super.onPause()
        // Listeners are dropped while paused; onResume sets them again. Players are paused and
        // keep their place.
        removeListeners()
        for (post in posts) {
            if (post.simpleExoPlayer != null) {
                post.simpleExoPlayer?.playWhenReady = false
                post.currentWindow = post.simpleExoPlayer?.currentWindowIndex ?: 0
                post.playbackPosition = post.simpleExoPlayer?.currentPosition ?: 0
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onViewCreated reads remoteConfig straight away.
        remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(remoteConfig)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set here as well as in onAttach, so the flag is true for every view this fragment
        // creates.
        isAttached = true
        return inflater.inflate(R.layout.fragment_news_feed, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement FeedListener, or this cast throws ClassCastException.
        listener = context as FeedListener
        isAttached = true
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        isAttached = false
    }

    override fun onDestroy() {
        removeListeners()
        releaseAllVideos()
        // Native ads are destroyed only here, when the fragment itself ends, not when its view
        // does.
        for (item in nativeAds) {
            item.unifiedNativeAd.destroy()
        }
        isAttached = false
        super.onDestroy()
    }
}
