/*
 * Fills a RecyclerView from one shared list of ModelPost items, and each item's flags choose one
 * of ten row layouts: text, link preview, image, video, reported, deleted, loading, load more,
 * post card or ad. getItemViewType picks the type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it. For the signed-in user's own rows, the name and picture
 * come from the first profile-detail entry. Video rows keep their ExoPlayer, saved window and
 * position, and flags on the ModelPost itself, so the attach, detach and recycle callbacks,
 * setupVideoPlayer and playVideoAt all read and write that state through the list. Row clicks go
 * to the OnChatItemClickListener, mostly with the row's adapter position, so setClickListener has
 * to be called before the first click.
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
import android.widget.FrameLayout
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
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R
import com.ixsatia.goat.model.ModelPost
import com.ixsatia.goat.model.ModelProfileDetail

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.doAsync

/**
 * arrayList is read by index in every callback, so its order and size must match what the
 * RecyclerView was last told. Only index 0 of arrayListUserDetail is ever read, and only when the
 * list is not empty. context is used for the player, the popup menus, the data source and resource
 * lookups, while Glide and date formatting use Global.instance.
 */
class ChatAdapter(private val arrayList: ArrayList<ModelPost>, val context: Context, private val arrayListUserDetail: ArrayList<ModelProfileDetail>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The four buffer values are passed in this order to DefaultLoadControl.setBufferDurationsMs,
     * all in milliseconds: buffer at least 2 s and at most 5 s, start playback once 1 s is
     * buffered, and resume after a rebuffer once 2 s is buffered.
     */
    private val minBufferMs = 2000
    private val maxBufferMs = 5000
    private val bufferForPlaybackMs = 1000
    private val bufferForRebufferMs = 2000
    /**
     * The view type ids only need to be distinct. getItemViewType returns them, RecyclerView
     * passes the same value to onCreateViewHolder and later reports it as holder.itemViewType, and
     * onBindViewHolder branches on that value.
     */
    private val VIEW_TYPE_TEXT = 0
    private val VIEW_TYPE_IMAGE = 1
    private val VIEW_TYPE_LOADING = 2
    private val VIEW_TYPE_AD = 3
    /**
     * The video type is 9 even though it sits among 0 to 8. Only equality comparisons use these
     * numbers, so their order has no effect.
     */
    private val VIEW_TYPE_VIDEO = 9
    private val VIEW_TYPE_REPORTED = 4
    private val VIEW_TYPE_DELETED = 5
    private val VIEW_TYPE_LOAD_MORE = 6
    private val VIEW_TYPE_LINK_PREVIEW = 7
    private val VIEW_TYPE_POST = 8


    /**
     * Message rows hash the seconds of their timestamp joined with their id. For example, seconds
     * 42 and id "m1" give "42m1".hashCode(). Other rows use the timestamp seconds directly, so two
     * non-message rows with the same second get the same id. RecyclerView reads these ids only
     * when stable ids are enabled on the adapter.
     */
    override fun getItemId(position: Int): Long {
        return if (arrayList[position].isMessage) {
            (arrayList[position].time.seconds.toString() + arrayList[position].id).hashCode().toLong()
        }else{
            arrayList[position].time.seconds
        }

    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * The checks run in order, and the first match wins. A message that is both reported and
     * deleted shows as reported, and a deleted video shows as deleted. A non-video message with an
     * empty reference is text or a link preview. Any other non-empty reference makes it an image.
     */
    override fun getItemViewType(position: Int): Int {
        if (arrayList[position].isMessage) {
            return when {
                arrayList[position].is_report_block -> {
                    VIEW_TYPE_REPORTED
                }
                arrayList[position].is_deleted -> {
                    VIEW_TYPE_DELETED
                }
                arrayList[position].is_video -> {
                    VIEW_TYPE_VIDEO
                }
                // reference is compared with the empty string only. A message whose reference is
                // empty and whose video flag is false never reaches the image branch.
                arrayList[position].reference == "" -> {
                    if (URLUtil.isValidUrl(arrayList[position].text_new)){
                        VIEW_TYPE_LINK_PREVIEW
                    }else{
                        VIEW_TYPE_TEXT
                    }
                }
                else -> {
                    VIEW_TYPE_IMAGE

                }
            }
        }else {
            // For rows that are not messages, a loading placeholder takes priority, then the ad
            // flag, then load-more, then the post card.
            return if (arrayList[position].isLoadingUi) {
                VIEW_TYPE_LOADING
            } else {
                if (arrayList[position].isAD) {
                    VIEW_TYPE_AD
                }else if (arrayList[position].isLoadMore){
                    VIEW_TYPE_LOAD_MORE
                }
                else {
                    if (arrayList[position].isPost){
                        VIEW_TYPE_POST
                    }else {
                        // A non-message row with none of the loading, ad, load-more or post flags
                        // set falls back to the ad type. It is then bound by the ad branch in
                        // onBindViewHolder.
                        VIEW_TYPE_AD
                    }
                }
            }

        }
    }

    /**
     * The text, video, image and link-preview branches repeat the same steps for name, comment
     * preview, counts, time, profile picture, club picture and like background. A change to one of
     * these rules has to be made in each of those branches.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val post = arrayList[position]

        val user = FirebaseAuth.getInstance().currentUser
        // When nobody is signed in, user?.uid is null and toString() turns it into the text
        // "null". Every userId comparison below then tests against that text.
        var userId : String? = user?.uid.toString()

        when {
            holder.itemViewType == VIEW_TYPE_TEXT -> {
                val timestamp = post.time.toDate()
                // Shows times within the last week relative to now, in minute steps and in
                // abbreviated form. Older times fall back to a date string from DateUtils.
                val timeAgo = DateUtils.getRelativeDateTimeString(
                    Global.instance,
                    timestamp.time,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                )

                val holder = holder as TextMessageViewHolder

                // On the signed-in user's own rows, the name comes from the current profile-detail
                // entry, not from the copy stored on the post. With no profile detail loaded, the
                // post's own name is used.
                if(arrayListUserDetail.isNotEmpty()){
                    if(userId == post.user_id) {
                        holder.nameText.text = arrayListUserDetail[0].name
                    }else{
                        holder.nameText.text = post.name
                    }
                }else{
                    holder.nameText.text = post.name

                }


                holder.messageText.text = post.text_new

                var comment = post.last_comment

                // The commenter name and the comment text are shown or hidden together, based only
                // on last_comment. Both texts are still assigned below, even when hidden.
                if(comment == ""){
                    holder.userCommentText.visibility=View.GONE
                    holder.userCommentCommentText.visibility = View.GONE
                }else{
                    holder.userCommentText.visibility=View.VISIBLE
                    holder.userCommentCommentText.visibility = View.VISIBLE
                }

                // The commenter name uses the same rule as the author name, matched on
                // commented_user_id instead of user_id.
                if(arrayListUserDetail.isNotEmpty()){
                    if(userId == post.commented_user_id) {
                        holder.userCommentText.text = arrayListUserDetail[0].name
                    }else{
                        holder.userCommentText.text = post.commented_user
                    }
                }else{
                    holder.userCommentText.text = post.commented_user
                }

                holder.userCommentCommentText.text = post.last_comment

                // Negative counts are clamped before formatting, so a stored -1 is shown as
                // formatCount(0). Zero and positive counts pass through unchanged.
                var countLike = if (post.count_like<0) 0 else post.count_like
                holder.likeCountText.text = Global.instance.formatCount(countLike)
                var countComment = if (post.count_comment<0) 0 else post.count_comment
                holder.commentCountText.text = Global.instance.formatCount(countComment)
                holder.timeText.text = timeAgo

                // When the post has no profile picture, Glide.clear cancels any pending load into
                // the view and drops its image. This keeps a recycled row from showing the
                // previous row's picture.
                if (post.profile_pic != ""){
                    var url = post.profile_pic

                    // The own-profile URL replaces the post's URL only inside this non-empty
                    // check. An own post with an empty profile_pic therefore clears the image even
                    // when the profile detail has a picture.
                    if(arrayListUserDetail.isNotEmpty()){
                        if(userId == post.user_id) {
                            url =arrayListUserDetail[0].profile_pic
                        }
                    }

                    val glide = Glide.with(Global.instance)
                    val requestOptions = RequestOptions().placeholder(R.drawable.placeholder_profile)
                    glide.load(url).apply(requestOptions).into(holder.profileImage)
                } else {
                    Glide.with(Global.instance).clear(holder.profileImage)
                }

                // club_pic is a path relative to the storage root. The root reference's string
                // form plus the path is parsed back into a StorageReference, so a club_pic of
                // "clubs/a.png" becomes root + "clubs/a.png".
                if (post.club_pic != ""){
                    val storage = FirebaseStorage.getInstance()
                    val FBCloudFileLocation = storage.reference.toString()
                    val FBCloudFileLocationRef = FBCloudFileLocation+post.club_pic
                    val storageRef = storage.getReferenceFromUrl(FBCloudFileLocationRef)

                    val imageLoader = ImageLoader.fromContext(Global.instance)
                    val requestOptions = RequestOptions().placeholder(R.drawable.goatbackground)
                    imageLoader.load(storageRef).thumbnail(0.1f).apply(requestOptions).into(holder.clubImage)
                } else {
                    Glide.with(Global.instance).clear(holder.clubImage)
                }

                // Only a liked value of exactly true selects the "on" background. Any other value
                // selects "off", so every bind sets one of the two and no stale background
                // survives recycling.
                if (post.liked == true){
                    // Below API 16 the older setBackgroundDrawable is used, because the background
                    // property setter relies on View.setBackground, which first appears in API 16.
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                    }else{
                        holder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                    }
                }else{
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                    }else{
                        holder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                    }
                }
            }

            // Video rows bind the same fields as text rows. They also hide the message text when
            // it is empty and create a player when the post names a video file.
            holder.itemViewType == VIEW_TYPE_VIDEO -> {
                val holder = holder as VideoViewHolder

                val timestamp = post.time.toDate()
                val timeAgo = DateUtils.getRelativeDateTimeString(
                    Global.instance,
                    timestamp.time,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                )

                if(arrayListUserDetail.isNotEmpty()){
                    if(userId == post.user_id) {
                        holder.nameText.text = arrayListUserDetail[0].name
                    }else{
                        holder.nameText.text = post.name
                    }
                }else{
                    holder.nameText.text = post.name
                }

                // Unlike text rows, video rows hide the caption view when the text is empty, so a
                // video with no caption leaves no blank line.
                if(post.text_new == ""){
                    holder.messageText.visibility = View.GONE
                }else{
                    holder.messageText.visibility = View.VISIBLE
                }


                holder.messageText.text = post.text_new

                var comment = post.last_comment

                if(comment == ""){
                    holder.userCommentText.visibility=View.GONE
                    holder.userCommentCommentText.visibility = View.GONE
                }else{
                    holder.userCommentText.visibility=View.VISIBLE
                    holder.userCommentCommentText.visibility = View.VISIBLE
                }

                if(arrayListUserDetail.isNotEmpty()){
                    if(userId == post.commented_user_id) {
                        holder.userCommentText.text = arrayListUserDetail[0].name
                    }else{
                        holder.userCommentText.text = post.commented_user
                    }
                }else{
                    holder.userCommentText.text = post.commented_user
                }

                holder.userCommentCommentText.text = post.last_comment

                var countLike = if (post.count_like<0) 0 else post.count_like
                holder.likeCountText.text = Global.instance.formatCount(countLike)
                var countComment = if (post.count_comment<0) 0 else post.count_comment
                holder.commentCountText.text = Global.instance.formatCount(countComment)
                holder.timeText.text = timeAgo

                if (post.profile_pic != ""){
                    var url = post.profile_pic

                    if(arrayListUserDetail.isNotEmpty()){
                        if(userId == post.user_id) {
                            url =arrayListUserDetail[0].profile_pic
                        }
                    }

                    val glide = Glide.with(Global.instance)
                    val requestOptions = RequestOptions().placeholder(R.drawable.placeholder_profile)
                    glide.load(url).apply(requestOptions).into(holder.profileImage)
                } else {
                    Glide.with(Global.instance).clear(holder.profileImage)
                }

                if (post.club_pic != ""){
                    val storage = FirebaseStorage.getInstance()
                    val FBCloudFileLocation = storage.reference.toString()
                    val FBCloudFileLocationRef = FBCloudFileLocation+post.club_pic
                    val storageRef = storage.getReferenceFromUrl(FBCloudFileLocationRef)

                    val imageLoader = ImageLoader.fromContext(Global.instance)
                    val requestOptions = RequestOptions().placeholder(R.drawable.goatbackground)
                    imageLoader.load(storageRef).thumbnail(0.1f).apply(requestOptions).into(holder.clubImage)
                } else {
                    Glide.with(Global.instance).clear(holder.clubImage)
                }

                // setupVideoPlayer builds a player only if the post has none yet. Rebinding a row
                // whose post already holds a player leaves that player and its saved position as
                // they are.
                if(post.reference_video !=""){
                    setupVideoPlayer(holder)
                }

                if (post.liked == true){
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                    }else{
                        holder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                    }
                }else{
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                    }else{
                        holder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                    }
                }
            }

            // Image rows bind the shared fields and then size the picture view from the stored
            // picture dimensions before loading it.
            holder.itemViewType == VIEW_TYPE_IMAGE -> {
                val timestamp = post.time.toDate()
                val timeAgo = DateUtils.getRelativeDateTimeString(
                    Global.instance,
                    timestamp.time,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                )

                val holder = holder as ImageViewHolder

                if(arrayListUserDetail.isNotEmpty()){
                    if(userId == post.user_id) {
                        holder.nameText.text = arrayListUserDetail[0].name
                    }else{
                        holder.nameText.text = post.name
                    }
                }else{
                    holder.nameText.text = post.name
                }

                if(post.text_new == ""){
                    holder.messageText.visibility = View.GONE
                }else{
                    holder.messageText.visibility = View.VISIBLE
                }

                holder.messageText.text = post.text_new

                var comment = post.last_comment

                if(comment == ""){
                    holder.userCommentText.visibility=View.GONE
                    holder.userCommentCommentText.visibility = View.GONE
                }else{
                    holder.userCommentText.visibility=View.VISIBLE
                    holder.userCommentCommentText.visibility = View.VISIBLE
                }

                if(arrayListUserDetail.isNotEmpty()){
                    if(userId == post.commented_user_id) {
                        holder.userCommentText.text = arrayListUserDetail[0].name
                    }else{
                        holder.userCommentText.text = post.commented_user
                    }
                }else{
                    holder.userCommentText.text = post.commented_user
                }

                holder.userCommentCommentText.text = post.last_comment

                var countLike = if (post.count_like<0) 0 else post.count_like
                holder.likeCountText.text = Global.instance.formatCount(countLike)
                var countComment = if (post.count_comment<0) 0 else post.count_comment
                holder.commentCountText.text = Global.instance.formatCount(countComment)
                holder.timeText.text = timeAgo

                if (post.profile_pic != ""){
                    var url = post.profile_pic

                    if(arrayListUserDetail.isNotEmpty()){
                        if(userId == post.user_id) {
                            url =arrayListUserDetail[0].profile_pic
                        }
                    }

                    val glide = Glide.with(Global.instance)
                    val requestOptions = RequestOptions().placeholder(R.drawable.placeholder_profile)
                    glide.load(url).apply(requestOptions).into(holder.profileImage)
                } else {
                    Glide.with(Global.instance).clear(holder.profileImage)
                }

                if (post.club_pic != ""){
                    val storage = FirebaseStorage.getInstance()
                    val FBCloudFileLocation = storage.reference.toString()
                    val FBCloudFileLocationRef = FBCloudFileLocation+post.club_pic
                    val storageRef = storage.getReferenceFromUrl(FBCloudFileLocationRef)

                    val imageLoader = ImageLoader.fromContext(Global.instance)
                    val requestOptions = RequestOptions().placeholder(R.drawable.goatbackground)
                    imageLoader.load(storageRef).thumbnail(0.1f).apply(requestOptions).into(holder.clubImage)
                } else {
                    Glide.with(Global.instance).clear(holder.clubImage)
                }

                // The picture size is taken from the stored picture_width and picture_height, not
                // from the downloaded image. The layout ratio can therefore be set before any
                // bytes arrive, and the row does not jump when the image loads.
                if (post.reference != ""){
                    val metrics = context.resources.displayMetrics
                    val screenWidth = metrics.widthPixels
                    val screenHeight = metrics.heightPixels
                    val height = post.picture_height

                    val storage = FirebaseStorage.getInstance()
                    val FBCloudFileLocation = storage.reference.toString()
                    val FBCloudFileLocationRef = FBCloudFileLocation+post.reference
                    val storageRef = storage.getReferenceFromUrl(FBCloudFileLocationRef)

                    // A stored low-resolution preview, when present, is decoded into the
                    // placeholder. Otherwise a grey image resource is used. If the bytes do not
                    // decode, BitmapFactory returns null and the drawable has no bitmap.
                    val placeHolderBitmap = post.image_placeholder
                    val placeHolder = if (placeHolderBitmap!=null){
                        BitmapDrawable(context.resources,BitmapFactory.decodeByteArray(placeHolderBitmap.toBytes(),0,placeHolderBitmap.toBytes().size))
                    }else{
                        ResourcesCompat.getDrawable(context.resources, R.drawable.ic_grey_image,null)!!
                    }


                    // Very tall pictures are capped at the screen's own proportions and cropped.
                    // On a 1080x2340 screen, a picture 5000 high exceeds 4680, so the ratio
                    // becomes "H,1080:2340" with CENTER_CROP. A 1200x800 picture falls into the
                    // else branch with ratio "H,1200:800".
                    if (height > screenHeight * 2) {

                        val params: ConstraintLayout.LayoutParams = holder.postImage.getLayoutParams() as ConstraintLayout.LayoutParams
                        // A dimensionRatio starting with "H," tells ConstraintLayout to derive the
                        // height from the constrained width, using the width:height that follows.
                        params.dimensionRatio = "H," + screenWidth + ":" + screenHeight
                        holder.postImage.scaleType = ImageView.ScaleType.CENTER_CROP
                        holder.postImage.layoutParams = params
                        ImageLoader.fromView(holder.postImage).load(storageRef).thumbnail(0.4f).apply(
                            RequestOptions().fitCenter().dontAnimate().placeholder(
                                placeHolder)).into(holder.postImage)
                    } else {
                        val params: ConstraintLayout.LayoutParams = holder.postImage.getLayoutParams() as ConstraintLayout.LayoutParams
                        params.dimensionRatio = "H," + post.picture_width + ":" + post.picture_height
                        holder.postImage.layoutParams = params
                        ImageLoader.fromView(holder.postImage).load(storageRef).thumbnail(0.4f).apply(
                            RequestOptions().fitCenter().dontAnimate().placeholder(
                                placeHolder)).into(holder.postImage)
                    }
                }

                if (post.liked == true){
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                    }else{
                        holder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                    }
                }else{
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                    }else{
                        holder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                    }
                }
            }

            // Link-preview rows bind the same fields as text rows. The preview itself is handled
            // by PostLinkPreviewBinder.
            holder.itemViewType == VIEW_TYPE_LINK_PREVIEW -> {
                val holder = holder as LinkPreviewViewHolder

                // doAsync runs the block on an Anko background executor and passes its receiver on
                // to bindLinkPreview. The lines below run on the calling thread without waiting
                // for it.
                doAsync {
                    PostLinkPreviewBinder(holder, post).bindLinkPreview(this)
                }

                val timestamp = post.time.toDate()
                val timeAgo = DateUtils.getRelativeDateTimeString(
                    Global.instance,
                    timestamp.time,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                )

                if(arrayListUserDetail.isNotEmpty()){
                    if(userId == post.user_id) {
                        holder.nameText.text = arrayListUserDetail[0].name
                    }else{
                        holder.nameText.text = post.name
                    }
                }else{
                    holder.nameText.text = post.name
                }


                holder.messageText.text = post.text_new

                var comment = post.last_comment

                if(comment == ""){
                    holder.userCommentText.visibility=View.GONE
                    holder.userCommentCommentText.visibility = View.GONE
                }else{
                    holder.userCommentText.visibility=View.VISIBLE
                    holder.userCommentCommentText.visibility = View.VISIBLE
                }

                if(arrayListUserDetail.isNotEmpty()){
                    if(userId == post.commented_user_id) {
                        holder.userCommentText.text = arrayListUserDetail[0].name
                    }else{
                        holder.userCommentText.text = post.commented_user
                    }
                }else{
                    holder.userCommentText.text = post.commented_user
                }

                holder.userCommentCommentText.text = post.last_comment

                var countLike = if (post.count_like<0) 0 else post.count_like
                holder.likeCountText.text = Global.instance.formatCount(countLike)
                var countComment = if (post.count_comment<0) 0 else post.count_comment
                holder.commentCountText.text = Global.instance.formatCount(countComment)
                holder.timeText.text = timeAgo

                if (post.profile_pic != ""){
                    var url = post.profile_pic

                    if(arrayListUserDetail.isNotEmpty()){
                        if(userId == post.user_id) {
                            url =arrayListUserDetail[0].profile_pic
                        }
                    }

                    val glide = Glide.with(Global.instance)
                    val requestOptions = RequestOptions().placeholder(R.drawable.placeholder_profile)
                    glide.load(url).apply(requestOptions).into(holder.profileImage)
                } else {
                    Glide.with(Global.instance).clear(holder.profileImage)
                }

                if (post.club_pic != ""){
                    val storage = FirebaseStorage.getInstance()
                    val FBCloudFileLocation = storage.reference.toString()
                    val FBCloudFileLocationRef = FBCloudFileLocation+post.club_pic
                    val storageRef = storage.getReferenceFromUrl(FBCloudFileLocationRef)

                    val imageLoader = ImageLoader.fromContext(Global.instance)
                    val requestOptions = RequestOptions().placeholder(R.drawable.goatbackground)
                    imageLoader.load(storageRef).thumbnail(0.1f).apply(requestOptions).into(holder.clubImage)
                } else {
                    Glide.with(Global.instance).clear(holder.clubImage)
                }

                if (post.liked == true){
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                    }else{
                        holder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                    }
                }else{
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                    }else{
                        holder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                    }
                }
            }

            holder.itemViewType == VIEW_TYPE_POST -> {

                val holder = holder as PostViewHolder

                // Post card rows bind nothing here themselves. ProfileBinder is given the holder
                // on an Anko background task.
                doAsync {
                    ProfileBinder(holder).bind(this)
                }
            }

            // Loading and load-more rows need no binding. The load-more button's click is wired
            // once in LoadMoreViewHolder.
            holder.itemViewType == VIEW_TYPE_LOADING || holder.itemViewType == VIEW_TYPE_LOAD_MORE -> {
// LOADING

            }

            // Reported rows show a fixed layout. The only work done here is tearing down a player
            // left on the post.
            holder.itemViewType == VIEW_TYPE_REPORTED -> {

                // A post that is now reported may still hold a player from when it was a video
                // row. That player is passed to release() and dropped, and its saved position is reset
                // to 0.
                val post = arrayList[holder.adapterPosition]

                if(post!!.is_video){
                    if(post!!.simpleExoPlayer != null) {
                        post.currentWindow = 0
                        post.playbackPosition = 0

                        arrayList[holder.adapterPosition]?.simpleExoPlayer?.release()
                        arrayList[holder.adapterPosition]?.simpleExoPlayer = null
                    }
                }
            }

            // Deleted rows get the same player teardown as reported rows: the saved window and
            // position are reset, and the player is released and set to null.
            holder.itemViewType == VIEW_TYPE_DELETED -> {

                val post = arrayList[holder.adapterPosition]

                if(post!!.is_video){
                    if(post!!.simpleExoPlayer != null) {
                        post.currentWindow = 0
                        post.playbackPosition = 0

                        arrayList[holder.adapterPosition]?.simpleExoPlayer?.release()
                        arrayList[holder.adapterPosition]?.simpleExoPlayer = null
                    }
                }

            }

            else -> {
                val holder = holder as NativeAdViewHolder
                // A native ad already attached to the item is shown in the native view, and the
                // banner container is hidden. Without one, the banner container is shown and
                // setupAdListener loads a banner into it once per view.
                if(arrayList[position].nativeAd != null) {
                    holder.adLayout.visibility = View.GONE
                    holder.nativeAdView.visibility = View.VISIBLE

                    bindNativeAd(arrayList[position].nativeAd!!, holder.nativeAdView)
                }else{
                    holder.adLayout.visibility = View.VISIBLE
                    holder.nativeAdView.visibility = View.GONE
                    setupAdListener(holder)
                }
            }
        }
    }


    // CREATES VIEWHOLDERS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each type inflates its own layout. Any type not listed gets the ad layout, which matches
        // the ad fallback in getItemViewType and the else branch in onBindViewHolder.
        return when {
            viewType == VIEW_TYPE_TEXT -> {
                // attachToRoot is false because RecyclerView adds the item view to the parent
                // itself. The parent is still passed so that the layout's params are resolved
                // against it.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_chat_text, parent,false)!!
                TextMessageViewHolder(view)
            }
            viewType == VIEW_TYPE_IMAGE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_chat_image, parent,false)!!
                ImageViewHolder(view)
            }
            viewType == VIEW_TYPE_VIDEO -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_chat_video, parent,false)!!
                VideoViewHolder(view)
            }
            viewType == VIEW_TYPE_LOADING -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_chat_loading, parent, false)!!
             LoadingViewHolder(view)
            }
            viewType == VIEW_TYPE_AD -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.native_ad_unit, parent, false)!!
                NativeAdViewHolder(view)
            }
            viewType == VIEW_TYPE_REPORTED -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_chat_reported, parent, false)!!
                ReportedViewHolder(view)
            }
            viewType == VIEW_TYPE_DELETED -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_chat_deleted, parent, false)!!
                DeletedViewHolder(view)
            }
            viewType == VIEW_TYPE_LOAD_MORE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_chat_load_more, parent, false)!!
                LoadMoreViewHolder(view)
            }
            viewType == VIEW_TYPE_POST -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_chat_post, parent, false)!!
                PostViewHolder(view)
            }
            viewType == VIEW_TYPE_LINK_PREVIEW -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_post_link, parent, false)!!
                LinkPreviewViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.native_ad_unit, parent, false)!!
                NativeAdViewHolder(view)
            }

        }
    }

    /**
     * Every video post that has a player gets setPlayWhenReady(false). isPreparing is cleared so the next
     * playVideoAt prepares the source again, and shouldRelease is set.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Players are only paused here, not released. Posts without a player are skipped.
        for (post in arrayList){
            if(post.is_video){
                if(post.simpleExoPlayer != null) {
                    post.simpleExoPlayer?.setPlayWhenReady(false)
                    post?.simpleExoPlayer?.setPlayWhenReady(false)

                    post?.isPreparing = false
                    post?.shouldRelease = true
                }
            }
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * A video row coming back on screen after onViewRecycled set its player to null gets a new
     * player here. Holders of any other type are ignored inside setupVideoPlayer.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        try {
            var post = arrayList[holder.adapterPosition]
            if(post!!.is_video){
                if(post!!.simpleExoPlayer == null) {
                    setupVideoPlayer(holder)
                }
            }
        } catch (e: Exception) {
            // Any exception here, such as indexing with -1 when the holder no longer has an
            // adapter position, is logged and sent to Crashlytics. It is not rethrown, so the
            // superclass call still runs.
            Log.d("tag", ""+e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        super.onViewAttachedToWindow(holder)
    }

    /**
     * Scrolling a video off screen pauses it and resets its saved position to the start. The
     * player object itself is kept on the post. With isPreparing cleared, the next playVideoAt
     * prepares the source again.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        try {
            var post = arrayList[holder.adapterPosition]
            if(post!!.is_video) {
                if (post!!.simpleExoPlayer != null) {

                    post.currentWindow = 0
                    post.playbackPosition = 0

                    arrayList[holder.adapterPosition]?.isPreparing = false

                    arrayList[holder.adapterPosition]?.simpleExoPlayer?.setPlayWhenReady(false)

                    arrayList[holder.adapterPosition]?.shouldRelease = true

                }
            }
        } catch (e: Exception) {
            Log.d("tag", ""+e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * On recycle, the player is passed to release() and the reference is cleared, so
     * onViewAttachedToWindow builds a fresh one. A removed row has no position; the player left on
     * its view is released once no item holds it.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Reads adapterPosition before doing anything else, because a holder whose item was
        // removed reports NO_POSITION and cannot be looked up in the list.
        try {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) {
                val player = (holder as? VideoViewHolder)?.playerView?.player
                if (arrayList.none { it.simpleExoPlayer === player }) player?.release()
            } else if(arrayList[holder.adapterPosition]!!.is_video){
                arrayList[holder.adapterPosition]?.simpleExoPlayer?.release()
                arrayList[holder.adapterPosition]?.simpleExoPlayer = null
                arrayList[holder.adapterPosition]?.currentWindow = 0
                arrayList[holder.adapterPosition]?.playbackPosition = 0
            }
        } catch (e: Exception) {
            Log.d("tag", ""+e.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        super.onViewRecycled(holder)
    }


    /**
     * Builds a player only for a video holder whose post has no player yet and names a video file.
     * The work that needs the laid-out player height is deferred to the first global layout pass:
     * sizing the preview, loading it, adding the listener and seeking.
     */
    fun setupVideoPlayer(holder: RecyclerView.ViewHolder) {
        if (holder.itemViewType == VIEW_TYPE_VIDEO) {
            val post = arrayList[holder.adapterPosition]
            val holder = holder as VideoViewHolder

            if (post?.simpleExoPlayer == null) {
                if (post?.reference_video != "") {
                    // The builder applies the four buffer durations declared at the top of the
                    // class.
                    val loadControl = DefaultLoadControl.Builder().setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForRebufferMs)
                        .createDefaultLoadControl()

                    // The player is stored on the post, not on the holder. It therefore outlives
                    // view recycling until onViewRecycled or a reported or deleted bind releases
                    // it and sets the field to null.
                    post?.simpleExoPlayer =  SimpleExoPlayer.Builder(context).setLoadControl(loadControl).build()

                    // The playback controls stay hidden until the player reaches STATE_READY,
                    // which turns them on in the listener below.
                    holder.playerView?.useController = false
                    holder.playerView?.setShutterBackgroundColor(Color.TRANSPARENT)
                    holder.playerView?.player = post?.simpleExoPlayer
                    val metrics = context.getResources().getDisplayMetrics()
                    val screenWidth = metrics.widthPixels
                    val screenHeight = metrics.heightPixels

                    val params: ConstraintLayout.LayoutParams =
                        holder.playerView.getLayoutParams() as ConstraintLayout.LayoutParams
                    // The player keeps the video's stored proportions, with the height derived
                    // from the width. A 1920x1080 video gets "H,1920:1080".
                    params.dimensionRatio =
                        "H," + post?.video_width + ":" + post?.video_height
                    holder.playerView.setLayoutParams(params)
                    holder.playerView.setLayoutParams(params)

                    // The player view's real height is only known after layout, so the code that
                    // depends on it waits for the next global layout pass.
                    holder.playerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(object :
                            ViewTreeObserver.OnGlobalLayoutListener {
                            @SuppressWarnings("deprecation")
                            override fun onGlobalLayout() {

                                // The listener removes itself on its first call, so the block runs
                                // once per player built. API 16 renamed the removal method, hence
                                // the two branches.
                                if (Build.VERSION.SDK_INT >= 16) {
                                    holder.playerView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this)
                                } else {

                                    holder.playerView.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this)
                                }
                                val height = holder.playerView.getHeight()

                                val previewParams: ConstraintLayout.LayoutParams =
                                    holder.previewImage.getLayoutParams() as ConstraintLayout.LayoutParams


                                // The preview still comes from reference_video_preview, a path
                                // relative to the storage root that is resolved the same way as
                                // club and post images.
                                val storage = FirebaseStorage.getInstance()
                                val FBCloudFileLocation = storage.reference.toString()
                                val FBCloudFileLocationRef =
                                    FBCloudFileLocation + post?.reference_video_preview
                                val storageRef = storage.getReferenceFromUrl(FBCloudFileLocationRef)

                                // Like the image row placeholder, the stored preview bytes are
                                // decoded when present, and otherwise a grey image is used.
                                val byteArray = post.video_preview_placeholder
                                val bitmap = if (byteArray!=null){
                                    BitmapDrawable(context.resources,BitmapFactory.decodeByteArray(byteArray.toBytes(),0,byteArray.toBytes().size))
                                }else{
                                    ResourcesCompat.getDrawable(
                                        context.resources,
                                        R.drawable.ic_grey_image,
                                        null
                                    )!!
                                }

                                // A player at least 80% of the screen tall is capped to that
                                // height, and its content is zoomed. On a 2000 px tall screen the
                                // cap is 1600, so a player measured at 1700 ends up 1600 tall with
                                // the preview at 1600 and the full screen width.
                                if (height >= screenHeight * 0.80) {
                                    holder.previewImage.scaleType =
                                        ImageView.ScaleType.CENTER_CROP
                                    previewParams.height = (screenHeight * 0.80).toInt()
                                    holder.previewImage.setLayoutParams(previewParams)

                                    // params is the same LayoutParams object that playerView
                                    // already holds. Its height and width are changed in place,
                                    // with no further setLayoutParams call.
                                    params.height = (screenHeight * 0.80).toInt()
                                    params.width = screenWidth
                                    holder.playerView.setResizeMode(
                                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                    )

                                }

                                ImageLoader.fromView(holder.previewImage)
                                    .load(storageRef)
                                    .thumbnail(0.4f)
                                    .apply(RequestOptions().centerCrop().dontAnimate().placeholder(bitmap))
                                    .into(  holder.previewImage)

                                // The preview and play icon cover the player until playback is
                                // requested. Tapping the preview starts playback through
                                // playVideoAt.
                                holder.previewImage.visibility = View.VISIBLE
                                holder.playImage.visibility = View.VISIBLE

                                // The listener captures this holder and this post. The state
                                // changes below update that holder's views and that post's flags.
                                post?.simpleExoPlayer?.addListener(object : Player.EventListener {
                                    override fun onLoadingChanged(isLoading: Boolean) {}

                                    override fun onIsPlayingChanged(isPlaying: Boolean) {

                                    }

                                    override fun onSeekProcessed() {
                                    }

                                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                                        // The screen is kept on only while playback is requested
                                        // and the player is neither idle nor ended. Pausing,
                                        // stopping or finishing lets the screen time out again.
                                        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && playWhenReady) {
                                            holder.playerView.setKeepScreenOn(true);
                                        } else {
                                            holder.playerView.setKeepScreenOn(false);
                                        }

                                        // The preview and play icon follow playWhenReady: hidden
                                        // while playing is requested, shown while paused. The
                                        // state checks that follow can override this.
                                        if (playWhenReady) {
                                            holder.previewImage.visibility =
                                                View.GONE
                                            holder.playImage.visibility = View.GONE
                                        } else {

                                            holder.previewImage.visibility =
                                                View.VISIBLE
                                            holder.playImage.visibility = View.VISIBLE
                                        }
                                        // On reaching the end, -10 is stored as the window and
                                        // position. playVideoAt and the first layout pass read -10
                                        // as a request to start again from 0 instead of seeking to
                                        // a saved spot.
                                        if (playbackState == Player.STATE_ENDED) {

                                            post.currentWindow=-10
                                            post?.playbackPosition = -10

                                            holder.previewImage.visibility =
                                                View.VISIBLE
                                            holder.playImage.visibility = View.VISIBLE

                                            holder.playerView?.setUseController(false)


                                        }

                                        // Reaching READY turns the controller on and clears any
                                        // earlier error. From then on, playVideoAt only resumes
                                        // the player instead of preparing it again.
                                        if (playbackState == Player.STATE_READY) {
                                            holder.playerView?.setUseController(true)
                                            post.playError = false
                                        }
                                        if (playbackState == Player.STATE_IDLE) {
                                            holder.previewImage.visibility =
                                                View.VISIBLE
                                            holder.playImage.visibility = View.VISIBLE
                                        }

                                        // While buffering, the preview is shown when playback is
                                        // paused and hidden when it is requested. Either way, the
                                        // error flag is cleared.
                                        if (playbackState == Player.STATE_BUFFERING && !playWhenReady) {
                                            post.playError = false

                                            holder.previewImage.visibility =
                                                View.VISIBLE
                                            holder.playImage.visibility = View.VISIBLE

                                        } else if (playbackState == Player.STATE_BUFFERING) {
                                            post.playError = false

                                            holder.previewImage.visibility =
                                                View.GONE
                                            holder.playImage.visibility = View.GONE
                                        }

                                    }

                                    override fun onRepeatModeChanged(repeatMode: Int) {
                                    }

                                    override fun onPositionDiscontinuity(value: Int) {
                                    }

                                    // The error flag makes the next playVideoAt prepare the source
                                    // again, even though isPreparing is still true. The preview
                                    // stays up until then.
                                    override fun onPlayerError(error: ExoPlaybackException) {

                                        post.playError = true
                                        holder.previewImage.visibility = View.VISIBLE
                                        holder.playImage.visibility = View.VISIBLE
                                    }
                                })

                                // A fresh player resumes from the saved window and position,
                                // unless the post last ended, in which case it starts at 0.
                                if(post.currentWindow==-10){
                                    post.simpleExoPlayer?.seekTo(0, 0)
                                }else
                                {
                                    post.simpleExoPlayer?.seekTo(
                                        post!!.currentWindow,
                                        post!!.playbackPosition
                                    )
                                }

                            }
                        })
                }
            }
        }
    }

// VIEWHOLDERS

    inner class TextMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The view ids belong to the text row layout. Only the fields used by onBindViewHolder are
         * public.
         */
        val nameText: TextView = itemView.findViewById<TextView>(R.id.textViewName1)
        val messageText: TextView = itemView.findViewById<TextView>(R.id.textViewMessage1)
        val likeCountText: TextView = itemView.findViewById<TextView>(R.id.textView_like_text)
        val commentCountText: TextView = itemView.findViewById<TextView>(R.id.textView_comment_text)
        val profileImage: CircleImageView = itemView.findViewById<CircleImageView>(R.id.imageViewProfile1)
        val clubImage: ImageView = itemView.findViewById<ImageView>(R.id.imageViewClubImage1)
        val likeLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageView_like_text)
        val commentLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageView_comment_text)
        val timeText: TextView = itemView.findViewById<TextView>(R.id.textView_time_text)
        val optionsButton: ImageButton = itemView.findViewById<ImageButton>(R.id.imageButton_options_text)
        val userCommentText: TextView = itemView.findViewById<TextView>(R.id.textViewUserComment_text)
        val userCommentCommentText: TextView = itemView.findViewById<TextView>(R.id.textViewUserComment_comment_text)
        private val shareLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageButtonShare)

        /**
         * Every listener reads adapterPosition at click time, not at bind time. A row removed
         * between layout and click reports NO_POSITION, and that -1 is passed on as is.
         */
        init {

            shareLayout.setOnClickListener {
                mClickListener?.onShareClick(adapterPosition)
            }

            profileImage.setOnClickListener {
                mClickListener?.onProfileClick(adapterPosition)
            }

            nameText.setOnClickListener {
                mClickListener?.onProfileClick(adapterPosition)
            }

            clubImage.setOnClickListener {
                mClickListener?.onClubImageClick(adapterPosition)
            }

            // Text rows report likes through onLikeClick. Video and image rows use
            // onLikeButtonClick instead.
            likeLayout.setOnClickListener {
                mClickListener?.onLikeClick(adapterPosition)
            }

            commentLayout.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            userCommentText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            userCommentCommentText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            commentCountText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            // The popup menu is inflated on every tap. Only the report item triggers a callback,
            // and returning true marks every item as handled.
            optionsButton.setOnClickListener {

                if (context == null) return@setOnClickListener
                val popupMenu = PopupMenu(context, optionsButton)

                popupMenu.menuInflater.inflate(R.menu.poupup_menu_post, popupMenu.menu)

                popupMenu.setOnMenuItemClickListener { item ->
                    if(item.getItemId()==(R.id.reportMenuPost)){
                        mClickListener?.onReportClick(adapterPosition)
                    }
                    true

                }
                popupMenu.show()
            }
        }
    }


    /**
     * The player view, preview image and play icon are used by setupVideoPlayer and its listener.
     * The other fields mirror the text row, with this layout's ids.
     */
    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById<TextView>(R.id.textViewName_chat)
        val messageText: TextView = itemView.findViewById<TextView>(R.id.textViewMessage_chat)
        val likeCountText: TextView = itemView.findViewById<TextView>(R.id.textView_like_chat)
        val commentCountText: TextView = itemView.findViewById<TextView>(R.id.textView_comment_chat)
        val profileImage: CircleImageView = itemView.findViewById<CircleImageView>(R.id.imageViewProfile_image)
        val clubImage: ImageView = itemView.findViewById<ImageView>(R.id.imageViewClubImage_chat)
        val likeLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageView_like_chat)
        val commentLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageView_comment)
        val timeText: TextView = itemView.findViewById<TextView>(R.id.textView_time_chat)
        val optionsButton: ImageButton = itemView.findViewById<ImageButton>(R.id.imageButton_options_chat)
        val userCommentText: TextView = itemView.findViewById<TextView>(R.id.textViewUserComment_chat)
        val userCommentCommentText: TextView = itemView.findViewById<TextView>(R.id.textViewUserComment_comment_chat)
        private val shareLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageButtonShare)
        val playerView: PlayerView =
            itemView.findViewById(R.id.exoplayer_chat)
        val previewImage: ImageView =
            itemView.findViewById(R.id.imageViewPreview)
        val playImage: ImageView = itemView.findViewById<ImageView>(R.id.imageViewPlay)

        init {
            // The share button keeps its space but is invisible, and its click does nothing, so
            // video rows offer no sharing.
            shareLayout.visibility = View.INVISIBLE

            shareLayout.setOnClickListener { }

            profileImage.setOnClickListener {
                mClickListener?.onProfileClick(adapterPosition)
            }

            clubImage.setOnClickListener {
                mClickListener?.onClubImageClick(adapterPosition)
            }

            nameText.setOnClickListener {
                mClickListener?.onProfileClick(adapterPosition)
            }

            likeLayout.setOnClickListener {
                mClickListener?.onLikeButtonClick(adapterPosition)
            }

            commentLayout.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            commentCountText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            userCommentText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            userCommentCommentText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            // Tapping the preview hides it and the play icon at once, before the player reports
            // any state. playVideoAt then starts this row and pauses every other video post.
            previewImage.setOnClickListener {

                previewImage.visibility = View.GONE
                playImage.visibility = View.GONE

                playVideoAt(adapterPosition)
            }

            optionsButton.setOnClickListener {

                if (context == null) return@setOnClickListener
                val popupMenu = PopupMenu(context, optionsButton)

                popupMenu.menuInflater
                    .inflate(R.menu.poupup_menu_post, popupMenu.menu)

                popupMenu.setOnMenuItemClickListener { item ->
                    if(item.getItemId()==(R.id.reportMenuPost)){
                        mClickListener?.onReportClick(adapterPosition)
                    }
                    true

                }
                popupMenu.show()

            }
        }

    }

    /**
     * Image rows report sharing through onImageShareClick and taps on the picture through
     * onImageClick. Their other clicks match the video row.
     */
    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById<TextView>(R.id.textViewName_chat)
        val messageText: TextView = itemView.findViewById<TextView>(R.id.textViewMessage_chat)
        val likeCountText: TextView = itemView.findViewById<TextView>(R.id.textView_like_chat)
        val commentCountText: TextView = itemView.findViewById<TextView>(R.id.textView_comment_chat)
        val profileImage: CircleImageView = itemView.findViewById<CircleImageView>(R.id.imageViewProfile_image)
        val clubImage: ImageView = itemView.findViewById<ImageView>(R.id. imageViewClubImage_chat)
        val postImage: ImageView =
            itemView.findViewById(R.id.imageViewImage_chat)

        val likeLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageView_like_chat)
        private val commentLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageView_comment)
        val timeText: TextView = itemView.findViewById<TextView>(R.id.textView_time_chat)
        val optionsButton: ImageButton = itemView.findViewById<ImageButton>(R.id.imageButton_options_chat)
        val userCommentText: TextView = itemView.findViewById<TextView>(R.id.textViewUserComment_chat)
        val userCommentCommentText: TextView = itemView.findViewById<TextView>(R.id.textViewUserComment_comment_chat)
        private val shareLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageButtonShare)

        init {
            shareLayout.setOnClickListener {
                mClickListener?.onImageShareClick(adapterPosition)
            }

            profileImage.setOnClickListener {
                mClickListener?.onProfileClick(adapterPosition)
            }

            clubImage.setOnClickListener {
                mClickListener?.onClubImageClick(adapterPosition)
            }

            nameText.setOnClickListener {
                mClickListener?.onProfileClick(adapterPosition)
            }

            likeLayout.setOnClickListener {
                mClickListener?.onLikeButtonClick(adapterPosition)
            }

            commentLayout.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            commentCountText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            userCommentText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            userCommentCommentText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            postImage.setOnClickListener {
                mClickListener?.onImageClick(adapterPosition)
            }

            optionsButton.setOnClickListener {

                if (context == null) return@setOnClickListener
                val popupMenu = PopupMenu(context, optionsButton)

                popupMenu.menuInflater
                    .inflate(R.menu.poupup_menu_post, popupMenu.menu)

                popupMenu.setOnMenuItemClickListener { item ->
                    if(item.getItemId()==(R.id.reportMenuPost)){
                        mClickListener?.onReportClick(adapterPosition)
                    }
                    true

                }
                popupMenu.show()
            }
        }
    }

    /**
     * A plain nested class with no reference to the adapter, since it registers no clicks and
     * needs no listener.
     */
    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val progressBar : ProgressBar = itemView.findViewById<ProgressBar>(R.id.progressBarLoading)
    }

    /**
     * Reported and deleted rows keep no view references. Their layouts are static, and their bind
     * branches touch only the post's player.
     */
    class ReportedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class DeletedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * An inner class so that it can reach the adapter's click listener. The button reports the
     * load-more row's own position.
     */
    inner class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val loadMoreButton : Button = itemView.findViewById<Button>(R.id.buttonLoadMore)
        init {
            loadMoreButton.setOnClickListener {
                mClickListener?.onLoadMoreClick(adapterPosition)
            }
        }
    }

        /**
         * A tap on the post card's layout calls onPostClick with no position.
         */
        inner class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val postLayout : ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.cl_post)
            val profileImage: CircleImageView = itemView.findViewById<CircleImageView>(R.id.imageViewProf)
            val clubImage: ImageView = itemView.findViewById<ImageView>(R.id.imageViewClub)

            init {
                postLayout.setOnClickListener{
                    mClickListener?.onPostClick()
                }
            }

        }

    /**
     * Besides the text-row fields, the holder exposes three layouts for the failed, loading and
     * ready states of the preview, plus the title, description and image of the preview.
     */
    inner class LinkPreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val failedLayout: ConstraintLayout = itemView.findViewById(R.id.constraintlayoutLinkPreviewFailed)

        val loadingLayout: ConstraintLayout = itemView.findViewById(R.id.constraintLayoutLinkPreviewLoading)

        val previewLayout: ConstraintLayout = itemView.findViewById(R.id.constraintLayoutLinkPreview)

        val titleText: TextView = itemView.findViewById(R.id.tv_preview_title)

        val descriptionText: TextView = itemView.findViewById(R.id.tv_preview_description)

        private val messageTextView: TextView = itemView.findViewById(R.id.textViewMessage1)


        val previewImage: ImageView = itemView.findViewById(R.id.imageViewLp)


        val nameText: TextView = itemView.findViewById<TextView>(R.id.textViewName1)
        val messageText: TextView = itemView.findViewById<TextView>(R.id.textViewMessage1)
        val likeCountText: TextView = itemView.findViewById<TextView>(R.id.textView_like_text)
        val commentCountText: TextView = itemView.findViewById<TextView>(R.id.textView_comment_text)
        val profileImage: CircleImageView = itemView.findViewById<CircleImageView>(R.id.imageViewProfile1)
        val clubImage: ImageView = itemView.findViewById<ImageView>(R.id.imageViewClubImage1)
        val likeLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageView_like_text)
        val commentLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageView_comment_text)
        val timeText: TextView = itemView.findViewById<TextView>(R.id.textView_time_text)
        val optionsButton: ImageButton = itemView.findViewById<ImageButton>(R.id.imageButton_options_text)
        val userCommentText: TextView = itemView.findViewById<TextView>(R.id.textViewUserComment_text)
        val userCommentCommentText: TextView = itemView.findViewById<TextView>(R.id.textViewUserComment_comment_text)
        private val shareLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.imageButtonShare)


        /**
         * Taps on the preview layout, its title, its description and its image all call
         * onLinkPreviewClick. The remaining clicks match the text row.
         */
        init {
            previewLayout.setOnClickListener {
                mClickListener?.onLinkPreviewClick(adapterPosition)
            }

            titleText.setOnClickListener {
                mClickListener?.onLinkPreviewClick(adapterPosition)
            }

            descriptionText.setOnClickListener {
                mClickListener?.onLinkPreviewClick(adapterPosition)
            }

            previewImage.setOnClickListener {
                mClickListener?.onLinkPreviewClick(adapterPosition)
            }

            shareLayout.setOnClickListener {
                mClickListener?.onShareClick(adapterPosition)
            }

            profileImage.setOnClickListener {
                mClickListener?.onProfileClick(adapterPosition)
            }

            nameText.setOnClickListener {
                mClickListener?.onProfileClick(adapterPosition)
            }

            clubImage.setOnClickListener {
                mClickListener?.onClubImageClick(adapterPosition)
            }

            likeLayout.setOnClickListener {
                mClickListener?.onLikeClick(adapterPosition)
            }

            commentLayout.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            userCommentText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            userCommentCommentText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            commentCountText.setOnClickListener {
                mClickListener?.onCommentClick(adapterPosition)
            }

            optionsButton.setOnClickListener {

                if (context == null) return@setOnClickListener
                val popupMenu = PopupMenu(context, optionsButton)

                popupMenu.menuInflater.inflate(R.menu.poupup_menu_post, popupMenu.menu)

                popupMenu.setOnMenuItemClickListener { item ->
                    if(item.getItemId()==(R.id.reportMenuPost)){
                        mClickListener?.onReportClick(adapterPosition)
                    }
                    true

                }
                popupMenu.show()
            }
        }
    }

    /**
     * The banner view's tag, set to true, records that a request has already been made for this
     * view. On the first bind the tag is null, so the ad is loaded and the tag set. Later binds of
     * the same recycled view return here and do not request again.
     */
    fun setupAdListener(holderTypeAd: NativeAdViewHolder) {
        if (holderTypeAd.adView.tag != null && holderTypeAd.adView.tag is Boolean && (holderTypeAd.adView.tag as Boolean)) {
            return
        }

        if (!(holderTypeAd.adView.tag != null && holderTypeAd.adView.tag is Boolean && (holderTypeAd.adView.tag as Boolean))) {
            val adRequest = AdRequest.Builder().build()
            holderTypeAd.adView.loadAd(adRequest)

            holderTypeAd.adView.tag = true
        }

        // The listener is attached only on the call that loads the ad, because every later call
        // returns at the early exit above.
        holderTypeAd.adView.adListener = com.ixsatia.goat.adapter.AdLoadListener(holderTypeAd)
    }

    /**
     * Overrides none of AdListener's callbacks, so each banner event falls through to AdListener's
     * default behaviour. The holder is stored but not read in the shown code.
     */
    class AdLoadListener(private val holder: NativeAdViewHolder) : AdListener()

    /**
     * A plain nested class that looks up the banner view, its container and the native ad view by
     * id.
     */
    class NativeAdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adView = itemView.findViewById<AdView>(com.ixsatia.goat.R.id.adView)
        val adLayout = itemView.findViewById<ConstraintLayout>(com.ixsatia.goat.R.id.constrainLayoutAdmob)
        val nativeAdView = itemView.findViewById<UnifiedNativeAdView>(R.id.ad_view)

        /**
         * Each asset view is registered with the native ad view, so the SDK knows which child
         * shows which asset. bindNativeAd later casts them to TextView, Button, ImageView or
         * RatingBar, so the layout's view types must match those casts.
         */
        init {
            nativeAdView.mediaView = nativeAdView.findViewById(R.id.ad_media)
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
     * lateinit, so every click path reads it through the property. Reading it before
     * setClickListener has run throws UninitializedPropertyAccessException, even with the ?. that
     * follows.
     */
    lateinit var mClickListener: OnChatItemClickListener

    /**
     * Replaces the single listener shared by all rows. Holders that already exist pick up the new
     * one at their next click, because they read the property each time.
     */
    fun setClickListener(aClickListener: OnChatItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * Every method except onPostClick receives the adapter position of the clicked row, which the
     * receiver can use to index the same list.
     */
    interface OnChatItemClickListener {
        fun onLikeClick(position: Int)
        fun onProfileClick(position: Int)
        fun onClubImageClick(position: Int)
        fun onCommentClick(position: Int)
        fun onShareClick(position: Int)
        fun onImageShareClick(position: Int)
        fun onImageClick(position: Int)
        fun onLikeButtonClick(position: Int)
        fun onReportClick(position: Int)
        fun onLoadMoreClick(position: Int)
        fun onPostClick()
        fun onLinkPreviewClick(position: Int)
    }

    /**
     * Any ImageView added to the native ad's media frame is made to keep its aspect ratio and fit
     * inside the frame, instead of keeping its own default sizing.
     */
    class AdjustBoundsHierarchyListener : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View?, child: View) {
            if (child is ImageView) {
                child.adjustViewBounds = true
                child.scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }

        override fun onChildViewRemoved(parent: View?, child: View?) {
        }
    }

    /**
     * Fills the registered asset views from the ad's fields and then hands the ad to the view.
     */
    fun bindNativeAd(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        val mediaView: FrameLayout? = adView.mediaView
        val listener = AdjustBoundsHierarchyListener()
        // The hierarchy listener is set before the ad is attached, so image children added to the
        // media frame during setNativeAd are adjusted as they arrive.
        mediaView?.setOnHierarchyChangeListener(listener)

        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        // Missing optional assets (icon, price, store, rating, advertiser) are made invisible
        // rather than gone. The layout keeps its shape whichever assets an ad supplies.
        if (nativeAd.icon == null) {
            adView.iconView?.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView!!.priceView.visibility = View.INVISIBLE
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

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView!!.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // setNativeAd is called last, after every asset view has been filled and shown or hidden,
        // so the view is complete when the ad is attached to it.
        adView.setNativeAd(nativeAd)
    }

    /**
     * position is an index into arrayList. The same index is used to look up the post and to find
     * the row to play in the loop below.
     */
    fun playVideoAt(position: Int) {

        var post = arrayList[position]

        // A post that last ended is rewound to 0 and its -10 marker is cleared, so the next end
        // sets it again.
        if(post!!.currentWindow == -10){
            post!!.simpleExoPlayer?.seekTo(0, 0)
            post!!.currentWindow = 0
            post!!.playbackPosition = 0
        }

        // index in the whole list, compared against the requested position
        var index = 0
        // The loop walks every item but only acts on video posts. Non-video items just advance the
        // index.
        arrayList.forEach { post ->
            if (post!!.is_video) {
                // Only the matching index gets setPlayWhenReady(true). Every other video post gets setPlayWhenReady(false), so
                // at most one player is ever given true.
                if(index == position){
                    // The source is prepared when the last attempt failed or no preparation has
                    // been started. For example, the first tap finds isPreparing false and
                    // prepares. A later tap on a paused video finds it true with no error and only
                    // resumes.
                    if(post!!.playError || !post!!.isPreparing) {
                        // video_url is parsed as a URI and played as a single progressive media
                        // file.
                        val uriString = arrayList[position]!!.video_url

                        val userAgent = "exoplayer-codelab"

                        val mediaSource = ProgressiveMediaSource.Factory(
                            DefaultDataSourceFactory(
                                context,
                                userAgent
                            )
                        ).createMediaSource(Uri.parse(uriString))
                        // If the post has no player, the ?. skips prepare, yet isPreparing is
                        // still set to true on the next line.
                        arrayList[position]!!.simpleExoPlayer?.prepare(mediaSource)
                        post!!.isPreparing = true
                    }
                    // Requesting playback here, after the source has been prepared if that was
                    // needed, is what the listener sees as playWhenReady, and it hides the
                    // preview.
                    arrayList[position]!!.simpleExoPlayer?.setPlayWhenReady(true)

                }else{
                    // Every other video post's player is paused, while its prepared source and
                    // position are kept.
                    post!!.simpleExoPlayer?.setPlayWhenReady(false)
                }
            }
            index++
        }

    }

}
