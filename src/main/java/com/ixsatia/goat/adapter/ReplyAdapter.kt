/*
 * Adapts one list of ModelReply rows to four row layouts, choosing the kind of each row from flags
 * on the reply. Binding a comment works out its display time, name, like count, profile picture
 * and club badge. Binding an ad row requests an ad only when the view has no request pending and
 * no ad loaded, and ReplyAdListener keeps that tag current. Clicks go back through
 * CommentClickListener as adapter positions, so the owner looks the reply up in the same list it
 * passed in.
 */
package com.ixsatia.goat.adapter

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds
import com.ixsatia.goat.model.ModelProfileDetail
import com.ixsatia.goat.model.ModelReply
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Shows replies, ad slots, a loading row and a "load previous" row in one list. The first entry of
 * userDetails is taken as the signed-in user's profile and overrides the name and picture on that
 * user's own comments.
 */
class ReplyAdapter (private val replies: ArrayList<ModelReply>,
                       private val userDetails: ArrayList<ModelProfileDetail>)
                        : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Values returned by getItemViewType and matched again in onCreateViewHolder and
     * onBindViewHolder; they only need to be distinct.
     */
    private val viewTypeComment = 0
    private val viewTypeLoading = 1
    private val viewTypeAd = 2
    private val viewTypePrevious = 3

    /**
     * setClickListener must be called before any row is clicked, or the lateinit access throws.
     */
    lateinit var mClickListener: CommentClickListener

    fun setClickListener(aClickListener: CommentClickListener) {
        mClickListener = aClickListener
    }

    interface CommentClickListener{
        fun onProfileClick(position: Int)
        fun onClubImageClick(position: Int)
        fun onPreviousClick(position: Int)
    }

    /**
     * Every reply is one row, including loading, ad and previous rows, so positions index replies
     * directly.
     */
    override fun getItemCount(): Int = replies.size

    /**
     * Flags are checked in this order, so isCommentManual wins when several are set. A reply with
     * no flag set is shown as an ad slot.
     */
    override fun getItemViewType(position: Int): Int {
        val current = replies[position]

        // Example: a reply with both isLoadingUi and isAD set is drawn as a loading row.
        return if (current.isCommentManual){
            viewTypeComment
        } else if (current.isLoadingUi){
            viewTypeLoading
        } else if (current.isAD){
            viewTypeAd
        } else if (current.isPrevious){
            viewTypePrevious
        } else{
            viewTypeAd
        }
    }

    /**
     * Branches on holder.itemViewType instead of working it out again from the reply, so each row
     * is bound as the holder type it was created for.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val current = replies[position]
        // The current user is read on every bind, so the next bind after a sign-in change shows it
        // without rebuilding the adapter.
        val mAuth = FirebaseAuth.getInstance()
        // "null" when no user is signed in
        val userId = mAuth.currentUser?.uid.toString()

        if (holder.itemViewType == viewTypeComment){
            val v = holder as CommentViewHolder

            // A timestamp ahead of the device clock is clamped to now, so it renders as the
            // current time instead of a future time.
            val timeInMillis = current.timesssss.toDate().time
            var displayDate = timeInMillis
            if (timeInMillis > System.currentTimeMillis()) displayDate = System.currentTimeMillis()

            // Minute resolution. Anything older than a week falls back to an absolute date and
            // time.
            val relativeTime = DateUtils.getRelativeDateTimeString(Global.instance,
                displayDate,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)

            // Own comments show the current profile name rather than the name stored with the
            // reply.
            if (userDetails.isNotEmpty() && userId == current.user_id){
                v.nameText.text = userDetails[0].name
            } else {
                v.nameText.text = current.name
            }

            v.commentText.text = current.comment

            v.dateText.text = relativeTime
            // Negative like counts are shown as 0.
            v.likeText.text = Global.instance.formatCount(if (current.count_like < 0) 0 else current.count_like)

            // The profile-picture override for own comments applies only when the reply carries a
            // non-empty profile_pic.
            if (current.profile_pic != ""){

                val picUrl = current.profile_pic

                // Example: on the user's own reply, the stored profile_pic only decides that a
                // picture is shown; the URL actually loaded is userDetails[0].profile_pic.
                val useThisUrl = if (userDetails.isNotEmpty() && userId == current.user_id){
                    userDetails[0].profile_pic
                } else {
                    picUrl

                }

                // Loaded with Glide straight from the URL string, unlike the club image, which
                // goes through ImageLoader as a StorageReference.
                Glide.with(Global.instance)
                    .load(useThisUrl)
                    .apply(RequestOptions()
                        .placeholder(R.drawable.placeholder_profile))
                    .into(v.profileImage)
            } else {
                // Clearing the image stops a recycled view from showing the picture of the reply
                // it showed before.
                Glide.with(Global.instance).clear(v.profileImage)
            }

            if (current.club_pic != ""){

                val storage = FirebaseStorage.getInstance()
                val ref = storage.reference
                val url = ref.toString()
                val clubImageRef = storage.getReferenceFromUrl(url + current.club_pic)

                // thumbnail(0.1f) shows a tenth-size version while the full image loads, with the
                // placeholder shown before either arrives.
                ImageLoader.with(Global.instance)
                    .load(clubImageRef)
                    .thumbnail(0.1f)
                    .apply(RequestOptions()
                        .placeholder(R.drawable.goatbackground))
                    .into(v.clubImage)
            } else {
                Glide.with(Global.instance).clear(v.clubImage)
            }

        } else if (holder.itemViewType == viewTypeLoading){

        } else if (holder.itemViewType == viewTypePrevious){

        } else if (holder.itemViewType == viewTypeAd){
            val v  = holder as AdViewHolder
            // The tag is true once a request has been issued or an ad has loaded. This stops every
            // rebind of a recycled ad row from issuing a new request.
            val tag = v.adView.tag
            // only request an ad when none has been loaded into this view yet
            if (!(tag is Boolean && tag)) {
                val adRequest = AdRequest.Builder().build()
                v.adView.loadAd(adRequest)
                v.adView.tag = true;
            }
            // Replaced on every bind so the listener updates the holder now showing this row.
            v.adView.adListener = ReplyAdListener(v)
        } else {
            // Reached only when itemViewType matches none of the four values; every bind here
            // sends a new ad request.
            val v = holder as AdViewHolder
            val adRequest = AdRequest.Builder().build()
            v.adView.loadAd(adRequest)
        }
    }

    /**
     * Unknown view types fall back to the ad layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        when {
            viewType == viewTypeComment -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_reply_text, parent, false)
                return CommentViewHolder(v)
            }
            viewType == viewTypeLoading -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_comment_loading, parent, false)
                return LoadingViewHolder(v)
            }
            viewType == viewTypeAd -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_comment_ad, parent, false)
                return AdViewHolder(v)
            }
            viewType == viewTypePrevious -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_comment_view_previous, parent, false)
                return PreviousViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_comment_ad, parent, false)
                return AdViewHolder(v)
            }
        }
    }

    /**
     * Inner so clicks can reach mClickListener. adapterPosition can be NO_POSITION (-1) if the row
     * was removed before layout ran.
     */
    inner class CommentViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        /**
         * The !! makes a layout that lacks one of these ids fail when the holder is created, not
         * later at bind time.
         */
        val nameText = itemView.findViewById<TextView>(ViewIds.textViewNameComment)!!
        val commentText = itemView.findViewById<TextView>(ViewIds.textViewComment)!!
        val profileImage = itemView.findViewById<CircleImageView>(ViewIds.imageViewProfileComment)!!
        val clubImage = itemView.findViewById<ImageView>(ViewIds.imageViewClubImageComment)!!
        val dateText = itemView.findViewById<TextView>(ViewIds.textView_date_comment)!!
        val likeText = itemView.findViewById<TextView>(ViewIds.textView_like_text)!!

        /**
         * Listeners are set once per holder and read adapterPosition at click time, so they stay
         * correct after the holder is rebound to another row.
         */
        init {
            profileImage.setOnClickListener {
                mClickListener.onProfileClick(adapterPosition)
            }

            nameText.setOnClickListener {
                mClickListener.onProfileClick(adapterPosition)
            }

            clubImage.setOnClickListener {
                mClickListener.onClubImageClick(adapterPosition)
            }
        }
    }

    /**
     * Looks up no views; the loading row is a fixed layout.
     */
    class LoadingViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    class AdViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        /**
         * Both ReplyAdListener and onBindViewHolder read and write this view's tag.
         */
        val adView = itemView.findViewById<AdView>(ViewIds.adViewComment)!!
    }

    inner class PreviousViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        private val previousButton = itemView.findViewById<Button>(ViewIds.buttonLoadPrevious)

        init {
            previousButton.setOnClickListener {
                mClickListener.onPreviousClick(adapterPosition)
            }
        }
    }
}
