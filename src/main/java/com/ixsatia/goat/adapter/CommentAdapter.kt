/*
 * Feeds a RecyclerView from a list of ModelComment items, showing each one as a comment row, a
 * loading row, a banner ad row or a "load previous" button row, chosen by flags on the item.
 * getItemViewType turns the flags into a type, onCreateViewHolder inflates the matching layout and
 * holder, and onBindViewHolder fills comment rows with names, text, relative times, counts, images
 * and like state. The first entry of userDetails stands for the signed-in user, and its name and
 * picture replace the stored ones on comments whose user id matches the current Firebase uid. Taps
 * on comment and previous rows go to the CommentClickListener with the row's adapter position, so
 * setClickListener must be called before any tap.
 */
package com.ixsatia.goat.adapter

import android.os.Build
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds
import com.ixsatia.goat.model.ModelComment
import com.ixsatia.goat.model.ModelProfileDetail
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Both lists are read on every bind, not copied. Callers change them in place and then notify the
 * adapter. Only index 0 of userDetails is ever read.
 */
class CommentAdapter(private val comments: ArrayList<ModelComment>,
                      private val userDetails: ArrayList<ModelProfileDetail>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These four view-type codes are shared by getItemViewType and onCreateViewHolder, so every
     * value returned by one must have a branch in the other.
     */
    private val viewTypeComment: Int = 0
    private val viewTypeLoading: Int = 1
    private val viewTypeAd: Int = 2
    private val viewTypePrevious: Int = 3

    /**
     * This is lateinit, so a tap before setClickListener has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: CommentClickListener

    override fun getItemCount(): Int {
        return comments.size
    }

    /**
     * The flags are tested in a fixed order, and the first true one wins: an item marked both
     * manual and loading shows as a comment. An item with no flag set falls through to the ad
     * type.
     */
    override fun getItemViewType(position: Int): Int {
        val comment = comments[position]

        if (comment.isCommentManual) {
            return viewTypeComment
        } else if (comment.isLoadingUi) {
            return viewTypeLoading
        } else if (comment.isAD) {
            return viewTypeAd
        } else if (comment.isPrevious) {
            return viewTypePrevious
        }else {
            return viewTypeAd
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val comment = comments[position]

        // userId is compared against comment and reply user ids to decide whether the signed-in
        // user's own profile data should replace the values stored on the comment.
        val currentUser = FirebaseAuth.getInstance().currentUser
        val userId = currentUser?.uid.toString()

        if (holder.itemViewType == viewTypeComment) {
            val commentHolder = holder as CommentHolder

            // a time in the future is shown as now
            val commentTime = comment.timesssss.toDate().time
            // Clamping to the current time means a clock skew between devices never gives a
            // relative string in the future. For example, a time 5 minutes ahead is shown as the
            // present moment.
            val timeNow = if (commentTime > System.currentTimeMillis()) System.currentTimeMillis() else commentTime
            // The times are relative at minute resolution, with abbreviated units. Anything older
            // than a week switches to an absolute date.
            val commentTimeNew = DateUtils.getRelativeDateTimeString(Global.instance, timeNow, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)


            // user for name
            if (userDetails.isNotEmpty() && userId == comment.user_id) {
                commentHolder.nameText.text = userDetails[0].name
            } else {
                commentHolder.nameText.text = comment.name
            }

            commentHolder.commentText.text = comment.comment
            commentHolder.dateText.text = commentTimeNew
            // Negative counts are shown as 0 before formatting. For example, count_like of -1
            // displays formatCount(0).
            commentHolder.replyCountText.text = Global.instance.formatCount(if (comment.count_reply < 0) 0 else comment.count_reply)
            commentHolder.likeCountText.text = Global.instance.formatCount(if (comment.count_like < 0) 0 else comment.count_like)

            // Only a reply count of exactly zero hides the reply block. Otherwise it shows the
            // latest reply's author, text, time and images.
            if (comment.count_reply == 0L) {
                commentHolder.replyLayout.visibility = View.GONE
            } else {
                commentHolder.replyLayout.visibility = View.VISIBLE
                // set values
                if (userDetails.isNotEmpty() && userId == comment.reply_user_id) {
                    commentHolder.replyNameText.text = userDetails[0].name
                } else {
                    commentHolder.replyNameText.text = comment.reply_user
                }
                commentHolder.replyCommentText.text = comment.last_reply

                val replyCommentTime = comment.reply_time.toDate().time
                // The reply time is clamped the same way as the comment time, so a future reply
                // time also reads as now.
                val replyTimeNow = if (replyCommentTime > System.currentTimeMillis()) System.currentTimeMillis() else replyCommentTime
                val replyTimeNew = DateUtils.getRelativeDateTimeString(Global.instance, replyTimeNow, DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)

                commentHolder.replyDateText.text = replyTimeNew

                // An empty picture path clears the view instead of loading. Without the clear, a
                // recycled holder would keep showing the previous row's picture.
                if (comment.reply_user_pic != "") {
                    var userImageUrl = comment.reply_user_pic
                    if (userDetails.isNotEmpty() && userId == comment.reply_user_id) {
                        // The signed-in user's current profile picture takes priority over the
                        // copy stored on the reply.
                        userImageUrl = userDetails[0].profile_pic
                    }

                    val requestOptions = RequestOptions().placeholder(R.drawable.placeholder_profile)

                    Glide.with(Global.instance)
                            .load(userImageUrl)
                            .apply(requestOptions)
                            .into(commentHolder.replyProfileImage)
                } else {
                    Glide.with(Global.instance).clear(commentHolder.replyProfileImage)
                }

                if (comment.reply_club_pic != "") {
                    val storage = FirebaseStorage.getInstance()
                    val pathReference = storage.reference
                    // The root reference's string form plus the stored relative path gives the
                    // full storage location that getReferenceFromUrl expects.
                    val gsReference = storage.getReferenceFromUrl(pathReference.toString() + comment.reply_club_pic)

                    val requestOptions = RequestOptions().placeholder(R.drawable.goatbackground)

                    ImageLoader.with(Global.instance)
                            .load(gsReference)
                            .thumbnail(0.1f)
                            .apply(requestOptions)
                            .into(commentHolder.replyClubImage)

                } else {
                    Glide.with(Global.instance).clear(commentHolder.replyClubImage)
                }
            }

            // The comment author's picture follows the same rule as the reply picture: an empty
            // path clears the view, and a match with the signed-in user uses their own profile
            // picture.
            if (comment.profile_pic != "") {
                var userImageUrl = comment.profile_pic
                if (userDetails.isNotEmpty() && userId == comment.user_id) {
                    userImageUrl = userDetails[0].profile_pic
                }

                val requestOptions = RequestOptions().placeholder(R.drawable.placeholder_profile)

                Glide.with(Global.instance)
                        .load(userImageUrl)
                        .apply(requestOptions)
                        .into(commentHolder.profileImage)
            } else {
                Glide.with(Global.instance).clear(commentHolder.profileImage)
            }

            // The club image is resolved through Firebase Storage in the same way as the reply
            // club image, and the view is cleared when the path is empty.
            if (comment.club_pic != "") {
                val storage = FirebaseStorage.getInstance()
                val pathReference = storage.reference
                val gsReference = storage.getReferenceFromUrl(pathReference.toString() + comment.club_pic)

                val requestOptions = RequestOptions().placeholder(R.drawable.goatbackground)

                ImageLoader.with(Global.instance)
                        .load(gsReference)
                        .thumbnail(0.1f)
                        .apply(requestOptions)
                        .into(commentHolder.clubImage)
            } else {
                Glide.with(Global.instance).clear(commentHolder.clubImage)
            }

            if (comment.liked) {
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable. Both branches are needed because a recycled holder may
                // carry the opposite like state.
                if (Build.VERSION.SDK_INT < 16) {
                    commentHolder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on))
                } else {
                    commentHolder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_on)
                }

            } else {
                if (Build.VERSION.SDK_INT < 16) {
                    commentHolder.likeLayout.setBackgroundDrawable(ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off))
                } else {
                    commentHolder.likeLayout.background = ContextCompat.getDrawable(Global.instance, R.drawable.mybutton_background_click_off)
                }
            }

        } else if (holder.itemViewType == viewTypeLoading) {

        } else if (holder.itemViewType == viewTypePrevious) {

        } else {

            if (holder.itemViewType == viewTypeAd) {
                // Load a banner ad
                val adHolder = holder as AdHolder
                // The view tag records whether an ad is loaded or already requested, so rebinding
                // a recycled ad row does not send another request. A missing or false tag triggers
                // a load.
                if (!(adHolder.adView.tag is Boolean && adHolder.adView.tag as Boolean)) { // if its true, it is loaded
                    adHolder.adView.loadAd(AdRequest.Builder().build())
                    adHolder.adView.tag = true
                }

                // A new listener is attached on every bind, replacing the old one, so its
                // callbacks always update the tag of the holder currently showing this ad view.
                adHolder.adView.adListener = CommentAdListener(adHolder)

            } else {
                val adHolder = holder as AdHolder
                // Load a banner ad
                adHolder.adView.loadAd(AdRequest.Builder().build())
            }

        }


    }

    /**
     * Keeps the ad view's tag in step with load results, so the bind-time check knows whether a
     * new request is needed.
     */
    private class CommentAdListener(private val adHolder: AdHolder): AdListener() {

        /**
         * A failure marks the view as not loaded and asks for another ad straight away.
         */
        override fun onAdFailedToLoad(errorCode: Int) {
            adHolder.adView.tag = false
            adHolder.adView.loadAd(AdRequest.Builder().build())
        }
        override fun onAdLoaded() {
            adHolder.adView.tag = true
        }
    }

    /**
     * Each type code inflates its own layout, and any unknown code falls back to the ad layout,
     * matching the fallback in getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == viewTypeComment) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recyclerview_comment_text, parent, false)

            return CommentHolder(view)
        } else if (viewType == viewTypeLoading) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recyclerview_comment_loading, parent, false)

            return LoadingHolder(view)
        } else if (viewType == viewTypeAd) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recyclerview_comment_ad, parent, false)

            return AdHolder(view)
        } else if (viewType == viewTypePrevious) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recyclerview_comment_view_previous, parent, false)

            return PreviousHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recyclerview_comment_ad, parent, false)

            return AdHolder(view)
        }
    }

    fun setClickListener(aClickListener: CommentClickListener) {
        mClickListener = aClickListener
    }


    /**
     * This is an inner class so its click handlers can reach the adapter's mClickListener. The
     * views are looked up once, when the holder is created, and reused across binds.
     */
    inner class CommentHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val nameText: TextView = itemView.findViewById(ViewIds.textViewNameComment)
        val commentText: TextView = itemView.findViewById(ViewIds.textViewComment)
        val profileImage: CircleImageView = itemView.findViewById(ViewIds.imageViewProfileComment)
        val clubImage: ImageView = itemView.findViewById(ViewIds.imageViewClubImageComment)
        val dateText: TextView = itemView.findViewById(ViewIds.textView_date_comment)
        val replyLayout: LinearLayout = itemView.findViewById(ViewIds.ll_comment_reply)
        /**
         * These two views are nullable because findViewById returns null when the inflated layout
         * lacks them. The ?. calls below attach listeners only when the view exists.
         */
        val commentImageLayout: LinearLayout? = itemView.findViewById(ViewIds.imageView_comment_text)
        val viewAllRepliesText: TextView? = itemView.findViewById(ViewIds.tv_viewall_replies)
        val replyNameText: TextView = itemView.findViewById(ViewIds.textViewNameComment_reply)
        val replyCommentText: TextView = itemView.findViewById(ViewIds.textViewComment_reply)
        val replyDateText: TextView = itemView.findViewById(ViewIds.textView_date_comment_reply)
        val replyClubImage: ImageView = itemView.findViewById(ViewIds.imageViewClubImageComment_reply)
        val replyProfileImage: CircleImageView = itemView.findViewById(ViewIds.imageViewProfileComment_reply)
        val replyCountText: TextView = itemView.findViewById(ViewIds.textView_comment_text)
        val likeCountText: TextView = itemView.findViewById(ViewIds.textView_like_text)
        val likeLayout: LinearLayout = itemView.findViewById(ViewIds.imageView_like_text)

        /**
         * The listeners are attached once per holder and read adapterPosition only at tap time, so
         * they report the row the holder is bound to when it is tapped. That value is
         * RecyclerView.NO_POSITION if the item was removed first.
         */
        init {

            // Tapping either the profile picture or the name is reported as a profile click.
            profileImage.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    mClickListener.onProfileClick(adapterPosition)
                }
            })

            // Tapping either the comment-image layout or the "view all replies" text is reported
            // as a reply click.
            commentImageLayout?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    mClickListener.onReplyClick(adapterPosition)
                }
            })

            viewAllRepliesText?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    mClickListener.onReplyClick(adapterPosition)
                }
            })

            nameText.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    mClickListener.onProfileClick(adapterPosition)
                }
            })

            clubImage.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    mClickListener.onImageClick(adapterPosition)
                }
            })

            likeLayout.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    mClickListener.onLikeClick(adapterPosition)
                }
            })
        }
    }

    /**
     * This is also an inner class, so its button can reach mClickListener. It reports the position
     * of the "load previous" row.
     */
    inner class PreviousHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val previousButton: Button = itemView.findViewById(ViewIds.buttonLoadPrevious)

        init {
            previousButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    mClickListener.onPreviousClick(adapterPosition)
                }
            })
        }


    }

    /**
     * Loading rows need no view references, so this holder is nested and keeps no link to the
     * adapter.
     */
    class LoadingHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    }

    /**
     * Ad rows keep only the AdView, whose tag carries the loaded flag used by onBindViewHolder and
     * CommentAdListener.
     */
    class AdHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val adView: AdView = itemView.findViewById(ViewIds.adViewComment)
    }


    /**
     * Each callback receives the adapter position of the tapped row. The receiver looks the item
     * up in its own list.
     */
    interface CommentClickListener {
        fun onImageClick(position: Int)
        fun onReplyClick(position: Int)
        fun onProfileClick(position: Int)
        fun onLikeClick(position: Int)
        fun onPreviousClick(position: Int)
    }


}
