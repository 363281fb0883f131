/*
 * Drives a RecyclerView that shows one user's profile timeline from a list of ModelProfile
 * entries. getItemViewType sorts each entry into one of twelve integer row types,
 * onCreateViewHolder inflates the matching layout and holder for that type, and onBindViewHolder
 * fills the holder from the entry. Post rows are text, link, image or video; the other rows are
 * loading, ad, profile header, reported, deleted, no post, load more and first-load-failed. A
 * non-empty arrayListUserDetail supplies the name and picture for every post row. Each video entry
 * keeps its own SimpleExoPlayer, so the attach, detach, recycle and setupVideoPlayer paths create,
 * pause and release players on the list items, and playVideoAt plays one row and pauses every
 * other video entry.
 */
package com.ixsatia.goat.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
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
import com.google.android.gms.ads.AdListener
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
import java.util.ArrayList

/**
 * arrayList and arrayListUserDetail are kept as the caller's own list objects, so any change the
 * caller makes shows up on the next bind, and positions taken from holders index straight into
 * arrayList. context supplies display metrics, resources and the player builder. Global.instance
 * serves as the Context for Glide, DateUtils and drawables.
 */
class ProfileFeedAdapter2(private val arrayList: ArrayList<ModelProfile>, val context: Context, private val arrayListUserDetail: ArrayList<ModelProfileDetail>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only the click lambdas in the holders read this field, and they read it at tap time. It must
     * therefore be set before the first tap, not before the first bind; a tap before
     * setClickListener throws UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: ItemClickListener

    /**
     * Every callback receives the tapping holder's adapterPosition as it stands at tap time. That
     * value is RecyclerView.NO_POSITION (-1) while the row is being removed, so implementations
     * must check it before indexing a list.
     */
    interface ItemClickListener {

        /**
         * Raised by the like button of text and link rows; image and video rows raise
         * onMediaLikeClick instead.
         */
        fun onLikeClick(position: Int)
        /**
         * Raised only by the button in LoadMoreViewHolder.
         */
        fun onLoadMoreClick(position: Int)
        /**
         * Raised by the share button of image rows. The video row wires it too, but hides that
         * button in its init.
         */
        fun onMediaShareClick(position: Int)
        /**
         * Raised from four views in each text, link, image and video row: the comment button, the
         * comment count, and both last-comment lines.
         */
        fun onCommentClick(position: Int)
        /**
         * Raised by the preview container, title, description and image of a link row.
         */
        fun onLinkPreviewClick(position: Int)
        /**
         * Raised by the share button of text and link rows only.
         */
        fun onShareClick(position: Int)
        /**
         * Raised when the main picture of an image row is tapped.
         */
        fun onImageClick(position: Int)
        /**
         * Raised by the like button of image and video rows.
         */
        fun onMediaLikeClick(position: Int)
    }

    /**
     * Replaces any earlier listener. Existing holders need no rebinding, because their lambdas
     * read mClickListener on every tap.
     */
    fun setClickListener(aClickListener: ItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * Uses the banner AdView's tag as a per-view "already requested" flag. On the first call the
     * tag is not true, so the method sends one AdRequest, sets the tag to true and attaches the
     * listener. On every later call for the same holder it returns at the first check, so neither
     * the request nor the listener is repeated. A recycled holder keeps its tag, so it never
     * requests a second banner.
     */
    fun bindAdListener(holderTypeAd: NativeAdViewHolder) {

        if (holderTypeAd.adView.tag is Boolean && holderTypeAd.adView.tag as Boolean) {
            return
        }
        // The early return above has already handled a true tag, so every call that reaches this
        // line sends the request and sets the flag.
        if(!(holderTypeAd.adView.tag is Boolean && holderTypeAd.adView.tag as Boolean)){
            val adRequest = AdRequest.Builder().build()
            holderTypeAd.adView.loadAd(adRequest)
            holderTypeAd.adView.tag = true
        }
        // Runs only on the call that sent the request, so each AdView gets this listener once.
        holderTypeAd.adView.adListener = com.ixsatia.goat.adapter.ProfileFeedAdListener(holderTypeAd)

    }


    /**
     * Copies one UnifiedNativeAd into the asset views that NativeAdViewHolder registered in its
     * init. The casts below depend on those registrations: headline, body and advertiser are
     * TextViews, the call to action is a Button, the icon is an ImageView and the stars are a
     * RatingBar. Headline, body and call to action are set unconditionally. The five optional
     * assets are hidden with INVISIBLE when null, so the layout keeps their space. setNativeAd
     * runs last, after every asset view has its content.
     */
    fun populateNativeAd(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {

        val mediaView = adView.mediaView
        // The MediaView adds its own image child later; this hierarchy listener sets
        // adjustViewBounds on it as it arrives, so the image's bounds follow its aspect ratio.
        mediaView?.setOnHierarchyChangeListener(com.ixsatia.goat.adapter.ProfileFeedImageChildListener())
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction
        // A missing icon leaves an empty slot of the same size rather than collapsing the row.
        if (nativeAd.icon == null) {
            adView.iconView?.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }
        // The same null-to-INVISIBLE rule as the icon; the text is set only when a price exists,
        // so a hidden view may still hold an earlier ad's price.
        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }
        // Handled like price: shown and filled only when the ad names a store.
        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        // starRating is a Double in the SDK and is narrowed to Float for the RatingBar.
        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar)
                    .rating = nativeAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }
        // Same pattern as the other optional text assets.
        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }
        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd)
    }

    // Retry button click does nothing here
    internal inner class ProfileFeedEmptyClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            return
        }
    }

    /**
     * Installed on the native ad's MediaView by populateNativeAd. It reacts only to ImageView
     * children; any other child view is left untouched.
     */
    inner class ProfileFeedImageChildListener : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View, child: View) {
            if (child is ImageView) {
                val imageView = child
                imageView.adjustViewBounds = true
            }
        }

        /**
         * Removals are ignored, so a removed ImageView keeps the adjustViewBounds value it was
         * given.
         */
        override fun onChildViewRemoved(parent: View?, child: View?) {
            return
        }
    }

    /**
     * `ProfileFeedAdListener` extends [AdListener] to gain access to ad
     * request events.
     */
    internal inner class ProfileFeedAdListener(private val holder: NativeAdViewHolder) : AdListener() {
        /**
         * The banner loads into the container, so on load, as on failure, the container is shown
         * and the empty native ad view is hidden.
         */
        override fun onAdLoaded() {
            super.onAdLoaded()
            // adapterPosition is read when the callback fires, not when the ad was bound. If rows
            // moved in between it can differ from the bound position, and it is -1 if the row is
            // gone.
            Global.instance.showSnackBar("Ad Loaded," +"" + " Position: ${holder.adapterPosition}")
            holder.adContainer.visibility = View.VISIBLE
            holder.nativeAdView.visibility = View.GONE
        }

        /**
         * errorCode is not read. The only visible difference from a successful load is the
         * snackbar text.
         */
        override fun onAdFailedToLoad(errorCode: Int) {
            holder.adContainer.visibility = View.VISIBLE
            holder.nativeAdView.visibility = View.GONE
            Global.instance.showSnackBar("Failed ad" + " Position: ${holder.adapterPosition}")
        }

    }

    // text post
    private val typeText = 0
    // image post
    private val typeImage = 1
    // no message loading ui
    private val typeLoading = 2
    //advertisement
    private val typeAd = 3
    //profile only
    private val typeProfile = 4
    //reported
    private val typeReported = 5
    //deleted
    private val typeDeleted = 6
    //no post to show
    private val typeNoPost = 7
    //load more button
    private val typeLoadMore = 8
    //first load failed
    private val typeFailed = 9
    //link post
    private val typeLink = 10

    /**
     * Video post; at 11 it is the highest type value, so the types in use run 0 to 11.
     */
    private val typeVideo = 11

    /**
     * The four buffer values are in milliseconds and are passed in this order to
     * DefaultLoadControl in setupVideoPlayer. Playback keeps at least 2 s and at most 5 s
     * buffered, needs 1 s before the first start and 2 s after a rebuffer. The builder requires
     * the minimum to be at least both playback values and the maximum to be at least the minimum,
     * which 2000/5000/1000/2000 meets.
     */
    private val minBufferMs = 2_000
    private val maxBufferMs = 5_000
    private val bufferForPlaybackMs = 1_000
    private val bufferForPlaybackAfterRebufferMs = 2_000


    /**
     * Every list entry is one row, including placeholder entries such as loading, ad and load-more
     * rows.
     */
    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * Messages hash the decimal seconds followed by the id, so seconds 1000 and id "p7" hash the
     * string "1000p7" to an Int, which is widened to Long. Other entries use time.seconds
     * directly, so two non-message entries with equal seconds share an id. RecyclerView uses these
     * ids only when stable ids are turned on.
     */
    override fun getItemId(position: Int): Long {
        val profile = arrayList[position]
        return if (profile.isMessage) {
            (profile.time.seconds.toString() + profile.id.toString()).hashCode().toLong()
        } else {
            profile.time.seconds
        }
    }

    /**
     * The order of checks decides the type when several flags are set. A message that is both
     * reported and a video shows as reported, and a deleted video shows as deleted. For
     * non-messages, a loading entry wins over every other flag.
     */
    override fun getItemViewType(position: Int): Int {
        val profile = arrayList[position]
        return if (profile.isMessage) {
            when {
                profile.is_report_block -> {
                    typeReported
                }
                profile.is_deleted -> {
                    typeDeleted
                }
                profile.is_video -> {
                    typeVideo
                }
                profile.reference == "" -> {
                    if(URLUtil.isValidUrl(profile.text_new))typeLink else typeText
                }

                else -> {
                    typeImage
                }
            }
        } else {
            if (profile.isLoadingUi) {
                typeLoading
            } else {
                // Both isAD and the final fallback give typeAd, so a non-message entry with none
                // of these flags set is shown as an ad row.
                if(profile.isAD)typeAd else if (profile.isProfile){
                    typeProfile
                }else if(profile.isLoadMore){
                    typeLoadMore
                }else if(profile.isFail){
                    typeFailed
                }else if (profile.isNoPost){
                    typeNoPost
                }else{
                    typeAd

                }
            }

        }
    }

    // inner class extends RecyclerView.ViewHolder
    inner class TextPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameText: TextView = itemView.findViewById<View>(ViewIds.textViewName1) as TextView
        var messageText: TextView = itemView.findViewById<View>(ViewIds.textViewMessage1) as TextView
        var likeCountText: TextView = itemView.findViewById<View>(ViewIds.textView_like_text) as TextView
        var commentCountText: TextView = itemView.findViewById<View>(ViewIds.textView_comment_text) as TextView
        val profileImage: CircleImageView = itemView.findViewById<View>(ViewIds.imageViewProfile1) as CircleImageView
        val likeButton: LinearLayout = itemView.findViewById<View>(ViewIds.imageView_like_text) as LinearLayout
        private val commentButton: LinearLayout = itemView.findViewById<View>(ViewIds.imageView_comment_text) as LinearLayout
        var timeText: TextView = itemView.findViewById<View>(ViewIds.textView_time_text) as TextView
        var userCommentText: TextView = itemView.findViewById<View>(ViewIds.textViewUserComment_text) as TextView
        var userCommentCommentText: TextView = itemView.findViewById<View>(ViewIds.textViewUserComment_comment_text) as TextView
        private var shareButton: LinearLayout = itemView.findViewById<View>(R.id.imageButtonShare) as LinearLayout
        private var optionsButton: ImageButton = itemView.findViewById<View>(R.id.imageButton_options_text) as ImageButton

        init {

            optionsButton.visibility = View.INVISIBLE
            this.shareButton.setOnClickListener { mClickListener.onShareClick(adapterPosition) }
            this.likeButton.setOnClickListener { mClickListener.onLikeClick(adapterPosition) }
            this.commentButton.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.commentCountText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.userCommentCommentText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.userCommentText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }

        }
    }

    // inner class extends RecyclerView.ViewHolder
    inner class LinkPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val failedView: ConstraintLayout = itemView.findViewById<View>(R.id.constraintlayoutLinkPreviewFailed) as ConstraintLayout
        val loadingView: ConstraintLayout = itemView.findViewById<View>(R.id.constraintLayoutLinkPreviewLoading) as ConstraintLayout
        val linkPreview: ConstraintLayout = itemView.findViewById<View>(R.id.constraintLayoutLinkPreview) as ConstraintLayout
        val previewTitle: TextView = itemView.findViewById<View>(R.id.tv_preview_title) as TextView
        val previewDescription: TextView = itemView.findViewById<View>(R.id.tv_preview_description) as TextView
        private val linkMessageText: TextView = itemView.findViewById<View>(R.id.textViewMessage1) as TextView
        val previewImage: ImageView = itemView.findViewById<View>(R.id.imageViewLp) as ImageView
        var nameText: TextView = itemView.findViewById<View>(ViewIds.textViewName1) as TextView
        var messageText: TextView = itemView.findViewById<View>(ViewIds.textViewMessage1) as TextView
        var likeCountText: TextView = itemView.findViewById<View>(ViewIds.textView_like_text) as TextView
        var commentCountText: TextView = itemView.findViewById<View>(ViewIds.textView_comment_text) as TextView
        val profileImage: CircleImageView = itemView.findViewById<View>(ViewIds.imageViewProfile1) as CircleImageView
        val likeButton: LinearLayout = itemView.findViewById<View>(ViewIds.imageView_like_text) as LinearLayout
        private val commentButton: LinearLayout = itemView.findViewById<View>(ViewIds.imageView_comment_text) as LinearLayout
        var timeText: TextView = itemView.findViewById<View>(ViewIds.textView_time_text) as TextView
        var userCommentText: TextView = itemView.findViewById<View>(ViewIds.textViewUserComment_text) as TextView
        var userCommentCommentText: TextView = itemView.findViewById<View>(ViewIds.textViewUserComment_comment_text) as TextView
        private var shareButton: LinearLayout = itemView.findViewById<View>(R.id.imageButtonShare) as LinearLayout
        private var optionsButton: ImageButton = itemView.findViewById<View>(R.id.imageButton_options_text) as ImageButton

        init {

            optionsButton.visibility = View.INVISIBLE
            linkPreview.setOnClickListener { mClickListener.onLinkPreviewClick(adapterPosition) }
            previewTitle.setOnClickListener { mClickListener.onLinkPreviewClick(adapterPosition) }
            previewDescription.setOnClickListener { mClickListener.onLinkPreviewClick(adapterPosition) }
            previewImage.setOnClickListener { mClickListener.onLinkPreviewClick(adapterPosition) }
            this.shareButton.setOnClickListener { mClickListener.onShareClick(adapterPosition) }
            this.likeButton.setOnClickListener { mClickListener.onLikeClick(adapterPosition) }
            this.commentButton.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.commentCountText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.userCommentCommentText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.userCommentText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }

        }
    }


    // inner class extends RecyclerView.ViewHolder
    inner class ImagePostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameText: TextView = itemView.findViewById<View>(ViewIds.textViewName_chat) as TextView
        var messageText: TextView = itemView.findViewById<View>(ViewIds.textViewMessage_chat) as TextView
        var likeCountText: TextView = itemView.findViewById<View>(ViewIds.textView_like_chat) as TextView
        var commentCountText: TextView = itemView.findViewById<View>(ViewIds.textView_comment_chat) as TextView
        val profileImage: CircleImageView = itemView.findViewById<View>(ViewIds.imageViewProfile_image) as CircleImageView
        var imageView: ImageView = itemView.findViewById<View>(ViewIds.imageViewImage_chat) as ImageView
        val likeButton: LinearLayout = itemView.findViewById<View>(ViewIds.imageView_like_chat) as LinearLayout
        private val commentButton: LinearLayout = itemView.findViewById<View>(ViewIds.imageView_comment) as LinearLayout
        var timeText: TextView = itemView.findViewById<View>(ViewIds.textView_time_chat) as TextView
        var userCommentText: TextView = itemView.findViewById<View>(ViewIds.textViewUserComment_chat) as TextView
        var userCommentCommentText: TextView = itemView.findViewById<View>(ViewIds.textViewUserComment_comment_chat) as TextView
        private var shareButton: LinearLayout = itemView.findViewById<View>(R.id.imageButtonShare) as LinearLayout
        private var optionsButton: ImageButton = itemView.findViewById<View>(R.id.imageButton_options_chat) as ImageButton

        init {

            optionsButton.visibility = View.INVISIBLE
            this.shareButton.setOnClickListener { mClickListener.onMediaShareClick(adapterPosition) }
            this.likeButton.setOnClickListener { mClickListener.onMediaLikeClick(adapterPosition) }
            this.commentButton.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.commentCountText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.userCommentCommentText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.userCommentText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.imageView.setOnClickListener { mClickListener.onImageClick(adapterPosition) }

        }
    }

    // inner class extends RecyclerView.ViewHolder
    inner class VideoPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameText: TextView = itemView.findViewById<View>(R.id.textViewName_chat) as TextView
        var messageText: TextView = itemView.findViewById<View>(R.id.textViewMessage_chat) as TextView
        var likeCountText: TextView = itemView.findViewById<View>(R.id.textView_like_chat) as TextView
        var commentCountText: TextView = itemView.findViewById<View>(R.id.textView_comment_chat) as TextView
        val profileImage: CircleImageView = itemView.findViewById<View>(R.id.imageViewProfile_image) as CircleImageView
        val likeButton: LinearLayout = itemView.findViewById<View>(R.id.imageView_like_chat) as LinearLayout
        private val commentButton: LinearLayout = itemView.findViewById<View>(R.id.imageView_comment) as LinearLayout
        var timeText: TextView = itemView.findViewById<View>(R.id.textView_time_chat) as TextView
        var userCommentText: TextView = itemView.findViewById<View>(R.id.textViewUserComment_chat) as TextView
        var userCommentCommentText: TextView = itemView.findViewById<View>(R.id.textViewUserComment_comment_chat) as TextView
        private var shareButton: LinearLayout = itemView.findViewById<View>(R.id.imageButtonShare) as LinearLayout
        private var optionsButton: ImageButton = itemView.findViewById<View>(R.id.imageButton_options_chat) as ImageButton
        var playerView: PlayerView = itemView.findViewById<View>(R.id.exoplayer_chat) as PlayerView
        val previewImage: ImageView = itemView.findViewById<View>(R.id.imageViewPreview) as ImageView
        val playButton: ImageView = itemView.findViewById<View>(R.id.imageViewPlay) as ImageView

        init {

            // An invisible view receives no touches, so the share listener wired below cannot fire
            // while this stays hidden.
            shareButton.visibility = View.INVISIBLE

            // Hides the overlay right away, before the player reports any state.
            // onPlayerStateChanged later shows or hides it again from playWhenReady and the
            // playback state.
            previewImage.setOnClickListener {
                previewImage.visibility = View.GONE
                playButton.visibility = View.GONE
                playVideoAt(adapterPosition)
            }

            optionsButton.visibility = View.INVISIBLE
            this.shareButton.setOnClickListener { mClickListener.onMediaShareClick(adapterPosition) }
            this.likeButton.setOnClickListener { mClickListener.onMediaLikeClick(adapterPosition) }
            this.commentButton.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.commentCountText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.userCommentCommentText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
            this.userCommentText.setOnClickListener { mClickListener.onCommentClick(adapterPosition) }
        }


    }

    /**
     * Nested rather than inner, so it cannot reach adapter members; the bind step does nothing for
     * this type.
     */
    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var progressBar: ProgressBar = itemView.findViewById(ViewIds.progressBarLoading)
    }

    /**
     * Row shown when the first load fails; its retry button is given
     * ProfileFeedEmptyClickListener, which does nothing on a tap.
     */
    inner class FirstLoadFailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var retryButton: Button = itemView.findViewById(ViewIds.buttonRetryProfileLoad)
        init{
            retryButton.setOnClickListener(com.ixsatia.goat.adapter.ProfileFeedEmptyClickListener)

        }
    }

    /**
     * Holds two ad presentations in one row: a banner AdView inside adContainer, and a
     * UnifiedNativeAdView. The bind step shows one and hides the other. Nested rather than inner,
     * so the adapter passes it into bindAdListener and populateNativeAd.
     */
    class NativeAdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val adView: AdView = itemView.findViewById<View>(R.id.adView) as AdView
        var adContainer: ConstraintLayout = itemView.findViewById<View>(R.id.constrainLayoutAdmob) as ConstraintLayout
        /**
         * Assigned once at the end of init; unifiedAdView is only a second name for the same view.
         */
        val nativeAdView : UnifiedNativeAdView
        val unifiedAdView: UnifiedNativeAdView
            get() = nativeAdView

        init {
            // This local shadows the unifiedAdView property inside init. Each assignment below
            // registers an asset view with the ad view, and populateNativeAd later casts these to
            // concrete widget types.
            val unifiedAdView = itemView.findViewById<View>(R.id.ad_view) as UnifiedNativeAdView
            unifiedAdView.mediaView = unifiedAdView.findViewById<View>(R.id.ad_media) as MediaView
            unifiedAdView.headlineView = unifiedAdView.findViewById(R.id.ad_headline)
            unifiedAdView.bodyView = unifiedAdView.findViewById(R.id.ad_body)
            unifiedAdView.callToActionView = unifiedAdView.findViewById(R.id.ad_call_to_action)
            unifiedAdView.iconView = unifiedAdView.findViewById(R.id.ad_icon)
            unifiedAdView.priceView = unifiedAdView.findViewById(R.id.ad_price)
            unifiedAdView.starRatingView = unifiedAdView.findViewById(R.id.ad_stars)
            unifiedAdView.storeView = unifiedAdView.findViewById(R.id.ad_store)
            unifiedAdView.advertiserView = unifiedAdView.findViewById(R.id.ad_advertiser)
            nativeAdView = unifiedAdView
        }
    }

    /**
     * The button reports the row's position at tap time through onLoadMoreClick.
     */
    inner class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var loadMoreButton: Button = itemView.findViewById(ViewIds.buttonLoadMore)
        init{
            loadMoreButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mClickListener.onLoadMoreClick(adapterPosition)
                }
            })
        }
    }

    /**
     * Filled from message.modelProfileDetail rather than from arrayListUserDetail.
     */
    inner class ProfileOnlyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val profileImage: CircleImageView = itemView.findViewById<View>(ViewIds.imageViewProfile_profileimage) as CircleImageView
        var nameText: TextView = itemView.findViewById<View>(ViewIds.textViewProfileName) as TextView
        var teamNameText: TextView = itemView.findViewById<View>(ViewIds.textViewProfileTeamName) as TextView
        val teamImage: ImageView = itemView.findViewById<View>(ViewIds.imageViewTeamPictureProfile) as ImageView

    }

    /**
     * These two rows show only their layouts; their bind step releases the player of a video post
     * that turned reported or deleted.
     */
    class ReportedViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    class DeletedViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    /**
     * The create-first-post button is hidden with GONE when the holder is built and nothing shows
     * it again, so the row is purely informative.
     */
    inner class NoPostViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private var createFirstPostButton: Button = itemView.findViewById(ViewIds.buttonCreateFirstPost)

        init {

            createFirstPostButton.visibility = View.GONE

        }

    }


    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each branch inflates with attachToRoot false, so the parent's layout params apply and
        // RecyclerView adds the view itself. typeAd and any unlisted type both build a
        // NativeAdViewHolder from native_ad_unit.
        return if (viewType == typeText) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_text, parent, false)
            TextPostViewHolder(view)
        } else if (viewType == typeImage) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_image, parent, false)
            ImagePostViewHolder(view)
        }else if (viewType == typeVideo) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_video, parent, false)
            VideoPostViewHolder(view)
        } else if (viewType == typeLoading) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_loading, parent, false)
            LoadingViewHolder(view)
        } else if (viewType == typeAd) {
            val menuItemLayoutView: View = LayoutInflater.from(parent.context).inflate(R.layout.native_ad_unit, parent, false)
            NativeAdViewHolder(menuItemLayoutView)
        } else if (viewType == typeProfile) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_profileview_only, parent, false)
            ProfileOnlyViewHolder(view)
        }else if (viewType == typeLink){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_link,parent,false)
            LinkPostViewHolder(view)
        }else if (viewType == typeReported){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_reported,parent,false)
            ReportedViewHolder(view)
        }else if (viewType == typeDeleted){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_deleted,parent,false)
            DeletedViewHolder(view)
        }else if (viewType == typeNoPost){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_no_post_to_show, parent, false)
            NoPostViewHolder(view)
        }else if (viewType == typeLoadMore){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_load_more, parent, false)
            LoadMoreViewHolder(view)
        }else if (viewType == typeFailed) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_profile_first_load_fail, parent, false)
            FirstLoadFailViewHolder(view)
        }else{
            val menuItemLayoutView: View = LayoutInflater.from(parent.context).inflate(R.layout.native_ad_unit, parent, false)
            NativeAdViewHolder(menuItemLayoutView)

        }
    }

    // binds the data to the TextView in each row
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // get data from arrayList at this position
        val message = arrayList[position]
        // Runs on every bind, whatever the row type.
        val myAuth = FirebaseAuth.getInstance()
        val myUser = myAuth.currentUser
        // With no signed-in user, uid is null and toString() yields the text "null", so the
        // commenter checks below compare against that string.
        val userId = myUser?.uid.toString()
        // holder.itemViewType is the type the holder was created for, so each cast below matches
        // the holder class chosen in onCreateViewHolder.
        if (holder.itemViewType == typeText) {
            val time = message.time
            val messageTime = time.toDate()
            // With minute resolution and a one-week transition, posts younger than a week read as
            // a relative span with the time of day added, and older posts as an absolute date and
            // time.
            val relativeTime = DateUtils.getRelativeDateTimeString(Global.instance, messageTime.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
            val textHolder = holder as TextPostViewHolder
            // While the detail list has entries, its first entry names every post row, whatever
            // name the message stores.
            if (arrayListUserDetail.isNotEmpty()) {
                textHolder.nameText.text = arrayListUserDetail[0].name
            } else {
                textHolder.nameText.text = message.name
            }
            textHolder.messageText.text = message.text_new
            // Text and link rows clamp negative counts to 0 before formatting; image and video
            // rows pass the stored counts unchanged.
            textHolder.likeCountText.text = Global.instance.formatCount(if (message.count_like < 0)0 else message.count_like)
            textHolder.commentCountText.text = Global.instance.formatCount(if (message.count_comment < 0)0 else message.count_comment)
            textHolder.timeText.text = relativeTime
            // An empty last_comment hides both comment lines. Their text is still written below,
            // so the views stay current if a rebind shows them again.
            if (message.last_comment == "") {
                textHolder.userCommentText.visibility = View.GONE
                textHolder.userCommentCommentText.visibility = View.GONE
            } else {
                textHolder.userCommentText.visibility = View.VISIBLE
                textHolder.userCommentCommentText.visibility = View.VISIBLE
            }

            if (arrayListUserDetail.isNotEmpty()) {
                // When the latest commenter is the signed-in user, the current profile name
                // replaces the commenter name stored on the message.
                textHolder.userCommentText.text = if (userId == message.commented_user_id) arrayListUserDetail[0].name else message.commented_user
            } else {
                textHolder.userCommentText.text = message.commented_user
            }

            textHolder.userCommentCommentText.text = message.last_comment
            // The check is on the message's picture even when the URL loaded comes from
            // arrayListUserDetail. With an empty message picture no request is made, and the view
            // keeps whatever it last showed.
            if (message.profile_pic != "") {
                if (arrayListUserDetail.isNotEmpty()) {
                    // override(50, 50) decodes the avatar at 50×50 px in text and link rows; image
                    // and video rows load it at the view's own size.
                    Glide.with(Global.instance).load(arrayListUserDetail[0].profile_pic).apply(RequestOptions().placeholder(R.drawable.placeholder_profile).override(50,50)).into(textHolder.profileImage)
                } else {
                    Glide.with(Global.instance).load(message.profile_pic).apply(RequestOptions().placeholder(R.drawable.placeholder_profile).override(50,50)).into(textHolder.profileImage)
                }
            }

            // Both SDK branches set the same drawable. setBackground exists only from API 16
            // (JELLY_BEAN), so older devices use setBackgroundDrawable.
            if (message.liked) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    textHolder.likeButton.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                } else {
                    textHolder.likeButton.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    textHolder.likeButton.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                } else {
                    textHolder.likeButton.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                }
            }

        } else if (holder.itemViewType == typeImage) {
            val time = message.time
            val messageTime = time.toDate()
            val relativeTime = DateUtils.getRelativeDateTimeString(Global.instance, messageTime.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
            val imageHolder = holder as ImagePostViewHolder
            if (arrayListUserDetail.isNotEmpty()) {
                imageHolder.nameText.text = arrayListUserDetail[0].name
            } else {
                imageHolder.nameText.text = message.name
            }

            // An empty caption collapses the message view with GONE instead of leaving an empty
            // line.
            if(message.text_new == ""){
                imageHolder.messageText.text = message.text_new
                imageHolder.messageText.visibility = View.GONE
            }else{
                imageHolder.messageText.visibility = View.VISIBLE
                imageHolder.messageText.text = message.text_new
            }
            if (message.last_comment == "") {
                imageHolder.userCommentText.visibility = View.GONE
                imageHolder.userCommentCommentText.visibility = View.GONE
            } else {
                imageHolder.userCommentText.visibility = View.VISIBLE
                imageHolder.userCommentCommentText.visibility = View.VISIBLE
            }

            if (arrayListUserDetail.isNotEmpty()) {
                imageHolder.userCommentText.text = if (userId == message.commented_user_id) arrayListUserDetail[0].name else message.commented_user
            } else {
                imageHolder.userCommentText.text = message.commented_user
            }
            imageHolder.userCommentCommentText.text = message.last_comment
            imageHolder.likeCountText.text = Global.instance.formatCount(message.count_like)
            imageHolder.commentCountText.text = Global.instance.formatCount(message.count_comment)
            imageHolder.timeText.text = relativeTime
            if (message.profile_pic != "") {
                if (arrayListUserDetail.isNotEmpty()) {
                    Glide.with(Global.instance).load(arrayListUserDetail[0].profile_pic).apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(imageHolder.profileImage)
                } else {
                    Glide.with(Global.instance).load(message.profile_pic).apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(imageHolder.profileImage)
                }
            }

            if (message.reference != "") {
                val displayMetrics = context.resources.displayMetrics
                val w = displayMetrics.widthPixels
                val h = displayMetrics.heightPixels
                val height = message.picture_height
                val storage = FirebaseStorage.getInstance()
                val rootReference = storage.reference
                val referenceString = rootReference.toString()
                val gsReferenceProfile = storage.getReferenceFromUrl(referenceString + message.reference)
                val imagePlaceholder = message.image_placeholder
                // A stored placeholder blob is decoded into a bitmap and shown until the real
                // picture arrives; without one, a grey drawable is used.
                val drawable = if(imagePlaceholder != null){
                    val bitmap = BitmapFactory.decodeByteArray(imagePlaceholder.toBytes(), 0, imagePlaceholder.toBytes().size)
                    BitmapDrawable(context.resources,bitmap)
                }else{
                    ResourcesCompat.getDrawable(context.resources, R.drawable.ic_grey_image, null)!!
                }

                // A picture taller than twice the screen height is boxed to the screen's own ratio
                // and center-cropped; otherwise the view takes the picture's stored ratio. On a
                // 1080×2340 screen, a 1000×5000 picture (5000 > 4680) gets "H,1080:2340", and a
                // 1000×1500 picture gets "H,1000:1500". The "H," prefix makes ConstraintLayout
                // derive the height from the width.
                if (height > h * 2) {
                    val imageLayout = imageHolder.imageView.layoutParams as ConstraintLayout.LayoutParams
                    "H,".plus(w).plus(":").plus(h).also { imageLayout.dimensionRatio = it }
                    imageHolder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    imageHolder.imageView.layoutParams = imageLayout

                    ImageLoader.with(imageHolder.imageView).load(gsReferenceProfile).thumbnail(0.4f)
                            .apply(RequestOptions()
                                    .fitCenter()
                                    .dontAnimate()
                                    .placeholder(drawable)
                            )
                            .into(imageHolder.imageView)

                } else {
                    val imageLayout = imageHolder.imageView.layoutParams as ConstraintLayout.LayoutParams
                    "H,".plus(message.picture_width).plus(":").plus(message.picture_height).also { imageLayout.dimensionRatio = it }
                    imageHolder.imageView.layoutParams = imageLayout
                    ImageLoader.with(imageHolder.imageView).load(gsReferenceProfile).thumbnail(0.4f)
                            .apply(RequestOptions().fitCenter().dontAnimate().placeholder(drawable))
                            .into(imageHolder.imageView)
                }
            }

            if (message.liked) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    imageHolder.likeButton.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                } else {
                    imageHolder.likeButton.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    imageHolder.likeButton.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                } else {
                    imageHolder.likeButton.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                }
            }

        } else if (holder.itemViewType == typeVideo) {
            val videoHolder = holder as VideoPostViewHolder
            val time = message.time
            val messageTime = time.toDate()
            val relativeTime = DateUtils.getRelativeDateTimeString(Global.instance, messageTime.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
            if (arrayListUserDetail.isNotEmpty()) {
                videoHolder.nameText.text = arrayListUserDetail[0].name
            } else {
                videoHolder.nameText.text = message.name
            }

            if(message.text_new == ""){
                videoHolder.messageText.text = message.text_new
                videoHolder.messageText.visibility = View.GONE
            }else{
                videoHolder.messageText.visibility = View.VISIBLE
                videoHolder.messageText.text = message.text_new
            }
            if (message.last_comment == "") {
                videoHolder.userCommentText.visibility = View.GONE
                videoHolder.userCommentCommentText.visibility = View.GONE
            } else {
                videoHolder.userCommentText.visibility = View.VISIBLE
                videoHolder.userCommentCommentText.visibility = View.VISIBLE
            }

            if (arrayListUserDetail.isNotEmpty()) {
                videoHolder.userCommentText.text = if (userId == message.commented_user_id) arrayListUserDetail[0].name else message.commented_user
            } else {
                videoHolder.userCommentText.text = message.commented_user
            }
            videoHolder.userCommentCommentText.text = message.last_comment
            videoHolder.likeCountText.text = Global.instance.formatCount(message.count_like)
            videoHolder.commentCountText.text = Global.instance.formatCount(message.count_comment)
            videoHolder.timeText.text = relativeTime
            if (message.profile_pic != "") {
                if (arrayListUserDetail.isNotEmpty()) {
                    Glide.with(Global.instance).load(arrayListUserDetail[0].profile_pic).apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(videoHolder.profileImage)
                } else {
                    Glide.with(Global.instance).load(message.profile_pic).apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(videoHolder.profileImage)
                }
            }

            //exoplayer
            if(message.reference_video != ""){
                setupVideoPlayer(holder)
            }

            if (message.liked) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    videoHolder.likeButton.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                } else {
                    videoHolder.likeButton.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    videoHolder.likeButton.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                } else {
                    videoHolder.likeButton.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                }
            }

        }else if (holder.itemViewType == typeLink) {
            // The preview is started before the text fields are filled, and it runs again on every
            // bind of this row.
            val time = message.time
            val linkHolder = holder as LinkPostViewHolder
            // ProfileFeedLinkPreviewLoader fetches and shows the preview in the background on every bind.
            doAsync(task = ProfileFeedLinkPreviewLoader(linkHolder, message))

            val messageTime = time.toDate()

            val relativeTime = DateUtils.getRelativeDateTimeString(Global.instance, messageTime.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
            if (arrayListUserDetail.isNotEmpty()) {
                linkHolder.nameText.text = arrayListUserDetail[0].name
            } else {
                linkHolder.nameText.text = message.name
            }
            linkHolder.messageText.text = message.text_new

            linkHolder.likeCountText.text = Global.instance.formatCount(if (message.count_like < 0)0 else message.count_like)
            linkHolder.commentCountText.text = Global.instance.formatCount(if (message.count_comment < 0)0 else message.count_comment)
            linkHolder.timeText.text = relativeTime
            if (message.last_comment == "") {
                linkHolder.userCommentText.visibility = View.GONE
                linkHolder.userCommentCommentText.visibility = View.GONE
            } else {
                linkHolder.userCommentText.visibility = View.VISIBLE
                linkHolder.userCommentCommentText.visibility = View.VISIBLE
            }

            if (arrayListUserDetail.isNotEmpty()) {
                linkHolder.userCommentText.text = if (userId == message.commented_user_id) arrayListUserDetail[0].name else message.commented_user
            } else {
                linkHolder.userCommentText.text = message.commented_user
            }
            linkHolder.userCommentCommentText.text = message.last_comment
            if (message.profile_pic != "") {
                if (arrayListUserDetail.isNotEmpty()) {
                    Glide.with(Global.instance).load(arrayListUserDetail[0].profile_pic).apply(RequestOptions().placeholder(R.drawable.placeholder_profile).override(50,50)).into(linkHolder.profileImage)
                } else {
                    Glide.with(Global.instance).load(message.profile_pic).apply(RequestOptions().placeholder(R.drawable.placeholder_profile).override(50,50)).into(linkHolder.profileImage)
                }
            }

            if (message.liked) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    linkHolder.likeButton.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                } else {
                    linkHolder.likeButton.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    linkHolder.likeButton.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                } else {
                    linkHolder.likeButton.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                }
            }
        }else if (holder.itemViewType == typeLoading) {
            // loading ui

        }else if (holder.itemViewType == typeReported) {
            // release the player of a video post that has been reported
            val reported = arrayList[holder.adapterPosition]
            if (reported.is_video && reported.simpleExoPlayer != null) {
                reported.currentWindow = 0
                reported.playbackPosition = 0
                arrayList[holder.adapterPosition]?.simpleExoPlayer?.release()
                arrayList[holder.adapterPosition]?.simpleExoPlayer = null
            }

        }else if (holder.itemViewType == typeDeleted) {
            // release the player of a video post that has been deleted
            val deleted = arrayList[holder.adapterPosition]
            // Same clean-up as the reported row, for a video entry marked deleted.
            if (deleted.is_video && deleted.simpleExoPlayer != null) {
                deleted.currentWindow = 0
                deleted.playbackPosition = 0
                arrayList[holder.adapterPosition]?.simpleExoPlayer?.release()
                arrayList[holder.adapterPosition]?.simpleExoPlayer = null
            }

        }else if (holder.itemViewType == typeNoPost){

        }else if (holder.itemViewType == typeFailed){

        }else if (holder.itemViewType == typeLoadMore){

        } else if(holder.itemViewType == typeProfile){
            val profileHolder = holder as ProfileOnlyViewHolder

            // The club name and the club picture both come from the profile detail attached to
            // this entry.
            profileHolder.nameText.text = message.modelProfileDetail.name
            profileHolder.teamNameText.text = message.modelProfileDetail.club

            if (message.modelProfileDetail.profile_pic != "") {
                Glide.with(Global.instance)
                        .load(message.modelProfileDetail.profile_pic)
                        .apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(profileHolder.profileImage)
            }
            // club_pic is a storage path resolved against the root reference, as with post
            // pictures.
            if (message.modelProfileDetail.club_pic != "") {
                val storage = FirebaseStorage.getInstance()
                val rootReference = storage.reference
                val referenceString = rootReference.toString()
                val gsClubStorageReference = storage.getReferenceFromUrl(referenceString + message.modelProfileDetail.club_pic)
                ImageLoader.with(Global.instance).load(gsClubStorageReference).apply(RequestOptions().placeholder(R.drawable.goatbackground)).into(profileHolder.teamImage)
            }

        }else if (holder.itemViewType == typeAd){
            val adHolder = holder as NativeAdViewHolder
            // With a native ad on the entry, the banner container is hidden and the native view is
            // filled. Without one, the banner container is shown and bindAdListener requests a
            // banner, but only the first time this AdView is bound.
            if (arrayList[position].nativeAd != null) {
                adHolder.adContainer.visibility = View.GONE
                adHolder.nativeAdView.visibility = View.VISIBLE
                val nativeAd = arrayList[position].nativeAd?: throw java.lang.NullPointerException()
                if (nativeAd == null) {
                    bindAdListener(adHolder)
                } else {
                    populateNativeAd(nativeAd, adHolder.unifiedAdView)
                }
            } else {
                adHolder.adContainer.visibility = View.VISIBLE
                adHolder.nativeAdView.visibility = View.GONE
                bindAdListener(adHolder)
            }

        }else{
            val adHolder = holder as NativeAdViewHolder
            if (arrayList[position].nativeAd != null) {
                adHolder.adContainer.visibility = View.GONE
                adHolder.nativeAdView.visibility = View.VISIBLE
                val nativeAd = arrayList[position].nativeAd
                if (nativeAd == null) {
                    bindAdListener(adHolder)
                } else {
                    populateNativeAd(nativeAd, adHolder.unifiedAdView)
                }
            } else {
                adHolder.adContainer.visibility = View.VISIBLE
                adHolder.nativeAdView.visibility = View.GONE
                bindAdListener(adHolder)
            }
        }
    }

    /**
     * Pauses every video entry's player and sets shouldRelease, but releases nothing here.
     * Clearing isPreparing makes playVideoAt prepare the media again on the next play.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        arrayList.forEach{
            if(it.is_video){
                if (it.simpleExoPlayer != null) {
                    it.simpleExoPlayer?.playWhenReady = false
                    it.simpleExoPlayer?.setPlayWhenReady(false)

                    it.isPreparing = false
                    it.shouldRelease = true


                }
            }
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Rebuilds the player for a video entry whose player was cleared by recycling, since
     * setupVideoPlayer returns at once when a player still exists. A position of -1 makes the list
     * lookup throw; the exception is logged and reported to Crashlytics, and attachment continues.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        try {
            val message = arrayList[holder.adapterPosition]
            if(message.is_video){
                if (message.simpleExoPlayer == null) {
                    setupVideoPlayer(holder)
                }
            }
        }catch (e: Exception){
            Log.d("tag","" + e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        super.onViewAttachedToWindow(holder)
    }

    /**
     * Pauses the entry's player and resets its saved window and position to 0, so the row starts
     * from the beginning when next played. Clearing isPreparing forces playVideoAt to prepare
     * again. Errors, including the -1 lookup on removed rows, are logged and reported rather than
     * thrown.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        try {
            val message = arrayList[holder.adapterPosition]
            if(message.is_video){
                if (message.simpleExoPlayer != null) {
                    message.currentWindow = 0
                    message.playbackPosition = 0
                    arrayList[holder.adapterPosition]?.isPreparing = false
                    arrayList[holder.adapterPosition]?.simpleExoPlayer?.playWhenReady = false
                    arrayList[holder.adapterPosition]?.shouldRelease = true
                }
            }
        }catch (e: Exception){
            Log.d("tag","" + e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Recycling releases the player and drops it from the item. onViewAttachedToWindow then builds
     * a new one through setupVideoPlayer. A removed row has no position; the player left on
     * its view is released once no item holds it.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        try{
            // A removed row cannot index the list, so the player is taken from the view instead.
            // The identity check against every entry keeps it alive if a list entry still owns it.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) {
                val player = (holder as? VideoPostViewHolder)?.playerView?.player
                if (arrayList.none { it.simpleExoPlayer === player }) player?.release()
                return super.onViewRecycled(holder)
            }
            // For a row that still has a position, the entry's player is released and dropped, and
            // its saved place reset to window 0, position 0.
            val message = arrayList[holder.adapterPosition]
            if(message.is_video){
                arrayList[holder.adapterPosition]?.simpleExoPlayer?.release()
                arrayList[holder.adapterPosition]?.simpleExoPlayer = null
                arrayList[holder.adapterPosition]?.currentWindow = 0
                arrayList[holder.adapterPosition]?.playbackPosition = 0
            }
        }catch(e: Exception){
            Log.d("tag","" + e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        super.onViewRecycled(holder)
    }

    /**
     * Only acts on video holders whose entry has a video reference and no player yet. It builds
     * the player with the buffer settings above, attaches it to the PlayerView with no controller,
     * sets the view's ratio from the stored video size, and then waits for the first layout pass.
     * That pass sizes the preview, loads the preview image, adds the player listener and seeks to
     * the saved place. The media itself is prepared only later, in playVideoAt.
     */
    fun setupVideoPlayer(holder: RecyclerView.ViewHolder){
        if(holder.itemViewType == typeVideo){
            val message = arrayList[holder.adapterPosition]
            val videoHolder = holder as VideoPostViewHolder


            //if player not already created
            if (message.simpleExoPlayer == null && message.reference_video != "") {

                val loadControl = DefaultLoadControl.Builder()
                        .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
                        .build()

                message.simpleExoPlayer = SimpleExoPlayer.Builder(context).setLoadControl(loadControl).build()

                // The controller stays off until the listener sees STATE_READY, and is turned off
                // again at STATE_ENDED.
                videoHolder.playerView.useController = false
                // A transparent shutter lets the preview image and row background show through
                // before the first frame is drawn.
                videoHolder.playerView.setShutterBackgroundColor(Color.TRANSPARENT)
                videoHolder.playerView.setPlayer(message.simpleExoPlayer)
                val displayMetrics = context.resources.displayMetrics
                val w = displayMetrics.widthPixels
                val h = displayMetrics.heightPixels
                val imageLayoutPlayer = videoHolder.playerView.layoutParams as ConstraintLayout.LayoutParams
                "H,".plus(message.video_width).plus(":").plus(message.video_height).also { imageLayoutPlayer.dimensionRatio = it }
                videoHolder.playerView.layoutParams = imageLayoutPlayer
                videoHolder.playerView.layoutParams = imageLayoutPlayer

                // The listener removes itself on its first call, so the body runs once per setup,
                // after the ratio above has produced a measured height.
                // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
                videoHolder.playerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            videoHolder.playerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        } else {
                            videoHolder.playerView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        }
                        val viewHeight = videoHolder.playerView.height
                        val imageLayoutImageView = videoHolder.previewImage.layoutParams as ConstraintLayout.LayoutParams

                        // This is the same params object as imageLayoutImageView, viewed as
                        // MarginLayoutParams, so setting its height changes the preview's params.
                        val marginPreview: ViewGroup.MarginLayoutParams = imageLayoutImageView

                        val storage = FirebaseStorage.getInstance()
                        val rootReference = storage.reference
                        val referenceString = rootReference.toString()
                        val gsReferenceVideoPreview = storage.getReferenceFromUrl(referenceString + message.reference_video_preview)
                        val videoPreviewPlaceholder = message.video_preview_placeholder
                        val drawable = if(videoPreviewPlaceholder != null){
                            val bitmap = BitmapFactory.decodeByteArray(videoPreviewPlaceholder.toBytes(), 0, videoPreviewPlaceholder.toBytes().size)
                            BitmapDrawable(context.resources,bitmap)
                        }else{
                            ResourcesCompat.getDrawable(context.resources, R.drawable.ic_grey_image, null)!!
                        }


                        // tall videos are limited to 80% of the screen height
                        if(viewHeight >= h * .8){

                            videoHolder.previewImage.scaleType = ImageView.ScaleType.CENTER_CROP
                            marginPreview.height = (h*.8).toInt()
                            videoHolder.previewImage.layoutParams = imageLayoutImageView
                            val marginPlayer: ViewGroup.MarginLayoutParams = imageLayoutPlayer
                            marginPlayer.height = (h*.8).toInt()
                            marginPlayer.width = w
                            videoHolder.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)


                        }



                        // The preview is center-cropped and shown with the decoded placeholder, or
                        // the grey drawable, until it loads.
                        ImageLoader.with(videoHolder.previewImage).load(gsReferenceVideoPreview).thumbnail(0.4f)
                                .apply(RequestOptions()
                                        .centerCrop()
                                        .dontAnimate()
                                        .placeholder(drawable))
                                .into(videoHolder.previewImage)
                        // The overlay is shown once setup finishes, so a freshly attached row
                        // waits for a tap on the preview.
                        videoHolder.previewImage.visibility = View.VISIBLE
                        videoHolder.playButton.visibility = View.VISIBLE

                        // Only the error and state callbacks do any work; the other overrides are
                        // empty.
                        message.simpleExoPlayer?.addListener(object : Player.EventListener{
                            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

                            }

                            override fun onRepeatModeChanged(repeatMode: Int) {

                            }

                            override fun onPositionDiscontinuity(reason: Int) {

                            }

                            override fun onLoadingChanged(isLoading: Boolean) {

                            }

                            override fun onSeekProcessed() {

                            }
                            // Setting playError makes playVideoAt prepare the media again even
                            // though isPreparing is still true.
                            override fun onPlayerError(error: ExoPlaybackException) {
                                message.playError = true

                                videoHolder.previewImage.visibility = View.VISIBLE
                                videoHolder.playButton.visibility = View.VISIBLE
                            }

                            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                                // The screen stays awake only while the player wants to play and
                                // is neither idle nor ended.
                                videoHolder.playerView.keepScreenOn = !(playbackState == Player.STATE_IDLE ||
                                        playbackState == Player.STATE_ENDED) && playWhenReady

                                // This first decision comes only from playWhenReady; the state
                                // checks below run afterwards in the same call and can override
                                // it. For example, ENDED with playWhenReady true first hides the
                                // overlay, then the ENDED branch shows it again.
                                if(playWhenReady){
                                    videoHolder.previewImage.visibility = View.GONE
                                    videoHolder.playButton.visibility = View.GONE

                                }else{
                                    videoHolder.previewImage.visibility = View.VISIBLE
                                    videoHolder.playButton.visibility = View.VISIBLE

                                }

                                if(playbackState == Player.STATE_ENDED){
                                    // marks the video to restart from the beginning
                                    message.currentWindow = - 10
                                    // setupVideoPlayer and playVideoAt both look for window -10
                                    // and seek to 0, 0 instead of the stored place.
                                    message.playbackPosition = -10L
                                    videoHolder.previewImage.visibility = View.VISIBLE
                                    videoHolder.playButton.visibility = View.VISIBLE
                                    videoHolder.playerView.useController = false

                                }

                                // Reaching READY is the only place the controller turns on and a
                                // past error is cleared.
                                if(playbackState == Player.STATE_READY){
                                    videoHolder.playerView.useController = true
                                    message.playError = false
                                }
                                if(playbackState == Player.STATE_IDLE){
                                    videoHolder.previewImage.visibility = View.VISIBLE
                                    videoHolder.playButton.visibility = View.VISIBLE
                                }

                                // Buffering while paused keeps the overlay visible; buffering
                                // while playing hides it, so the spinner area stays clear during
                                // playback.
                                if(playbackState == Player.STATE_BUFFERING && playWhenReady == false){

                                    message.playError = false
                                    videoHolder.previewImage.visibility = View.VISIBLE
                                    videoHolder.playButton.visibility = View.VISIBLE

                                } else if(playbackState == Player.STATE_BUFFERING){

                                    message.playError = false

                                    videoHolder.previewImage.visibility = View.GONE
                                    videoHolder.playButton.visibility = View.GONE

                                }

                            }


                        })

                        // The -10 window left by a finished video restarts it from the beginning;
                        // otherwise playback resumes at the stored window and position, which the
                        // detach and recycle paths reset to 0.
                        if (message.currentWindow == -10) {
                            message.simpleExoPlayer?.seekTo(0,0)

                        } else {
                            message.simpleExoPlayer?.seekTo(message.currentWindow, message.playbackPosition)
                        }

                    }
                })

            }

        }

    }

    /**
     * pos must be a valid index; -1 from a holder that is being removed throws
     * IndexOutOfBoundsException at the first lookup. After handling a finished video, the loop
     * walks every video entry: the one at pos is prepared if needed and set to play, and every
     * other video entry is paused. If the entry at pos is not a video, nothing is prepared and all
     * video entries are paused.
     */
    fun playVideoAt(pos: Int) {
        val message = arrayList[pos]
        if (message.currentWindow == -10) {
            message.simpleExoPlayer?.seekTo(0,0)
            message.currentWindow = 0
            message.playbackPosition = 0
        }

        // message and item are the same object when currentIndex equals pos.
        arrayList.forEachIndexed { currentIndex, item ->
            if(item.is_video){
                if (currentIndex == pos) {
                    // Prepares only on the first play after creation or a detach, or after an
                    // error, so repeated taps on a playing row do not reload the media.
                    if (message.playError || !item.isPreparing) {

                        val url = message.video_url
                        // The second argument is the user-agent string the data source sends with
                        // its requests.
                        val dataSourceFactory = DefaultDataSourceFactory(context, "exoplayer-codelab")

                        val fromUri: ProgressiveMediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url))
                        message.simpleExoPlayer?.prepare(fromUri)
                        item.isPreparing = true



                    }
                    // Runs even when no new preparation happened, so a tap on a paused row resumes
                    // it; with no player on the entry, this is a no-op.
                    item.simpleExoPlayer?.playWhenReady = true

                } else {
                    // Pausing every other video entry keeps at most one list player playing at a
                    // time.
                    item.simpleExoPlayer?.playWhenReady = false
                }
            }
        }
    }
}
