/*
 * Turns one profile's feed into RecyclerView rows: a profile header, text, link, image and video
 * posts, banner or native ads, and status rows for loading, load-more, no posts, first-load
 * failure, reported and deleted posts. getItemViewType reads each ModelProfile's flags to pick a
 * view-type number. onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills it. When the signed-in Firebase user wrote the post or its last comment,
 * bind shows the name and picture from arrayListUserDetail[0]. Each video row keeps its
 * SimpleExoPlayer and playback fields on its ModelProfile, so bind, attach, detach, recycle and
 * playVideoAt all coordinate through those shared fields.
 */
package com.ixsatia.goat.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds
import com.ixsatia.goat.model.ModelProfile
import com.ixsatia.goat.model.ModelProfileDetail
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.doAsync

/**
 * The adapter reads and writes arrayList in place: it stores players and playback state on its
 * items. The owner must therefore call the RecyclerView notify methods after changing the list.
 * arrayListUserDetail is only read, only at index 0, and only after an isNotEmpty check.
 */
class ProfileFeedAdapter(val arrayList:ArrayList<ModelProfile>, val context: Context, private val arrayListUserDetail:ArrayList<ModelProfileDetail>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){


    /**
     * These four buffer durations, in milliseconds, go to DefaultLoadControl in initVideoPlayer.
     * The player keeps between 2000 and 5000 ms of media buffered. ExoPlayer's builder rejects
     * values where bufferForPlaybackMs or bufferForPlaybackAfterRebufferMs exceed minBufferMs, or
     * where minBufferMs exceeds maxBufferMs, so change them together.
     */
    private val minBufferMs = 2000

    private val maxBufferMs = 5000

    /**
     * Playback may start once 1000 ms of media is buffered after a prepare or seek.
     */
    private val bufferForPlaybackMs = 1000

    /**
     * After a stall, playback waits until 2000 ms are buffered again before resuming.
     */
    private val bufferForPlaybackAfterRebufferMs = 2000

    /**
     * These row kinds are returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder. Each value must stay distinct, because a clash would send two kinds to one
     * layout and make the holder casts in bind fail. viewTypeText is declared var, but it is never
     * reassigned in this class.
     */
    private var viewTypeText = 0
    private val viewTypeImage = 1
    private val viewTypeLoading = 2
    private val viewTypeAd = 3
    private val viewTypeProfile = 4
    private val viewTypeReported = 5
    private val viewTypeDeleted = 6
    private val viewTypeNoPost = 7
    private val viewTypeLoadMore = 8
    private val viewTypeFirstLoadFail = 9
    private val viewTypeLink = 10
    private val viewTypeVideo = 11

    /**
     * Must be set through setClickListener before any row can be clicked. Reading a lateinit
     * property before it is assigned throws, whatever the call site uses.
     */
    lateinit var mClickListener: ItemActionListener

    fun setClickListener(aClickListener: ItemActionListener) {
        mClickListener = aClickListener
    }

    /**
     * Starts the video at position and pauses every other video row's player. The playback fields
     * and player live on the ModelProfile, so this works even for rows whose holders have been
     * recycled.
     */
    fun playVideoAt(position: Int) {
        // The value -10 is written by the STATE_ENDED branch of the listener in initVideoPlayer.
        // It marks a video that played to the end. Seeking to window 0 at 0 ms and clearing the
        // marker makes the next tap replay from the start.
        if (arrayList[position].currentWindow == -10){
            arrayList[position].simpleExoPlayer?.seekTo(0,0)
            arrayList[position].currentWindow = 0
            arrayList[position].playbackPosition = 0
        }
        // Rows that are not videos are skipped. Every video row other than position only gets
        // playWhenReady = false; its player is paused, not released.
        for (j in arrayList.indices) {
            if (arrayList[j].is_video) {
                if (j != position) {
                    arrayList[j].simpleExoPlayer?.playWhenReady = false
                } else {
                    // A new source is prepared when the last attempt failed, or when the row has
                    // not been prepared since its last detach. Both detach paths set isPreparing
                    // to false. On a first tap, isPreparing is false, so the source is prepared.
                    // On a second tap with no error, only playWhenReady is set.
                    if (arrayList[position].playError || !arrayList[j].isPreparing){
                        val uri = arrayList[position].video_url
                        // The second argument is the user-agent string sent with the HTTP requests
                        // that fetch the video.
                        val dataSourceFactory = DefaultDataSourceFactory(context, "exoplayer-codelab")
                        // A progressive source plays a single media file at video_url, not an
                        // adaptive stream.
                        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(uri))
                        // The safe call skips preparation when no player has been built for this
                        // row yet, for example before initVideoPlayer has run.
                        arrayList[position].simpleExoPlayer?.prepare(mediaSource)
                        arrayList[position].isPreparing = true
                    }
                    // With playWhenReady set, playback starts as soon as bufferForPlaybackMs of
                    // media is buffered. Until then the player stays in STATE_BUFFERING.
                    arrayList[position].simpleExoPlayer?.playWhenReady = true
                }
            }
        }
    }

    /**
     * These are the callbacks the feed's owner implements. Most receive adapterPosition as it is
     * at click time. That value can be RecyclerView.NO_POSITION (-1) while a row is being removed
     * or while an update is pending, so implementations index the list at their own risk.
     */
    interface ItemActionListener {
        fun onTextLikeClick(position: Int)
        fun onTextMenuShareClick(position: Int)
        fun onDeleteClick(position: Int)
        fun onLikeClick(position: Int)
        fun onImageClick(position: Int)
        fun onCommentClick(position:Int)
        fun onShareClick(position: Int)
        fun onLoadMoreClick(position: Int)
        fun onProfileClick()
        fun onEditProfileClick(position: Int)
        fun onNewPostClick()
        /**
         * Text and link rows report share taps through onTextShareClick and onTextMenuShareClick.
         * Image and video rows use onShareClick and onMenuShareClick.
         */
        fun onTextShareClick(position: Int)
        fun onMenuShareClick(position: Int)
        fun onLinkClick(position: Int)
    }

    /**
     * Holds the views of a text-post row. Listeners are set once in init, not in onBindViewHolder.
     * Because they read adapterPosition when clicked, a recycled or moved holder reports the row
     * it currently shows.
     */
    inner class TextPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val name = itemView.findViewById<TextView>(ViewIds.textViewName1)
        val message = itemView.findViewById<TextView>(ViewIds.textViewMessage1)
        val likeCount = itemView.findViewById<TextView>(ViewIds.textView_like_text)
        val commentCount = itemView.findViewById<TextView>(ViewIds.textView_comment_text)
        val profileImage = itemView.findViewById<CircleImageView>(ViewIds.imageViewProfile1)
        val likeLayout = itemView.findViewById<LinearLayout>(ViewIds.imageView_like_text)
        val commentLayout = itemView.findViewById<LinearLayout>(ViewIds.imageView_comment_text)
        val time = itemView.findViewById<TextView>(ViewIds.textView_time_text)
        val optionsButton = itemView.findViewById<ImageButton>(ViewIds.imageButton_options_text)
        val userComment = itemView.findViewById<TextView>(ViewIds.textViewUserComment_text)
        val userCommentComment = itemView.findViewById<TextView>(ViewIds.textViewUserComment_comment_text)
        val shareLayout = itemView.findViewById<LinearLayout>(R.id.imageButtonShare)
        init {
            shareLayout.setOnClickListener {
                mClickListener?.onTextShareClick(adapterPosition)
            }
            likeLayout.setOnClickListener{
                mClickListener?.onTextLikeClick(adapterPosition)
            }
            commentLayout.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            commentCount.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            userComment.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            userComment.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            // The popup is built on each tap but shown only for the author's own posts. Its menu
            // has delete and share entries, which map to onDeleteClick and onTextMenuShareClick.
            optionsButton.setOnClickListener{
                if (context!=null) {
                    val popup = PopupMenu(context, optionsButton)
                    //inflating menu from xml resource
                    popup.menuInflater.inflate(R.menu.poupup_menu_profile, popup.menu)
                    //adding click listener
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.delete -> {
                                mClickListener?.onDeleteClick(adapterPosition)
                            }
                            R.id.share -> {
                                mClickListener?.onTextMenuShareClick(adapterPosition)
                            }
                        }
                        // Returning true tells PopupMenu the item click was handled.
                        true
                    }
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    // When nobody is signed in, uid is null, and toString() turns it into the text
                    // "null". The comparison below then matches only a user_id equal to that text.
                    val uid = currentUser?.uid.toString()

                    // getOrNull returns null for NO_POSITION or a stale index. Null never equals
                    // uid, so no popup appears for a row that is going away.
                    if (uid == arrayList.getOrNull(adapterPosition)?.user_id) {
                        //displaying the popup
                        popup.show()
                    } else {
                        return@setOnClickListener
                    }
                }
            }
        }
    }
    /**
     * Holds a link-post row. It has the same author, counts, comment and options views as a text
     * row. It adds three preview layouts (failed, loading and loaded) plus the title, description
     * and image. A tap on the preview layout or any of those three views reports onLinkClick.
     */
    inner class LinkPreviewViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView){
        val failedLayout = itemView.findViewById<ConstraintLayout>(R.id.constraintlayoutLinkPreviewFailed)
        val loadingLayout = itemView.findViewById<ConstraintLayout>(R.id.constraintLayoutLinkPreviewLoading)
        val previewLayout = itemView.findViewById<ConstraintLayout>(R.id.constraintLayoutLinkPreview)

        val titleView = itemView.findViewById<TextView>(R.id.tv_preview_title)
        val descriptionView = itemView.findViewById<TextView>(R.id.tv_preview_description)
        val messageView = itemView.findViewById<TextView>(R.id.textViewMessage1)
        val linkImage = itemView.findViewById<ImageView>(R.id.imageViewLp)
        val name = itemView.findViewById<TextView>(ViewIds.textViewName1)
        val message = itemView.findViewById<TextView>(ViewIds.textViewMessage1)
        val likeCount = itemView.findViewById<TextView>(ViewIds.textView_like_text)
        val commentCount = itemView.findViewById<TextView>(ViewIds.textView_comment_text)
        val profileImage = itemView.findViewById<CircleImageView>(ViewIds.imageViewProfile1)
        val likeLayout = itemView.findViewById<LinearLayout>(ViewIds.imageView_like_text)
        val commentLayout = itemView.findViewById<LinearLayout>(ViewIds.imageView_comment_text)
        val time = itemView.findViewById<TextView>(ViewIds.textView_time_text)
        val optionsButton = itemView.findViewById<ImageButton>(ViewIds.imageButton_options_text)
        val userComment = itemView.findViewById<TextView>(ViewIds.textViewUserComment_text)
        val userCommentComment = itemView.findViewById<TextView>(ViewIds.textViewUserComment_comment_text)
        val shareLayout = itemView.findViewById<LinearLayout>(R.id.imageButtonShare)
        init {
            previewLayout.setOnClickListener {
                mClickListener?.onLinkClick(adapterPosition)
            }
            titleView.setOnClickListener {
                mClickListener?.onLinkClick(adapterPosition)
            }
            descriptionView.setOnClickListener {
                mClickListener?.onLinkClick(adapterPosition)
            }
            linkImage.setOnClickListener {
                mClickListener?.onLinkClick(adapterPosition)
            }
            shareLayout.setOnClickListener {
                mClickListener?.onTextShareClick(adapterPosition)
            }
            likeLayout.setOnClickListener{
                mClickListener?.onTextLikeClick(adapterPosition)
            }
            commentLayout.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            commentCount.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            userComment.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            userComment.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            // This has the same ownership check as the text row: the delete and share menu appears
            // only when the signed-in uid equals the row's user_id.
            optionsButton.setOnClickListener{
                if (context!=null) {
                    val popup = PopupMenu(context, optionsButton)
                    //inflating menu from xml resource
                    popup.menuInflater.inflate(R.menu.poupup_menu_profile, popup.menu)
                    //adding click listener
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.delete -> {
                                mClickListener?.onDeleteClick(adapterPosition)
                            }
                            R.id.share -> {
                                mClickListener?.onTextMenuShareClick(adapterPosition)
                            }
                        }
                        true
                    }
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    val uid = currentUser?.uid.toString()

                    if (uid == arrayList.getOrNull(adapterPosition)?.user_id) {
                        //displaying the popup
                        popup.show()
                    } else {
                        return@setOnClickListener
                    }
                }
            }
        }
    }

    /**
     * Holds an image-post row. Sharing goes through onShareClick, and the menu share goes through
     * onMenuShareClick, not the text-row callbacks. A tap on the picture reports onImageClick.
     */
    inner class ImagePostViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val name = itemView.findViewById<TextView>(ViewIds.textViewName_chat)
        val message = itemView.findViewById<TextView>(ViewIds.textViewMessage_chat)
        val likeCount = itemView.findViewById<TextView>(ViewIds.textView_like_chat)
        val commentCount = itemView.findViewById<TextView>(ViewIds.textView_comment_chat)
        val profileImage = itemView.findViewById<CircleImageView>(ViewIds.imageViewProfile_image)
        val imageView = itemView.findViewById<ImageView>(ViewIds.imageViewImage_chat)
        val likeLayout = itemView.findViewById<LinearLayout>(ViewIds.imageView_like_chat)
        val commentLayout = itemView.findViewById<LinearLayout>(ViewIds.imageView_comment)
        val time = itemView.findViewById<TextView>(ViewIds.textView_time_chat)
        val optionsButton = itemView.findViewById<ImageButton>(ViewIds.imageButton_options_chat)
        val userComment = itemView.findViewById<TextView>(ViewIds.textViewUserComment_chat)
        val userCommentComment = itemView.findViewById<TextView>(ViewIds.textViewUserComment_comment_chat)
        val shareLayout = itemView.findViewById<LinearLayout>(R.id.imageButtonShare)
        init {
            shareLayout.setOnClickListener{
                mClickListener!!.onShareClick(adapterPosition)
            }
            likeLayout.setOnClickListener{
                mClickListener!!.onLikeClick(adapterPosition)
            }
            commentLayout.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            commentCount.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            userCommentComment.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            userComment.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            imageView.setOnClickListener{
                mClickListener!!.onImageClick(adapterPosition)
            }
            // The popup appears only for the author's own post. Its share entry reports
            // onMenuShareClick.
            optionsButton.setOnClickListener{
                if (context!=null) {
                    val popup = PopupMenu(context, optionsButton)
                    //inflating menu from xml resource
                    popup.menuInflater.inflate(R.menu.poupup_menu_profile, popup.menu)
                    //adding click listener
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.delete -> {
                                mClickListener?.onDeleteClick(adapterPosition)
                            }
                            R.id.share -> {
                                mClickListener?.onMenuShareClick(adapterPosition)
                            }
                        }
                        true
                    }
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    val uid = currentUser?.uid.toString()

                    if (uid == arrayList.getOrNull(adapterPosition)?.user_id) {
                        //displaying the popup
                        popup.show()
                    } else {
                        return@setOnClickListener
                    }
                }

            }
        }
    }

    /**
     * Holds a video-post row. The holder does not own the player: initVideoPlayer stores a
     * SimpleExoPlayer on the row's ModelProfile and attaches it to playerView. previewImage and
     * playImage sit over the player as a poster and play overlay until playback starts.
     */
    inner class VideoPostViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val name = itemView.findViewById<TextView>(R.id.textViewName_chat)
        val message = itemView.findViewById<TextView>(R.id.textViewMessage_chat)
        val likeCount = itemView.findViewById<TextView>(R.id.textView_like_chat)
        val commentCount = itemView.findViewById<TextView>(R.id.textView_comment_chat)
        val profileImage = itemView.findViewById<CircleImageView>(R.id.imageViewProfile_image)
        val likeLayout = itemView.findViewById<LinearLayout>(R.id.imageView_like_chat)
        val commentLayout = itemView.findViewById<LinearLayout>(R.id.imageView_comment)
        val time = itemView.findViewById<TextView>(R.id.textView_time_chat)
        val optionsButton = itemView.findViewById<ImageButton>(R.id.imageButton_options_chat)
        val userComment = itemView.findViewById<TextView>(R.id.textViewUserComment_chat)
        val userCommentComment = itemView.findViewById<TextView>(R.id.textViewUserComment_comment_chat)
        val shareLayout = itemView.findViewById<LinearLayout>(R.id.imageButtonShare)
        val playerView = itemView.findViewById<PlayerView>(R.id.exoplayer_chat)
        val previewImage = itemView.findViewById<ImageView>(R.id.imageViewPreview)
        val playImage = itemView.findViewById<ImageView>(R.id.imageViewPlay)
        init {
            // The share layout is INVISIBLE, not GONE, so it keeps its space in the row but cannot
            // be seen or tapped.
            shareLayout.visibility = View.INVISIBLE
            // Hiding both overlays right away gives instant feedback on the tap. The player
            // listener shows them again if playback pauses, ends or fails.
            previewImage.setOnClickListener{
                previewImage.visibility = View.GONE
                playImage.visibility = View.GONE
                playVideoAt(adapterPosition)
            }
            shareLayout.setOnClickListener{
                mClickListener!!.onShareClick(adapterPosition)
            }
            likeLayout.setOnClickListener{
                mClickListener!!.onLikeClick(adapterPosition)
            }
            commentLayout.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            commentCount.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            userCommentComment.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            userComment.setOnClickListener{
                mClickListener!!.onCommentClick(adapterPosition)
            }
            optionsButton.setOnClickListener{
                if (context!=null) {
                    val popup = PopupMenu(context, optionsButton)
                    //inflating menu from xml resource
                    popup.menuInflater.inflate(R.menu.poupup_menu_profile, popup.menu)
                    //adding click listener
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.delete -> {
                                mClickListener?.onDeleteClick(adapterPosition)
                            }
                            R.id.share -> {
                                mClickListener?.onMenuShareClick(adapterPosition)
                            }
                        }
                        true
                    }
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    val uid = currentUser?.uid.toString()

                    if (uid == arrayList.getOrNull(adapterPosition)?.user_id) {
                        //displaying the popup
                        popup.show()
                    } else {
                        return@setOnClickListener
                    }
                }

            }
        }
    }

    /**
     * Holds the loading row. It is nested, not inner, because it needs no adapter state, and bind
     * leaves it untouched.
     */
    class LoadingViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView){
        val progressBar = itemView.findViewById<ProgressBar>(ViewIds.progressBarLoading)
    }
    /**
     * Holds the profile header. Taps on the Facebook icon or text report onProfileClick. The edit
     * layout reports onEditProfileClick; its safe call skips the listener when the inflated layout
     * has no view with that id.
     */
    inner class ProfileHeaderViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView){
        val profileImage = itemView.findViewById<CircleImageView>(ViewIds.imageViewProfile_profileimage)
        val name = itemView.findViewById<TextView>(ViewIds.textViewProfileName)
        val teamName = itemView.findViewById<TextView>(ViewIds.textViewProfileTeamName)
        val teamPicture = itemView.findViewById<ImageView>(ViewIds.imageViewTeamPictureProfile)
        val facebookIcon = itemView.findViewById<ImageView>(ViewIds.imageViewLinkFacebook)
        val facebookText = itemView.findViewById<TextView>(ViewIds.textViewLinkFacebook)
        val editLayout = itemView.findViewById<LinearLayout>(R.id.imageViewEditProfile)
        init{
            facebookIcon.setOnClickListener {
                mClickListener?.onProfileClick()
            }
            editLayout?.setOnClickListener{
                mClickListener?.onEditProfileClick(adapterPosition)
            }
            facebookText.setOnClickListener{
                mClickListener?.onProfileClick()
            }
        }
    }

    /**
     * Reported rows have no views to fill. Their bind branch only releases a player the row may
     * still hold.
     */
    class ReportedViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView){}

    /**
     * Deleted rows work the same way as reported rows: nothing to show, only a player to release.
     */
    class DeletedViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView){}

    /**
     * This row appears when the first load fails. Unlike the other holders, its button is wired to
     * PostEmptyClickListener instead of a call into mClickListener.
     */
    inner class RetryViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView){
        val retryButton = itemView.findViewById<Button>(ViewIds.buttonRetryProfileLoad)
        init {
            retryButton.setOnClickListener(PostEmptyClickListener)
        }
    }

    /**
     * The position reported to onLoadMoreClick is this button row's own index in arrayList.
     */
    inner class LoadMoreViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView){
        val loadMoreButton = itemView.findViewById<Button>(ViewIds.buttonLoadMore)
        init {
            loadMoreButton.setOnClickListener {
                mClickListener?.onLoadMoreClick(adapterPosition)
            }
        }
    }
    /**
     * Shown when the profile has no posts. The button reports onNewPostClick, which takes no
     * position.
     */
    inner class EmptyViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView){
        val createPostButton = itemView.findViewById<Button>(ViewIds.buttonCreateFirstPost)
        init {
            createPostButton.setOnClickListener {
                mClickListener?.onNewPostClick()
            }
        }
    }

    /**
     * Ad rows hold both a banner AdView inside adContainer and a UnifiedNativeAdView. Bind shows
     * one and hides the other. Each native asset view is registered once, at creation.
     * bindNativeAd can then reach them through the view's getters, and the ads SDK knows which
     * views belong to the ad. The MediaView cast throws if ad_media is some other view type.
     */
    class AdViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView){
        val adView = itemView.findViewById<AdView>(R.id.adView)
        val adContainer = itemView.findViewById<ConstraintLayout>(R.id.constrainLayoutAdmob)
        val nativeAdView = itemView.findViewById<UnifiedNativeAdView>(R.id.ad_view)
        init {
            nativeAdView.mediaView = nativeAdView.findViewById<View>(R.id.ad_media) as MediaView
            nativeAdView.headlineView = nativeAdView.findViewById(R.id.ad_headline)
            nativeAdView.bodyView = nativeAdView.findViewById(R.id.ad_body)
            nativeAdView.callToActionView = nativeAdView.findViewById(R.id.ad_call_to_action)
            nativeAdView.iconView = nativeAdView.findViewById(R.id.ad_icon)
            nativeAdView.priceView = nativeAdView.findViewById(R.id.ad_price)
            nativeAdView.starRatingView = nativeAdView.findViewById(R.id.ad_stars)
            nativeAdView.storeView = nativeAdView.findViewById(R.id.ad_store)
            nativeAdView.advertiserView = nativeAdView.findViewById(R.id.ad_advertiser)
        }
    }
    /**
     * Ids only matter if the owner enables stable ids. A post's id combines the time in seconds
     * with its id. For example, seconds 42 and id "p7" give "42p7".hashCode() widened to Long. Any
     * other row uses its seconds value directly, so two such rows with the same time share an id.
     */
    override fun getItemId(position: Int): Long {
        val modelProfile = arrayList[position]
        return if (modelProfile.isMessage){
            val itemId = (modelProfile.time.seconds.toString() + modelProfile.id)
            itemId.hashCode().toLong()
        }else {
            modelProfile.time.seconds }
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * The checks run in order and the first match wins. A message row becomes reported before
     * deleted, deleted before video, and video before text, link or image. Other rows are checked
     * in the order loading, ad, profile, load-more, fail, no-post. A row with none of these flags
     * falls through to the ad type.
     */
    override fun getItemViewType(position: Int): Int {
        val modelProfile = arrayList[position]
        return when {
            arrayList[position].isMessage -> {
                when {
                    modelProfile.is_report_block -> {
                        viewTypeReported
                    }
                    modelProfile.is_deleted -> {
                        viewTypeDeleted
                    }
                    modelProfile.is_video -> {
                        viewTypeVideo
                    }
                    modelProfile.reference == "" ->{
                        if (URLUtil.isValidUrl(modelProfile.text_new)) {
                            viewTypeLink
                        }else viewTypeText
                    }
                    else -> {
                        viewTypeImage
                    }
                }
            }
            arrayList[position].isLoadingUi -> {
                viewTypeLoading
            }
            arrayList[position].isAD -> {
                viewTypeAd
            }
            arrayList[position].isProfile -> {
                viewTypeProfile
            }
            arrayList[position].isLoadMore -> {
                viewTypeLoadMore
            }
            arrayList[position].isFail ->{
                viewTypeFirstLoadFail
            }
            arrayList[position].isNoPost ->{
                viewTypeNoPost
            }
            else -> {
                viewTypeAd
            }
        }
    }

    /**
     * Dispatches on holder.itemViewType. Each branch casts to the holder class that
     * onCreateViewHolder made for that type, so the two methods must keep the same type-to-holder
     * mapping. Video rows build their player here, and ad rows trigger ad loading here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentUser = FirebaseAuth.getInstance().currentUser
        var uid = currentUser?.uid.toString()
        val modelProfile = arrayList[position]


        // isSamePerson is true only when arrayListUserDetail is non-empty and the signed-in user
        // wrote this row. The later arrayListUserDetail[0] reads depend on that check.
        var isSamePerson = false
        if (arrayListUserDetail.isNotEmpty()) {
            if (uid == modelProfile.user_id) {
                isSamePerson = true
            }
        }
        when {
            holder.itemViewType == viewTypeText -> {
                // Times within a minute show at minute resolution. Times up to a week old show
                // relative to now, in abbreviated form. Older times show as a date with time.
                // Every post branch repeats this same formatting.
                val date = modelProfile.time.toDate()
                val dateFormat = DateUtils.getRelativeDateTimeString(Global.instance,
                        date.time, DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
                val viewHolder = holder as TextPostViewHolder
                // For the user's own posts, the name comes from the current profile detail, not
                // the name stored on the post. A renamed user therefore sees the new name on older
                // posts.
                if (arrayListUserDetail.isNotEmpty()) {
                    if (uid == modelProfile.user_id) {
                        viewHolder.name.text = arrayListUserDetail[0].name
                    } else {
                        viewHolder.name.text = modelProfile.name
                    }
                } else {
                    viewHolder.name.text = modelProfile.name
                }
                viewHolder.message.text = modelProfile.text_new
                // Text and link rows clamp negative counts to 0 before formatting, so count_like
                // -1 is shown as 0. Image and video rows pass the counts through unchanged.
                viewHolder.likeCount.text = Global.instance.formatCount(if (modelProfile.count_like<0) {0} else {modelProfile.count_like})
                viewHolder.commentCount.text = Global.instance.formatCount(if (modelProfile.count_comment<0) {0} else {modelProfile.count_comment})
                viewHolder.time.text = dateFormat
                // hide the comment preview when there is no comment
                if (modelProfile.last_comment == ""){
                    viewHolder.userComment.visibility = View.GONE
                    viewHolder.userCommentComment.visibility = View.GONE
                }else{
                    viewHolder.userComment.visibility = View.VISIBLE
                    viewHolder.userCommentComment.visibility = View.VISIBLE
                }
                // The last commenter's name follows the same rule as the author name. If the
                // signed-in user wrote that comment, their current profile name is shown.
                if (arrayListUserDetail.isNotEmpty()) {
                    if (uid == modelProfile.commented_user_id) {
                        viewHolder.userComment.text = arrayListUserDetail[0].name
                    } else {
                        viewHolder.userComment.text = modelProfile.commented_user
                    }
                } else {
                    viewHolder.userComment.text = modelProfile.commented_user
                }

                viewHolder.userCommentComment.text = modelProfile.last_comment
                // No picture is requested when profile_pic is empty. For the user's own posts, the
                // current profile picture replaces the stored one. override(50,50) has Glide
                // decode it at 50 by 50 pixels.
                if (modelProfile.profile_pic != "") {
                    if (isSamePerson){
                        val currentProfilePic = arrayListUserDetail[0].profile_pic
                        Glide.with(Global.instance)
                                .load(currentProfilePic)
                                .apply(RequestOptions()
                                    .placeholder(R.drawable.placeholder_profile)
                                        .override(50,50)
                                )
                                .into(viewHolder.profileImage)
                    }else{
                        Glide.with(Global.instance)
                                .load(modelProfile.profile_pic)
                                .apply(RequestOptions()
                                    .placeholder(R.drawable.placeholder_profile)
                                        .override(50,50)
                                )
                                .into(viewHolder.profileImage)
                    }
                }
                val liked = modelProfile.liked
                if (liked) {
                    // The background property setter needs API 16. Older devices use the
                    // deprecated setBackgroundDrawable for the same on and off drawables.
                    if (Build.VERSION.SDK_INT < 16) {
                        viewHolder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                    } else {
                        viewHolder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 16) {
                        viewHolder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                    } else {
                        viewHolder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                    }
                }
            }
            // Video rows fill the same author, message, comment and like views as image rows. They
            // then build the row's player if one is needed.
            holder.itemViewType == viewTypeVideo -> {
                val viewHolder = holder as VideoPostViewHolder
                val date = modelProfile.time.toDate()
                val dateFormat = DateUtils.getRelativeDateTimeString(Global.instance,
                        date.time, DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
                if (arrayListUserDetail.isNotEmpty()) {
                    if (uid == modelProfile.user_id) {
                        viewHolder.name.text = arrayListUserDetail[0].name
                    } else {
                        viewHolder.name.text = modelProfile.name
                    }
                } else {
                    viewHolder.name.text = modelProfile.name
                }
                // An empty caption removes the message view from the layout with GONE. The layout
                // then takes no space for a caption.
                if (modelProfile.text_new == "") {
                    viewHolder.message.text = modelProfile.text_new
                    viewHolder.message.visibility = View.GONE
                } else {
                    viewHolder.message.visibility = View.VISIBLE
                    viewHolder.message.text = modelProfile.text_new
                }
                // hide the comment preview when there is no comment
                if (modelProfile.last_comment == "") {
                    viewHolder.userComment.visibility = View.GONE
                    viewHolder.userCommentComment.visibility = View.GONE
                } else {
                    viewHolder.userComment.visibility = View.VISIBLE
                    viewHolder.userCommentComment.visibility = View.VISIBLE
                }
                if (arrayListUserDetail.isNotEmpty()) {
                    if (uid == modelProfile.commented_user_id) {
                        viewHolder.userComment.text = arrayListUserDetail[0].name
                    } else {
                        viewHolder.userComment.text = modelProfile.commented_user
                    }
                } else {
                    viewHolder.userComment.text = modelProfile.commented_user
                }
                viewHolder.userCommentComment.text = modelProfile.last_comment
                viewHolder.likeCount.text = Global.instance.formatCount(modelProfile.count_like)
                viewHolder.commentCount.text = Global.instance.formatCount(modelProfile.count_comment)
                viewHolder.time.text = dateFormat
                if (modelProfile.profile_pic != "") {
                    if (isSamePerson){
                        val currentProfilePic = arrayListUserDetail[0].profile_pic
                        Glide.with(Global.instance)
                                .load(currentProfilePic)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.placeholder_profile)
                                )
                                .into(viewHolder.profileImage)
                    }else{
                        Glide.with(Global.instance)
                                .load(modelProfile.profile_pic)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.placeholder_profile)
                                )
                                .into(viewHolder.profileImage)
                    }
                }
                // initVideoPlayer reads the row from holder.adapterPosition, not position. It
                // returns early when the row already has a player, so rebinding does not build a
                // second one.
                if (modelProfile.reference_video != "") {
                    initVideoPlayer(holder)
                }
                val liked = modelProfile.liked
                if (liked) {
                    if (Build.VERSION.SDK_INT < 16) {
                        viewHolder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                    } else {
                        viewHolder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 16) {
                        viewHolder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                    } else {
                        viewHolder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                    }
                }
            }
            // Image rows size the picture from stored dimensions before loading. This keeps the
            // row's height fixed while the image downloads.
            holder.itemViewType == viewTypeImage -> {
                val viewHolder = holder as ImagePostViewHolder

                val date = modelProfile.time.toDate()
                val dateFormat = DateUtils.getRelativeDateTimeString(Global.instance,
                        date.time, DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)

                if (arrayListUserDetail.isNotEmpty()) {
                    if (uid == modelProfile.user_id) {
                        viewHolder.name.text = arrayListUserDetail[0].name
                    } else {
                        viewHolder.name.text = modelProfile.name
                    }
                } else {
                    viewHolder.name.text = modelProfile.name
                }
                if (modelProfile.text_new == "") {
                    viewHolder.message.text = modelProfile.text_new
                    viewHolder.message.visibility = View.GONE
                } else {
                    viewHolder.message.visibility = View.VISIBLE
                    viewHolder.message.text = modelProfile.text_new
                }
                if (modelProfile.last_comment == ""){
                    viewHolder.userComment.visibility = View.GONE
                    viewHolder.userCommentComment.visibility = View.GONE
                }else {
                    viewHolder.userComment.visibility = View.VISIBLE
                    viewHolder.userCommentComment.visibility = View.VISIBLE
                }
                if (arrayListUserDetail.isNotEmpty()) {
                    if (uid == modelProfile.commented_user_id) {
                        viewHolder.userComment.text = arrayListUserDetail[0].name
                    } else {
                        viewHolder.userComment.text = modelProfile.commented_user
                    }
                } else {
                    viewHolder.userComment.text = modelProfile.commented_user
                }
                viewHolder.userCommentComment.text = modelProfile.last_comment
                viewHolder.likeCount.text = Global.instance.formatCount(modelProfile.count_like)
                viewHolder.commentCount.text = Global.instance.formatCount(modelProfile.count_comment)
                viewHolder.time.text = dateFormat
                if (modelProfile.profile_pic != "") {
                    if (isSamePerson){
                        val currentProfilePic = arrayListUserDetail[0].profile_pic
                        Glide.with(Global.instance)
                                .load(currentProfilePic)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.placeholder_profile)
                                )
                                .into(viewHolder.profileImage)
                    }else{
                        Glide.with(Global.instance)
                                .load(modelProfile.profile_pic)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.placeholder_profile)
                                )
                                .into(viewHolder.profileImage)
                    }
                }
                // The picture is only requested when the row has a storage reference.
                if (modelProfile.reference != "") {
                    val displayMetrics = context.resources.displayMetrics
                    val displayWidth = displayMetrics.widthPixels
                    val displayHeight = displayMetrics.heightPixels
                    val pictureHeight = modelProfile.picture_height
                    val gsReference = FirebaseStorage.getInstance().getReferenceFromUrl(FirebaseStorage.getInstance().reference.toString() + modelProfile.reference)
                    var placeHolder: Drawable
                    // A small placeholder stored with the post is shown while the full image
                    // loads. If the bytes fail to decode, decodeByteArray returns null and the
                    // drawable draws nothing. When no bytes are stored, a grey image resource is
                    // used instead.
                    val placeHolderBytes = modelProfile.image_placeholder
                    placeHolder = if (placeHolderBytes != null) {
                        val bitmap = BitmapFactory.decodeByteArray(placeHolderBytes.toBytes(), 0, placeHolderBytes.toBytes().size)
                        BitmapDrawable(context.resources,bitmap)
                    }else{
                        ResourcesCompat.getDrawable(context.resources, R.drawable.ic_grey_image, null)!!
                    }
                    // The image is cropped to the screen's shape when it is more than two screens
                    // tall. With an 1080 by 2160 screen and picture_height 5000, 5000 > 4320. The
                    // ratio becomes H,1080:2160, so a full-width view is 2160 pixels high and
                    // center-crops the picture.
                    if (pictureHeight > displayHeight * 2) { // taller than two screens: crop it to the screen's ratio
                        val params = viewHolder.imageView.layoutParams as ConstraintLayout.LayoutParams
                        params.dimensionRatio = "H," + displayWidth + ":" + displayHeight
                        viewHolder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        viewHolder.imageView.layoutParams = params
                        ImageLoader.with(viewHolder.imageView)
                                .load(gsReference)
                                .thumbnail(0.4f)
                                .apply(RequestOptions()
                                        .centerCrop()
                                        .dontAnimate()
                                        .placeholder(placeHolder)
                                )
                                .into(viewHolder.imageView)
                    } else {
                        // In the usual case the view takes the picture's own shape. For 1200 by
                        // 800, a 1080-pixel-wide view becomes 720 pixels high. thumbnail(0.4f)
                        // loads a 40 percent version alongside the full one.
                        val params = viewHolder.imageView.layoutParams as ConstraintLayout.LayoutParams
                        params.dimensionRatio = ("H," + modelProfile.picture_width
                                + ":" + modelProfile.picture_height)
                        viewHolder.imageView.layoutParams = params
                        ImageLoader.with(viewHolder.imageView)
                                .load(gsReference)
                                .thumbnail(0.4f)
                                .apply(
                                        RequestOptions().centerCrop()
                                                .dontAnimate()
                                                .placeholder(placeHolder)
                                )
                                .into(viewHolder.imageView)
                    }
                }
                val liked = modelProfile.liked
                if (liked) {
                    if (Build.VERSION.SDK_INT < 16) {
                        viewHolder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                    } else {
                        viewHolder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 16) {
                        viewHolder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                    } else {
                        viewHolder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                    }
                }
            }
            // The link preview is started through Anko's doAsync, which runs PostLinkPreviewLoader
            // off the main thread with this holder and row. It starts again on every bind of the
            // row, before the text fields are filled.
            holder.itemViewType == viewTypeLink -> {
                val viewHolder = holder as LinkPreviewViewHolder
                doAsync(task = PostLinkPreviewLoader(viewHolder, modelProfile))
                val date = modelProfile.time.toDate()
                val dateFormat = DateUtils.getRelativeDateTimeString(Global.instance,
                        date.time, DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
                if (arrayListUserDetail.isNotEmpty()) {
                    if (uid == modelProfile.user_id) {
                        viewHolder.name.text = arrayListUserDetail[0].name
                    } else {
                        viewHolder.name.text = modelProfile.name
                    }
                } else {
                    viewHolder.name.text = modelProfile.name
                }
                viewHolder.message.text = modelProfile.text_new
                viewHolder.likeCount.text = Global.instance.formatCount(if (modelProfile.count_like<0) {0} else {modelProfile.count_like})
                viewHolder.commentCount.text = Global.instance.formatCount(if (modelProfile.count_comment<0) {0} else {modelProfile.count_comment})
                viewHolder.time.text = dateFormat
                // hide the comment preview when there is no comment
                if (modelProfile.last_comment == ""){
                    viewHolder.userComment.visibility = View.GONE
                    viewHolder.userCommentComment.visibility = View.GONE
                }else{
                    viewHolder.userComment.visibility = View.VISIBLE
                    viewHolder.userCommentComment.visibility = View.VISIBLE
                }
                if (arrayListUserDetail.isNotEmpty()) {
                    if (uid == modelProfile.commented_user_id) {
                        viewHolder.userComment.text = arrayListUserDetail[0].name
                    } else {
                        viewHolder.userComment.text = modelProfile.commented_user
                    }
                } else {
                    viewHolder.userComment.text = modelProfile.commented_user
                }

                viewHolder.userCommentComment.text = modelProfile.last_comment
                if (modelProfile.profile_pic != "") {
                    if (isSamePerson){
                        val currentProfilePic = arrayListUserDetail[0].profile_pic
                        Glide.with(Global.instance)
                                .load(currentProfilePic)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.placeholder_profile)
                                        .override(50,50)
                                )
                                .into(viewHolder.profileImage)
                    }else{
                        Glide.with(Global.instance)
                                .load(modelProfile.profile_pic)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.placeholder_profile)
                                        .override(50,50)
                                )
                                .into(viewHolder.profileImage)
                    }
                }
                val liked = modelProfile.liked
                if (liked) {
                    if (Build.VERSION.SDK_INT < 16) {
                        viewHolder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                    } else {
                        viewHolder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 16) {
                        viewHolder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                    } else {
                        viewHolder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                    }
                }

            }
            // The loading row's progress bar needs no data, so nothing is bound.
            holder.itemViewType == viewTypeLoading -> {
                //loading animation

            }
            // A video post can become reported after it got a player. Its holder now has no
            // PlayerView, so the player is released and cleared. The saved position is zeroed in
            // case the row becomes a video row again.
            holder.itemViewType == viewTypeReported -> {

                var posObj = arrayList[holder.adapterPosition]
                //reset the video too
                if (posObj.is_video) {
                    if (posObj.simpleExoPlayer != null) {
                        arrayList[holder.adapterPosition].currentWindow = 0
                        arrayList[holder.adapterPosition].playbackPosition = 0
                        posObj = arrayList[holder.adapterPosition]
                        posObj.simpleExoPlayer?.release()
                        posObj.simpleExoPlayer = null

                    }
                }
            }
            // Deleted rows follow the same release steps as reported rows.
            holder.itemViewType == viewTypeDeleted -> {

                var posObj = arrayList[holder.adapterPosition]
                //reset the video too
                if (posObj.is_video) {
                    if (posObj.simpleExoPlayer != null) {
                        arrayList[holder.adapterPosition].currentWindow = 0
                        arrayList[holder.adapterPosition].playbackPosition = 0
                        posObj = arrayList[holder.adapterPosition]
                        posObj.simpleExoPlayer?.release()
                        posObj.simpleExoPlayer = null

                    }
                }
            }
            // The no-post, fail and load-more rows carry their behaviour in their holders'
            // listeners, so these branches bind nothing.
            holder.itemViewType == viewTypeNoPost -> {

            }
            holder.itemViewType == viewTypeFirstLoadFail -> {

            }
            holder.itemViewType == viewTypeLoadMore -> {

            }
            // The header reads from the row's own modelProfileDetail, not from
            // arrayListUserDetail. The Facebook link is shown or removed as a pair, following
            // isShowLinkAccountFb.
            holder.itemViewType == viewTypeProfile -> {
                val viewHolder = holder as ProfileHeaderViewHolder
                if (modelProfile.isShowLinkAccountFb){
                    viewHolder.facebookText.visibility = View.VISIBLE
                    viewHolder.facebookIcon.visibility = View.VISIBLE
                }else{
                    viewHolder.facebookText.visibility = View.GONE
                    viewHolder.facebookIcon.visibility = View.GONE
                }
                viewHolder.name.text = modelProfile.modelProfileDetail.name
                viewHolder.teamName.text = modelProfile.modelProfileDetail.club
                if (modelProfile.modelProfileDetail.profile_pic != "") {
                    Glide.with(Global.instance)
                        .load(modelProfile.modelProfileDetail.profile_pic)
                        .apply(RequestOptions()
                            .placeholder(R.drawable.placeholder_profile)
                        )
                        .into(viewHolder.profileImage)
                }
                // The club picture lives in Firebase Storage. It is resolved the same way as post
                // images and shows a background drawable until it loads.
                if (modelProfile.modelProfileDetail.club_pic != "") {
                    val gsReference = FirebaseStorage.getInstance().getReferenceFromUrl(FirebaseStorage.getInstance().reference.toString()
                            + modelProfile.modelProfileDetail.club_pic)

                    ImageLoader.with(Global.instance)
                            .load(gsReference)
                            .apply(RequestOptions()
                                .placeholder(R.drawable.goatbackground)
                            )
                            .into(viewHolder.teamPicture)

                }
            }
            // A row that already carries a native ad shows the native view bound to it. Otherwise
            // the banner container is shown and loadAd requests a banner.
            holder.itemViewType == viewTypeAd -> {

                val viewHolder = holder as AdViewHolder
                if (arrayList[position].nativeAd!=null){
                    viewHolder.adContainer.visibility = View.GONE
                    viewHolder.nativeAdView.visibility = View.VISIBLE

                    val nativeAd = arrayList[position].nativeAd!!
                    if (nativeAd!=null) {
                        bindNativeAd(nativeAd, viewHolder.nativeAdView)
                    }else{
                        loadAd(viewHolder)
                    }
                }else{
                    viewHolder.adContainer.visibility = View.VISIBLE
                    viewHolder.nativeAdView.visibility = View.GONE
                    loadAd(viewHolder)
                }
            }
            else -> {

                val viewHolder = holder as AdViewHolder
                if (arrayList[position].nativeAd!=null){
                    viewHolder.adContainer.visibility = View.GONE
                    viewHolder.nativeAdView.visibility = View.VISIBLE
                    val nativeAd = arrayList[position].nativeAd
                    if (nativeAd!=null) {
                        bindNativeAd(nativeAd, viewHolder.nativeAdView)
                    }else loadAd(viewHolder)
                }else{
                    viewHolder.adContainer.visibility = View.VISIBLE
                    viewHolder.nativeAdView.visibility = View.GONE
                    loadAd(viewHolder)
                }
            }
        }
    }



    /**
     * Maps each view type to its layout and holder class. Unknown types get the ad layout. Views
     * are inflated with attachToRoot false because RecyclerView attaches them itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == viewTypeText) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_text, parent, false)
            TextPostViewHolder(v)
        }else if (viewType == viewTypeImage) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_image, parent, false)
            ImagePostViewHolder(v)
        }else if (viewType == viewTypeVideo) {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_video, parent, false)
            VideoPostViewHolder(v)
        }else if (viewType == viewTypeLoading) {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_loading, parent, false)
            LoadingViewHolder(v)
        }else if (viewType == viewTypeAd) {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.native_ad_unit, parent, false)
            AdViewHolder(v)
        }else if (viewType == viewTypeProfile) {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_profileview, parent, false)
            ProfileHeaderViewHolder(v)
        }else if (viewType == viewTypeLink) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_link, parent, false)
            LinkPreviewViewHolder(v)
        }else if (viewType == viewTypeReported) {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_reported, parent, false)
            ReportedViewHolder(v)
        }else if (viewType == viewTypeDeleted) {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_deleted, parent, false)
            DeletedViewHolder(v)
        }else if (viewType == viewTypeNoPost) {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_no_post_to_show, parent, false)
            EmptyViewHolder(v)
        }else if (viewType == viewTypeLoadMore) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_load_more, parent, false)
            LoadMoreViewHolder(v)
        }else if (viewType == viewTypeFirstLoadFail){
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_first_load_fail, parent, false)
            RetryViewHolder(v)
        }else{

            val v = LayoutInflater.from(parent.context).inflate(R.layout.native_ad_unit, parent, false)
            AdViewHolder(v)
        }
    }

    /**
     * Called when the adapter is removed from its RecyclerView. Every video row that has a player
     * is paused, but the player is not released. isPreparing is reset, so the next playVideoAt
     * prepares the source again. shouldRelease is set to true.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        for (i in arrayList.indices){
            if (arrayList[i].is_video) {
                if (arrayList[i].simpleExoPlayer != null) {
                    arrayList[i].simpleExoPlayer?.playWhenReady = false
                    arrayList[i].simpleExoPlayer?.playWhenReady = false
                    arrayList[i].isPreparing = false
                    arrayList[i].shouldRelease = true
                }
            }
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }
    /**
     * Builds and attaches a player for a video row that has none, and sizes the player view from
     * the video's dimensions. Poster setup, the state listener and the initial seek wait for the
     * first layout, because they need the measured height. holder.adapterPosition must be valid
     * here, since arrayList[-1] throws.
     */
    fun initVideoPlayer(holder:RecyclerView.ViewHolder){
        if (holder.itemViewType == viewTypeVideo){
            val modelProfile = arrayList[holder.adapterPosition]
            val viewHolder = holder as VideoPostViewHolder
            // Each row gets at most one player. Rows with no reference_video never get one.
            if (modelProfile.simpleExoPlayer == null && modelProfile.reference_video != "") {
                val loadControl = DefaultLoadControl.Builder()
                        .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
                        .createDefaultLoadControl()
                // The player is stored on the ModelProfile, so it belongs to the row, not the
                // holder. It is released in onViewRecycled or by the reported and deleted bind
                // branches.
                modelProfile.simpleExoPlayer = SimpleExoPlayer.Builder(context)
                        .setLoadControl(loadControl)
                        .build()

                // The controller stays hidden until the listener sees STATE_READY and turns it on.
                viewHolder.playerView?.useController = false
                // A transparent shutter lets the area behind the surface show through before the
                // first frame is drawn.
                viewHolder.playerView?.setShutterBackgroundColor(Color.TRANSPARENT)
                viewHolder.playerView?.player = modelProfile.simpleExoPlayer
                val metrics = context.resources.displayMetrics
                val widthMetrics = metrics.widthPixels
                val heightMetrics = metrics.heightPixels
                val containerParams = viewHolder.playerView.layoutParams as ConstraintLayout.LayoutParams
                val widthContainer = widthMetrics
                // The height follows the video's shape. For a 1920 by 1080 video, a
                // 1080-pixel-wide view gets about 608 pixels of height.
                containerParams.dimensionRatio = ("H," + modelProfile.video_width + ":" + modelProfile.video_height)
                viewHolder.playerView.layoutParams = containerParams
                viewHolder.playerView.layoutParams = containerParams
                // The listener removes itself first, so the deferred setup runs once per call, on
                // the first layout after the ratio is applied.
                viewHolder.playerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Before API 16 the removal method had the older name
                        // removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            viewHolder.playerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        } else {
                            viewHolder.playerView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        }
                        val viewHeight =  viewHolder.playerView.height
                        val layoutParamsPreview = viewHolder.previewImage.layoutParams as ConstraintLayout.LayoutParams
                        val gsReference = FirebaseStorage.getInstance().getReferenceFromUrl(FirebaseStorage.getInstance().reference
                                .toString() +modelProfile.reference_video_preview)
                        var placeHolder: Drawable
                        val placeHolderBytes = modelProfile.video_preview_placeholder
                        placeHolder = if (placeHolderBytes != null) {
                            val bitmap = BitmapFactory.decodeByteArray(placeHolderBytes.toBytes(), 0, placeHolderBytes.toBytes().size)
                            BitmapDrawable(context.resources,bitmap)
                        }else{
                            ResourcesCompat.getDrawable(context.resources,R.drawable.ic_grey_image,null)!!
                        }
                        // A tall video is capped at 80 percent of the screen height. On a
                        // 2000-pixel-high screen the cap is 1600. A portrait 1080 by 1920 video on
                        // a 1080-pixel-wide view measures 1920, which is at least 1600. Its
                        // preview and container are set to 1600, and RESIZE_MODE_ZOOM fills the
                        // shorter box by cropping.
                        if (viewHeight.toDouble() >= (heightMetrics * 0.8)) { // tall video: cap it at 80% of the screen height
                            viewHolder.previewImage.scaleType = ImageView.ScaleType.CENTER_CROP
                            layoutParamsPreview.height = (heightMetrics * 0.8).toInt()
                            viewHolder.previewImage.layoutParams = layoutParamsPreview
                            containerParams.height = (heightMetrics*.8).toInt()
                            containerParams.width = widthContainer
                            viewHolder.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        }
                        // The poster comes from reference_video_preview, with the row's stored
                        // placeholder bytes shown while it loads.
                        ImageLoader.with(viewHolder.previewImage)
                                .load(gsReference)
                                .thumbnail(0.4f)
                                .apply(RequestOptions()
                                        .centerCrop()
                                        .dontAnimate()
                                        .placeholder(placeHolder)
                                )
                                .into(viewHolder.previewImage)
                        // The poster and play overlay show until the player reports playback.
                        viewHolder.previewImage.visibility = View.VISIBLE
                        viewHolder.playImage.visibility = View.VISIBLE
                        // The checks run in sequence, so later checks can undo earlier ones. In
                        // STATE_ENDED with playWhenReady still true, the first check hides the
                        // overlays and the ENDED check shows them again. While buffering, the
                        // overlays show only when paused.
                        modelProfile.simpleExoPlayer?.addListener(object : Player.EventListener {
                            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                                // The screen stays on only while playback is wanted and the player
                                // is neither idle nor ended.
                                viewHolder.playerView.keepScreenOn = !(playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) && playWhenReady
                                if (playWhenReady){
                                    viewHolder.previewImage.visibility = View.GONE
                                    viewHolder.playImage.visibility = View.GONE
                                }else{
                                    viewHolder.previewImage.visibility = View.VISIBLE
                                    viewHolder.playImage.visibility = View.VISIBLE
                                }
                                if (playbackState == Player.STATE_ENDED){
                                    // Setting both fields to -10 marks the end of playback.
                                    // playVideoAt and the seek below both treat that value as
                                    // "restart from the beginning".
                                    modelProfile.currentWindow = -10
                                    modelProfile.playbackPosition = -10
                                    viewHolder.previewImage.visibility = View.VISIBLE
                                    viewHolder.playImage.visibility = View.VISIBLE
                                    viewHolder.playerView?.useController = false
                                }
                                // Reaching READY enables the on-screen controller and clears any
                                // earlier error flag.
                                if (playbackState == Player.STATE_READY){
                                    viewHolder.playerView?.useController = true
                                    modelProfile.playError = false
                                }
                                if (playbackState == Player.STATE_IDLE){
                                    viewHolder.previewImage.visibility = View.VISIBLE
                                    viewHolder.playImage.visibility = View.VISIBLE
                                }
                                if (playbackState == Player.STATE_BUFFERING && !playWhenReady){
                                    modelProfile.playError = false
                                    viewHolder.previewImage.visibility = View.VISIBLE
                                    viewHolder.playImage.visibility = View.VISIBLE
                                }else if (playbackState == Player.STATE_BUFFERING){
                                    modelProfile.playError = false
                                    viewHolder.previewImage.visibility = View.GONE
                                    viewHolder.playImage.visibility = View.GONE
                                }
                            }
                            override fun onRepeatModeChanged(repeatMode: Int) {}
                            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
                            // Setting playError makes the next playVideoAt prepare the source
                            // again, even though isPreparing is still true.
                            override fun onPlayerError(error: ExoPlaybackException) {
                                modelProfile.playError = true
                                viewHolder.previewImage.visibility = View.VISIBLE
                                viewHolder.playImage.visibility = View.VISIBLE
                            }
                            override fun onPositionDiscontinuity(reason: Int) {}
                            override fun onSeekProcessed() {}
                            override fun onIsPlayingChanged(isPlaying: Boolean) {}
                            override fun onLoadingChanged(isLoading: Boolean) {}
                        })
                        // An ended video starts over. Otherwise the saved window and position are
                        // restored. Detach and recycle zero those fields, so a rebuilt player
                        // normally starts at 0.
                        if (modelProfile.currentWindow == -10){
                            modelProfile.simpleExoPlayer?.seekTo(0,0)
                        }else{
                            modelProfile.simpleExoPlayer?.seekTo(modelProfile.currentWindow, modelProfile.playbackPosition)
                        }
                    }
                })
            }
        }
    }
    /**
     * Rebuilds the player for a video row whose player was released on recycle. Any exception,
     * including an index failure for NO_POSITION, is logged and sent to Crashlytics, not thrown.
     * super is still called afterwards.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        try {
            val posObj = arrayList[holder.adapterPosition]
            if (posObj.is_video) {
                if (posObj.simpleExoPlayer == null) {
                    initVideoPlayer(holder)
                }
            }
        } catch (e: Exception) {
            Log.d("tag", e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        super.onViewAttachedToWindow(holder)
    }
    /**
     * Pauses a video row as it scrolls off screen. isPreparing is cleared, so the next playVideoAt
     * prepares the source again. With ExoPlayer's default prepare, that restarts the video from
     * the beginning. The zeroed fields matter only if the player is later rebuilt.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        try {
            val posObj = arrayList[holder.adapterPosition]
            if (posObj.is_video) {
                if (posObj.simpleExoPlayer != null) {

                    arrayList[holder.adapterPosition].currentWindow = 0
                    arrayList[holder.adapterPosition].playbackPosition = 0
                    arrayList[holder.adapterPosition].isPreparing = false
                    arrayList[holder.adapterPosition].simpleExoPlayer?.playWhenReady = false
                    arrayList[holder.adapterPosition].shouldRelease = true

                }
            }
        } catch (e: Exception) {
            Log.d("tag", e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * The banner view's tag records that a request was made. A recycled holder whose tag is true
     * returns at once instead of loading a new banner.
     */
    fun loadAd(holderTypeAd: AdViewHolder) {
        val currentTag = holderTypeAd.adView.tag
        if (currentTag is Boolean){
            if (currentTag){
                return
            }

        }
        // Any tag other than true leads here: null on a fresh view, or false. After the request is
        // sent, the tag is set to true.
        if (!(currentTag is Boolean)||!currentTag) {
            val adRequest = AdRequest.Builder()
                        .build()
            holderTypeAd.adView.loadAd(adRequest)
            holderTypeAd.adView.tag = true
        }
        // The listener is attached after each request. On the early return it is not reset,
        // because the first call already attached it.
        holderTypeAd.adView.adListener = PostAdListener(holderTypeAd)
    }

    /**
     * Copies the ad's assets into the views registered in AdViewHolder. The headline, body and
     * call to action are always set. Each optional asset that is null is hidden with INVISIBLE,
     * which keeps its space, so the layout does not shift between ads.
     */
    fun bindNativeAd(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        adView.mediaView?.setOnHierarchyChangeListener(PostImageChildListener())
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction
        // A missing icon hides the icon view. An ad with an icon shows its drawable.
        if (nativeAd.icon == null) {
            adView.iconView?.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }
        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE

        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }
        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }
        // The star rating is converted to a float for the RatingBar, and the view is shown only
        // when a rating exists.
        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE

        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }
        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }
        //setting the native ad to the view
        adView.setNativeAd(nativeAd)
    }

    /**
     * Releases the row's player and sets it to null when the holder is recycled. Resetting the
     * position means the player built on the next attach starts from the beginning. A removed
     * row has no position; the player left on its view is released once no item holds it.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        try {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) {
                val player = (holder as? VideoPostViewHolder)?.playerView?.player
                // Players are compared by reference identity. When the holder has no player, for
                // example a non-video holder, the safe call makes release a no-op.
                if (arrayList.none { it.simpleExoPlayer === player }) player?.release()
            } else if (arrayList[holder.adapterPosition].is_video){
                val posObj = arrayList[holder.adapterPosition]
                posObj.simpleExoPlayer?.release()
                posObj.simpleExoPlayer = null
                arrayList[holder.adapterPosition].currentWindow = 0
                arrayList[holder.adapterPosition].playbackPosition = 0
            }
        }catch (e: Exception){
            // Failures are logged and recorded in Crashlytics. super.onViewRecycled still runs
            // afterwards.
            Log.d("tag", e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        super.onViewRecycled(holder)
    }

}
