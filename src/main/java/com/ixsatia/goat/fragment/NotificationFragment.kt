/*
 * Shows the signed-in user's Firestore notifications in a RecyclerView. It does a first load, a
 * pull-to-refresh for the newest items, and paging back in time through queries ordered by "time".
 * Each query result becomes a ModelNotification with its document id and isItNotification set, and
 * goes into the single `notifications` list. That list also holds placeholder rows (loading,
 * load-more, noNotificationfound), which are told apart by their flags. The state int and the
 * three isCalling/shouldCall flags gate requests, and updateViewState turns them into visible
 * layouts. Page size, cache size and scroll threshold come from remote config, so initRemoteConfig
 * must run before any fetch.
 */
package com.ixsatia.goat.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.activity.CommentActivity
import com.ixsatia.goat.activity.ProfileActivity
import com.ixsatia.goat.activity.ReplyActivity
import com.ixsatia.goat.activity.ShowPostActivity
import com.ixsatia.goat.activity.TestMainactivity
import com.ixsatia.goat.adapter.NotificationAdapter
import com.ixsatia.goat.model.ModelNotification

/**
 * The host must be a TestMainactivity (cast in onViewCreated) that also implements
 * NotificationEmptyListener (cast in onAttach).
 */
class NotificationFragment : Fragment() {
    /**
     * Set from the host context in onAttach and cleared in onDetach, so onEmpty only reaches an
     * attached host.
     */
    private var listener: NotificationEmptyListener? = null
    /**
     * True only between onAttach and onDetach. Every loader and view updater returns at once while
     * it is false, so Firestore callbacks that arrive after detach change nothing.
     */
    private var attached = false

    /**
     * First load and retry path. Reads the newest `notificationlimit` documents by time,
     * descending, with Source.DEFAULT, then replaces every row, placeholders included, with the
     * result.
     */
    private fun fetchNotifications() {
        if(attached==false){
            return
        }
        val db = FirebaseFirestore.getInstance()
        val loadedNotifications = ArrayList<ModelNotification>()
        val auth = FirebaseAuth.getInstance()
        val currentuser = auth.currentUser
        val docRef =
            db.collection("users/${currentuser?.uid}/notifications")
        // The remote config value is parsed with toLong, so a non-numeric value throws
        // NumberFormatException here before any query is sent.
        val getLimit = remoteConfig.getString("notificationlimit").toLong()
        docRef.limit(getLimit).orderBy(
            "time",
            Query.Direction.DESCENDING
        ).get(Source.DEFAULT).addOnSuccessListener {
            for (document in it!!) {
                val notification: ModelNotification = document.toObject(ModelNotification::class.java)
                val id = document.id
                // The document id is copied onto the model, and isItNotification marks the row as
                // real. loadOlderNotifications looks for that flag to find the time to page from.
                notification.id = id
                notification.isItNotification = true;
                loadedNotifications.add(notification)

            }
            // After a successful load the list always holds at least one row: a noNotificationfound
            // placeholder when the query returned nothing.
            ensureNotEmpty(loadedNotifications)
            // Clear plus addAll swaps the whole content, so notifyDataSetChanged is used rather
            // than range notifications.
            notifications.clear()
            notifications.addAll(loadedNotifications)
            adapter.notifyDataSetChanged()
            // Success shows the content layout and enables pull-to-refresh through
            // updateViewState.
            state = STATE_SUCCESS
            updateViewState()


        }.addOnFailureListener {
            Log.d("tag", "Error getting documents: ", it)
            // Error shows the error layout, whose retry button sets loading and calls this method
            // again.
            state = STATE_ERROR
            updateViewState()

        }
    }

    /**
     * Collects every load-more row and reports each removal at its index in the list as it stands
     * before removeAll runs. For example, [A, B, loadMore] gives notifyItemRemoved(2), then the
     * row is dropped.
     */
    private fun removeLoadMoreItems() {
        if(attached==false){
            return
        }
        val itemsToRemove = ArrayList<ModelNotification>()
        var index = 0
        notifications.forEach { item ->
            if (item.isLoadMore) {
                itemsToRemove.add(item)
                adapter.notifyItemRemoved(index)
            }
            index++
        }
        notifications.removeAll(itemsToRemove)
    }

    /**
     * Same pattern as removeLoadMoreItems, but for the spinner rows (isLoadingUi) that are added
     * at the bottom while an older page loads.
     */
    private fun removeLoadingItems() {
        if(attached==false){
            return
        }
        val itemsToRemove = ArrayList<ModelNotification>()
        var index = 0
        notifications.forEach { item ->
            if (item.isLoadingUi) {
                itemsToRemove.add(item)
                adapter.notifyItemRemoved(index)
            }
            index++
        }
        notifications.removeAll(itemsToRemove)
    }

    /**
     * Removes the loading row first, so currentSize is exactly where the new rows start. For
     * example, 20 real rows plus a loading row become 20, and a page of 10 gives
     * notifyItemRangeInserted(20, 10). Clearing the bottom flag lets the scroll listener ask for
     * the next page.
     */
    private fun appendNotifications(list: ArrayList<ModelNotification>) {
        if(attached==false){
            return
        }
        removeLoadingItems()
        val currentSize = notifications.size
        val newItems = ArrayList<ModelNotification>()
        newItems.addAll(list)
        val newItemSize = newItems.size
        notifications.addAll(newItems)
        adapter.notifyItemRangeInserted(currentSize, newItemSize)
        isCallingServerBottomData = false
    }

    /**
     * Maps state to exactly one visible layout among error, content (constrainLayoutComment) and
     * loading. A state value other than the three constants leaves the layouts as they are but
     * still updates the refresh control.
     */
    private fun updateViewState() {
        if(attached==false){
            return
        }
        if (state == STATE_LOADING) {
            view?.findViewById<ConstraintLayout?>(R.id.constrainLayoutError)
                ?.setVisibility(View.GONE)
            view?.findViewById<ConstraintLayout?>(R.id.constrainLayoutComment)
                ?.setVisibility(View.GONE)
            view?.findViewById<ConstraintLayout?>(R.id.constrainLayoutCommentLoading)
                ?.setVisibility(View.VISIBLE)
        } else if (state == STATE_ERROR) {
            view?.findViewById<ConstraintLayout?>(R.id.constrainLayoutError)
                ?.setVisibility(View.VISIBLE)
            view?.findViewById<ConstraintLayout?>(R.id.constrainLayoutComment)
                ?.setVisibility(View.GONE)
            view?.findViewById<ConstraintLayout?>(R.id.constrainLayoutCommentLoading)
                ?.setVisibility(View.GONE)
        } else if (state == STATE_SUCCESS) {
            view?.findViewById<ConstraintLayout?>(R.id.constrainLayoutError)
                ?.setVisibility(View.GONE)
            view?.findViewById<ConstraintLayout?>(R.id.constrainLayoutComment)
                ?.setVisibility(View.VISIBLE)
            view?.findViewById<ConstraintLayout?>(R.id.constrainLayoutCommentLoading)
                ?.setVisibility(View.GONE)
        }
        // Pull-to-refresh works only in the success state, so it cannot start during the first
        // load or on the error screen.
        view?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshNotification)
            ?.setEnabled(state == STATE_SUCCESS)
        // The spinner stays on only while a top refresh is in flight. refreshNotifications,
        // showNoNewData and showUpdateFailed clear that flag and call back here.
        view?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshNotification)
            ?.setRefreshing(isCallingServerTopData && state == STATE_SUCCESS)
    }

    /**
     * Saves the flags and state but not the rows; onViewCreated resets to loading when it comes
     * back with no rows.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(
            "isCallingServerTopData",
            isCallingServerTopData
        )
        outState.putBoolean(
            "isCallingServerBottomData",
            isCallingServerBottomData
        )
        outState.putBoolean(
            "shouldCallMoreData",
            shouldCallMoreData
        )
        outState.putInt("state", state)

    }

    /**
     * initRemoteConfig must come first, since the cache size, scroll threshold and page size below
     * all read the lateinit remoteConfig.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRemoteConfig()
        retainInstance = true;
        linearLayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView?>(R.id.recyclerViewNotification)
            ?.setLayoutManager(linearLayoutManager)
        // On restore the flags and state come back from the bundle. Rows are not saved: a fragment
        // without rows (made anew after its process was ended, or still on its first load) loads
        // them as on first creation. A rotation keeps this retained instance with its rows.
        if (savedInstanceState != null) {
            isCallingServerTopData = savedInstanceState.getBoolean("isCallingServerTopData", false)
            isCallingServerBottomData = savedInstanceState.getBoolean("isCallingServerBottomData", false)
            shouldCallMoreData = savedInstanceState.getBoolean("shouldCallMoreData")
            state = savedInstanceState.getInt("state")
            // A restore with no rows that was not an error goes back to a fresh loading state, so
            // fetchNotifications below runs again.
            if (notifications.isEmpty() && state != STATE_ERROR) {
                isCallingServerTopData = false
                isCallingServerBottomData = false
                shouldCallMoreData = true
                state = STATE_LOADING
            }
        } else {
            // The analytics event is logged only on a fresh creation, not on restore.
            val parcelBundle = Bundle()
            parcelBundle.putString("message", "oncreate")
            FirebaseAnalytics.getInstance(requireActivity()).logEvent("notification_fragment", parcelBundle)
            // A new list is made before the adapter is built, so the adapter is constructed with
            // this list.
            notifications = ArrayList<ModelNotification>()
            isCallingServerTopData = false
            isCallingServerBottomData = false
            shouldCallMoreData = true;
            state = STATE_LOADING
        }
        // A SUCCESS state with no items is reported to the listener; a restored one without rows
        // was set back to loading above.
        if (state == STATE_SUCCESS && notifications.size == 0) {
            notifyEmptyState()
        }

        // Throws ClassCastException if the host activity is not a TestMainactivity.
        var mainactivity: TestMainactivity = activity as TestMainactivity;
        adapter = NotificationAdapter(notifications, mainactivity)
        // Must be set before setAdapter below. RecyclerView rejects a change to stable ids once
        // the adapter has observers.
        adapter.setHasStableIds(true)

        // The view cache size is read from remote config and parsed with toInt.
        view?.findViewById<RecyclerView?>(R.id.recyclerViewNotification)
            ?.setItemViewCacheSize(remoteConfig.getString(
                "limit_cache_recyclerview").toInt())
        view?.findViewById<RecyclerView?>(R.id.recyclerViewNotification)?.setAdapter(adapter)
        val animator: RecyclerView.ItemAnimator? = view?.findViewById<RecyclerView?>(R.id.recyclerViewNotification)?.getItemAnimator()
        // Turning off change animations stops the default item animator from cross-fading rows
        // when they are rebound.
        if (animator is SimpleItemAnimator) {
            animator.setSupportsChangeAnimations(false)
        }

        adapter.setCallBack(object : NotificationAdapter.OnNotificationClickListener {
            // Replaces the load-more row left by a failed page with a loading row at the end, then
            // pages again. loadOlderNotifications sets the bottom flag.
            override fun onLoadMoreClick(position: Int) {

                removeLoadMoreItems()
                notifications.add(
                    ModelNotification(
                        isLoadingUi = true,
                        isItNotification = false
                    )
                )
                adapter.notifyItemInserted(notifications.size - 1)
                loadOlderNotifications()
            }

            // Type 1 opens the post, 2 the comment and 3 the reply, each with the post id plus the
            // ids that type needs. Other types do nothing. Any exception, such as a bad position
            // or a null activity, is logged and swallowed.
            override fun onNotificationClick(position: Int) {
                try {
                    val postId = getNotifications()[position].post_id
                    val notificationType = getNotifications()[position].type
                    val commentId = getNotifications()[position].comment_id
                    val replyId = getNotifications()[position].reply_id

                    if (notificationType == 1) {
                        var intent = Intent(activity!!, ShowPostActivity::class.java)
                        intent.putExtra("postId", postId)
                        intent.putExtra("showViewAllComments", true)
                        startActivity(intent)
                    } else if (notificationType == 2) {
                        var intent = Intent(activity!!, CommentActivity::class.java)
                        intent.putExtra("scroll_to_comment", false)
                        intent.putExtra("commentId", commentId)
                        intent.putExtra("id", postId)
                        intent.putExtra("showViewAllComments", true)
                        startActivity(intent)
                    } else if (notificationType == 3) {
                        var intent = Intent(activity!!, ReplyActivity::class.java)
                        intent.putExtra("scroll_to_reply", false)
                        intent.putExtra("comment_id", commentId)
                        intent.putExtra("postId", postId)
                        intent.putExtra("replyId", replyId)
                        intent.putExtra("showViewAllComments", true)
                        startActivity(intent)
                    }
                } catch (exception: Exception) {
                    Log.d("tag", "exception- " + exception.message)
                }
            }

            // Opens the profile only when the row has a from_user_id; placeholder rows built here
            // have none set.
            override fun onProfileClick(position: Int) {
                notifications?.get(position)?.let {
                    val userId = it.from_user_id
                    if(userId!=null){
                        val profileIntent = Intent(activity, ProfileActivity::class.java)
                        profileIntent.putExtra("user_id", userId)
                        startActivity(profileIntent)
                    }
                }
            }
        })
        // Asks for an older page when the last visible position plus the remote config threshold
        // reaches the item count. For example, with a threshold of 3, 20 items and row 17 visible,
        // 17 + 3 >= 20, so it loads. This happens only when no page is in flight and paging has
        // not been stopped.
        view?.findViewById<RecyclerView?>(R.id.recyclerViewNotification)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val totalItemCount: Int = getLinearLayoutManager().itemCount
                val lastVisibleItem: Int = getLinearLayoutManager().findLastVisibleItemPosition()
                val isLastItem = (lastVisibleItem + remoteConfig.getString("scroll_new_bottom_item_number").toInt()
                        >= totalItemCount)
                if (totalItemCount > 0 && isLastItem) {
                    if (!isCallingServerBottomData && shouldCallMoreData) {
                        notifications.add(
                            ModelNotification(
                                isLoadingUi = true,
                                isItNotification = false
                            )
                        )
                        adapter.notifyItemInserted(notifications.size - 1)
                        // The flag is set at once, so later scroll events in the same gesture
                        // cannot add a second loading row or a second request.
                        isCallingServerBottomData = true
                        loadOlderNotifications()

                    }
                }
            }
        })
        // A retained instance that is already in success or error keeps its rows and does not
        // fetch again.
        if (state == STATE_LOADING) {
            fetchNotifications()
        }
        view?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshNotification)
            ?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                // Sets the top flag before updateViewState, so the spinner stays visible until the
                // refresh result clears the flag.
                override fun onRefresh() {
                    isCallingServerTopData = true
                    updateViewState()
                    fetchNewestData()
                }
            })
        view?.findViewById<Button?>(R.id.buttonRetryComments)?.setOnClickListener(

            object : View.OnClickListener {
                // Retry goes back through the loading layout and repeats the first load.
                override fun onClick(v: View) {
                    state = STATE_LOADING
                    updateViewState()
                    fetchNotifications()
                }
            })
        // Brings the layouts and the refresh control in line with the state restored or set above.
        updateViewState()
    }

    /**
     * Gives the adapter a single noNotificationfound row to show in place of an empty list.
     */
    fun ensureNotEmpty(list: ArrayList<ModelNotification>) {
        if (list.size == 0) {
            list.add(ModelNotification(isItNotification = false, noNotificationfound = true))
        }
    }

    /**
     * Assigned in initRemoteConfig. Reading it earlier, including through getRemoteConfig, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * Passes the instance to Global.instance.configureRemoteConfig before any key is read from it.
     */
    fun initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(remoteConfig)
    }

    /**
     * Runs when the newest-data query fails. Rows are kept, and only the refresh spinner is
     * stopped.
     */
    fun showUpdateFailed() {
        if(attached==false){
            return
        }
        Toast.makeText(
            Global.instance,
            getString(R.string.update_latest_failed),
            Toast.LENGTH_SHORT
        ).show()
        isCallingServerTopData = false
        updateViewState()
    }

    private lateinit var adapter: NotificationAdapter
    /**
     * Holds both real notifications and placeholder rows; every insertion or removal here is
     * paired with an adapter notification.
     */
    private var notifications: ArrayList<ModelNotification> = ArrayList<ModelNotification>()
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * True while a pull-to-refresh query is in flight; it drives the refresh spinner.
     */
    private var isCallingServerTopData = false
    /**
     * True while an older page is being fetched; the scroll listener checks it so only one page
     * request runs at a time.
     */
    private var isCallingServerBottomData = false
    /**
     * Set false after an empty or failed older page, which stops scroll-triggered paging. A
     * successful page, a refresh or showNoNewData sets it true again.
     */
    private var shouldCallMoreData = true
    // Which of the loading, error and content layouts is shown
    private val STATE_LOADING = 45
    private val STATE_ERROR = 23
    private val STATE_SUCCESS = 1212
    /**
     * Starts as loading, so a new fragment shows the loading layout and fetches.
     */
    private var state = STATE_LOADING

    /**
     * Pull-to-refresh query. It uses the same query as the first load, but with Source.SERVER. A
     * non-empty result replaces all rows; an empty one keeps them and only shows a toast. Unlike
     * fetchNotifications, no noNotificationfound row is added.
     */
    fun fetchNewestData() {
        if(attached==false){
            return
        }
        Log.d("tag", "getNewestData ")

        var arrayListNewestData = ArrayList<ModelNotification>()
        val db = FirebaseFirestore.getInstance()
        val source = Source.SERVER
        val auth = FirebaseAuth.getInstance()
        val currentuser = auth.currentUser
        val docRef =
            db.collection("users/${currentuser?.uid}/notifications")
        val getLimit = remoteConfig.getString("notificationlimit").toLong()
        docRef.limit(getLimit).orderBy(
            "time",
            Query.Direction.DESCENDING
        ).get(source).addOnSuccessListener {
            for (document in it!!) {
                val notification: ModelNotification = document.toObject(ModelNotification::class.java)
                val id = document.id
                notification.id = id
                notification.isItNotification = true;
                arrayListNewestData.add(notification)

            }
            Log.d("tag", "success" + arrayListNewestData.size)
            if (arrayListNewestData.size > 0) {
                refreshNotifications(arrayListNewestData)

            } else {
                showNoNewData()
            }

        }.addOnFailureListener {
            Log.d("tag", "Error getting documents: ", it)
            showUpdateFailed()
        }

    }

    /**
     * Loads the page after the given time. An empty page removes both placeholder rows and stops
     * further paging; a failure also stops paging and appends a load-more row to retry.
     */
    fun fetchOlderData(time: Timestamp) {
        if(attached==false){
            return
        }
        val db = FirebaseFirestore.getInstance()
        val loadedNotifications = ArrayList<ModelNotification>()
        val auth = FirebaseAuth.getInstance()
        val currentuser = auth.currentUser
        val docRef =
            db.collection("users/${currentuser?.uid}/notifications")
        val getLimit = remoteConfig.getString("notificationlimit").toLong()
        // whereLessThan on the ordered field returns only items strictly older than the given
        // time, so the row the page starts from is not fetched again.
        docRef.limit(getLimit).orderBy(
            "time",
            Query.Direction.DESCENDING
        ).whereLessThan("time", time).get(Source.SERVER)
            .addOnSuccessListener {
                for (document in it!!) {
                    val notification: ModelNotification = document.toObject(ModelNotification::class.java)
                    val id = document.id
                    notification.id = id
                    notification.isItNotification = true;
                    loadedNotifications.add(notification)
                }
                Log.d("tag", "success" + loadedNotifications.size)
                if (loadedNotifications.size > 0) {
                    // A non-empty page keeps paging enabled, and appendNotifications swaps the
                    // loading row for the new items.
                    shouldCallMoreData = true
                    appendNotifications(loadedNotifications)
                } else {
                    removeLoadingItems()
                    removeLoadMoreItems()
                    shouldCallMoreData = false;
                    isCallingServerBottomData = false
                }
            }.addOnFailureListener {
                Log.d("tag", "Error getting documents: ", it)
                shouldCallMoreData = false;
                isCallingServerBottomData = false
                removeLoadingItems()
                notifications.add(
                    ModelNotification(
                        isItNotification = false,
                        isLoadMore = true
                    )
                )
                adapter.notifyItemInserted(notifications.size - 1)


            }
    }

    fun getRemoteConfig(): FirebaseRemoteConfig {
        return remoteConfig
    }

    fun getAdapter(): NotificationAdapter {
        return adapter
    }

    fun getStateError(): Int {
        return STATE_ERROR
    }

    fun getStateLoading(): Int {
        return STATE_LOADING
    }

    fun getStateSuccess(): Int {
        return STATE_SUCCESS
    }

    /**
     * Walks the list from the end to find the time of the last real notification. For example,
     * [A(t=10), B(t=5), loading] pages from t=5. If only placeholder rows exist, it pages from
     * now. An empty list shows a toast and clears the bottom flag.
     */
    fun loadOlderNotifications() {
        if(attached==false){
            return
        }
        if (notifications.size > 0) {
            isCallingServerBottomData = true
            var temporaryList = ArrayList<ModelNotification>(notifications)
            temporaryList.reverse()
            var paginationDate: Timestamp = Timestamp.now()
            // Page from the time of the last real notification in the list
            for (item in temporaryList) {
                if (item.isItNotification) {
                    paginationDate = item.time
                    break
                }
            }
            fetchOlderData(paginationDate)

        } else {
            Toast.makeText(
                Global.instance,
                getString(R.string.older_data_fetch_failed),
                Toast.LENGTH_SHORT
            ).show()
            isCallingServerBottomData = false
        }

    }

    /**
     * Returns the list itself, not a copy; changes made by a caller alter the rows without any
     * adapter notification.
     */
    fun getNotifications(): ArrayList<ModelNotification> {
        return notifications
    }

    fun getLinearLayoutManager(): LinearLayoutManager {
        return linearLayoutManager
    }

    fun getShouldCallMoreData(): Boolean {
        return shouldCallMoreData
    }

    fun isCallingServerBottomData(): Boolean {
        return isCallingServerBottomData
    }

    fun notifyEmptyState() {
        if(attached==false){
            return
        }
        // Only fires with a SUCCESS state and no rows; after a normal load the noNotificationfound
        // row keeps the list non-empty.
        if (state == STATE_SUCCESS && notifications.size == 0) {
            listener?.onEmpty()
        }
    }

    /**
     * Scrolls to the top before and after replacing every row with the newest data, which drops
     * any loading or load-more rows too. It re-enables paging and stops the refresh spinner but
     * leaves state as it was.
     */
    fun refreshNotifications(arrayListNewestData: ArrayList<ModelNotification>) {
        if(attached==false){
            return
        }
        if (notifications.size > 0) {
            view?.findViewById<RecyclerView?>(R.id.recyclerViewNotification)
                ?.scrollToPosition(0)
        }
        notifications.clear()
        notifications.addAll(arrayListNewestData)
        adapter.notifyDataSetChanged()
        if (notifications.size > 0) {
            view?.findViewById<RecyclerView?>(R.id.recyclerViewNotification)
                ?.scrollToPosition(0)
        }
        isCallingServerTopData = false;
        shouldCallMoreData = true
        updateViewState()
    }

    fun setCallingServerBottomData(isCallingServerBottomData: Boolean) {
        this.isCallingServerBottomData = isCallingServerBottomData
    }

    fun setCallingServerTopData(isCallingServerTopData: Boolean) {
        this.isCallingServerTopData = isCallingServerTopData
    }

    fun setShouldCallMoreData(shouldCallMoreData: Boolean) {
        this.shouldCallMoreData = shouldCallMoreData
    }

    /**
     * Does not call updateViewState, so the layouts change only on the next call to it.
     */
    fun setState(state: Int) {
        this.state = state
    }

    /**
     * An empty refresh keeps the current rows, stops the spinner and lets paging continue.
     */
    fun showNoNewData() {
        if(attached==false){
            return
        }
        Toast.makeText(
            Global.instance,
            getString(R.string.updated_to_latest),
            Toast.LENGTH_SHORT
        ).show()
        isCallingServerTopData = false;
        shouldCallMoreData = true;
        updateViewState()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement NotificationEmptyListener.
        listener = context as NotificationEmptyListener
        attached = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps `notifications` across configuration changes, which is what
        // lets onViewCreated skip the fetch after a rotation.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        // From here on, every guarded method and late Firestore callback returns without touching
        // views or rows.
        attached = false
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }


    /**
     * Implemented by the host activity; onEmpty is called from notifyEmptyState when a success
     * state has no rows.
     */
    interface NotificationEmptyListener {
        fun onEmpty()
    }
}
