/*
 * Feeds a RecyclerView chat list from a list of ModelGroupChat rows, picking one of nine view
 * types per row and filling a matching holder with text, relative times and pictures.
 * getItemViewType reads each row's flags to choose a type, onCreateViewHolder inflates the layout
 * for that type, and onBindViewHolder casts the holder back by the same type, so all three must
 * stay in step. Holders attach their click listeners once, when created, and report taps as the
 * row's adapter position through the ClickListener given to setClickListener. Ad rows load banner
 * ads and keep a loaded flag in the AdView's tag, so a recycled view is not asked again.
 */
package com.ixsatia.goat.adapter

import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R
import com.ixsatia.goat.model.ModelGroupChat
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The adapter never adds or removes rows itself; every callback reads the list by position at the
 * moment it runs.
 */
class GroupChatAdapter(arrayList: ArrayList<ModelGroupChat>, context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the same list object the caller passed in, not a copy. The caller's later changes
     * appear here and must be followed by a notify call on this adapter before the view shows
     * them.
     */
    private val items: ArrayList<ModelGroupChat>
    /**
     * View-type codes, set in init to distinct values 0 to 8. getItemViewType returns them, and
     * both onCreateViewHolder and onBindViewHolder compare against them, so two equal values would
     * send rows to the wrong layout and break the holder casts.
     */
    private val typeOtherText: Int
    private val typeMeText: Int
    private val typeMeReplyText: Int
    private val typeOtherReplyText: Int
    private val typeMeReplyMe: Int
    private val typeOtherReplyMe: Int
    private val typeLoading: Int
    private val typeAd: Int
    private val typePrevious: Int

    /**
     * Receives every tap from every holder. Because it is lateinit, reading it before
     * setClickListener runs throws, and that includes the != null checks in the holders, so it
     * must be set before any row can be tapped.
     */
    lateinit var mClickListener: ClickListener

    init {
        this.items = arrayList
        this.typeMeText = 0
        this.typeLoading = 1
        this.typeAd = 2
        this.typePrevious = 3
        this.typeOtherText = 4
        this.typeMeReplyText = 5
        this.typeOtherReplyText = 6
        this.typeMeReplyMe = 7
        this.typeOtherReplyMe = 8
    }

    /**
     * One view per list element. Loading, ad and load-previous rows live in the same list as
     * messages, so they count too.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Chooses a layout from the row's flags. isCommentManual marks a chat message, isMyMessage
     * picks my side or the other side, and isReply with isMyReply decides whether a quoted message
     * is shown and whose it is. For example, my message replying to another user gives
     * typeMeReplyText (5), and another user's message replying to mine gives typeOtherReplyMe (8).
     */
    override fun getItemViewType(position: Int): Int {
        val modelRequest = items[position]
        return if (modelRequest.isCommentManual) {
            if (modelRequest.isMyMessage) {
                if (modelRequest.isReply) {
                    if (modelRequest.isMyReply) {
                        typeMeReplyMe
                    } else {
                        typeMeReplyText
                    }
                } else {
                    typeMeText
                }
            } else {
                if (modelRequest.isReply) {
                    if (modelRequest.isMyReply) {
                        typeOtherReplyMe
                    } else {
                        typeOtherReplyText
                    }
                } else {
                    typeOtherText
                }
            }
        } else {
            // Non-message flags are tested in this order, so a row with both isLoadingUi and isAD
            // set shows as loading.
            if (modelRequest.isLoadingUi) {
                typeLoading
            } else if (modelRequest.isAD) {
                typeAd
            } else if (modelRequest.isPrevious) {
                typePrevious
            } else {
                // A non-message row with none of the three flags falls back to the ad layout.
                typeAd
            }
        }
    }

    /**
     * Fills the holder that onCreateViewHolder made for this position's view type. Each branch
     * casts to the holder class created for that type, so changing one mapping means changing
     * both. Every text is written and every picture loaded or cleared on each bind, because a
     * recycled holder still shows the previous row's values.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val modelComment = items[position]

        if (holder.itemViewType == typeMeText) {
            val meTextHolder = holder as MeTextHolder
            // toDate().time gives the message's time in epoch milliseconds.
            var timeCreated = modelComment.timesssss.toDate().time

            // A time ahead of the device clock is clamped to now, so it reads as just sent instead
            // of as a future time. For example, a stamp 30 seconds ahead of the device is shown as
            // the current moment.
            if (modelComment.timesssss.toDate().time > System.currentTimeMillis())
                timeCreated = System.currentTimeMillis()

            // Within a week of now the time is shown relative to now at minute resolution, with
            // the relative part abbreviated. Older times are shown as a date and time instead.
            val relativeTimeString = DateUtils.getRelativeDateTimeString(
                Global.instance,
                timeCreated,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )

            meTextHolder.commentText.text = modelComment.comment
            meTextHolder.dateText.text = relativeTimeString
        } else if (holder.itemViewType == typeMeReplyText) {
            // My message quoting someone else's. Only the quoted part carries a name and pictures.
            val meReplyHolder = holder as MeReplyHolder

            var timeCreated = modelComment.timesssss.toDate().time

            if (modelComment.timesssss.toDate().time > System.currentTimeMillis())
                timeCreated = System.currentTimeMillis()

            // The quoted message's time gets the same future clamp and the same formatting as the
            // message's own time.
            var timeReplyCreated = modelComment.timesssss_Reply.toDate().time

            if (modelComment.timesssss_Reply.toDate().time > System.currentTimeMillis())
                timeReplyCreated = System.currentTimeMillis()

            val relativeTimeString = DateUtils.getRelativeDateTimeString(
                Global.instance,
                timeCreated,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )

            val relativeReplyTimeString = DateUtils.getRelativeDateTimeString(
                Global.instance,
                timeReplyCreated,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )

            meReplyHolder.commentText.text = modelComment.comment
            meReplyHolder.dateText.text = relativeTimeString

            // name_Reply, comment_Reply and timesssss_Reply describe the quoted message. My own
            // name is not shown in this layout.
            meReplyHolder.replyNameText.text = modelComment.name_Reply
            meReplyHolder.replyCommentText.text = modelComment.comment_Reply
            meReplyHolder.replyDateText.text = relativeReplyTimeString

            // In this layout, profileImage and clubImage are getters for the replied-to message's
            // views. The reply author's pictures therefore go into the reply section, and the
            // user's own message shows no avatar. An empty URL means no picture: the view drops
            // any earlier one and shows its placeholder.
            if (!modelComment.profile_pic_Reply.equals("")) {
                Glide.with(Global.instance)
                    .load(modelComment.profile_pic_Reply)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(meReplyHolder.profileImage)
            } else {
                Glide.with(Global.instance).clear(meReplyHolder.profileImage)
            }

            // The stored club_pic_Reply value is appended to the string form of the storage root
            // reference and parsed back into a StorageReference. The field must therefore hold a
            // path relative to the bucket root.
            if (!modelComment.club_pic_Reply.equals("")) {
                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                val bucketName = storageRef.toString()
                val gsReference = storage.getReferenceFromUrl(bucketName + modelComment.club_pic_Reply)

                // ImageLoader receives the StorageReference itself, asks for a 0.1 thumbnail and
                // uses the background drawable as its placeholder.
                ImageLoader.with(Global.instance).load(gsReference).thumbnail(0.1f).apply(RequestOptions().placeholder(R.drawable.goatbackground)).into(meReplyHolder.clubImage)
            } else {
                Glide.with(Global.instance).clear(meReplyHolder.clubImage)
            }

        } else if (holder.itemViewType == typeOtherReplyMe) {
            // Another user's message quoting one of mine. The sender's name and pictures are
            // shown, while the quoted part has only text and time, with no name and no pictures.
            val meReplyHolder = holder as OtherReplyMeHolder

            var timeCreated = modelComment.timesssss.toDate().time

            if (modelComment.timesssss.toDate().time > System.currentTimeMillis())
                timeCreated = System.currentTimeMillis()

            val relativeTimeString = DateUtils.getRelativeDateTimeString(
                Global.instance,
                timeCreated,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )

            meReplyHolder.nameText.text = modelComment.name
            meReplyHolder.commentText.text = modelComment.comment
            meReplyHolder.dateText.text = relativeTimeString

            // An empty profile_pic clears the view, so a recycled row neither keeps the previous
            // sender's avatar nor receives a late result from that avatar's load.
            if (!modelComment.profile_pic.equals("")) {
                Glide.with(Global.instance)
                    .load(modelComment.profile_pic)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(meReplyHolder.profileImage)
            } else {
                Glide.with(Global.instance).clear(meReplyHolder.profileImage)
            }

            // Same storage path handling as the reply club image: club_pic is appended to the root
            // reference's string.
            if (!modelComment.club_pic.equals("")) {
                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                val bucketName = storageRef.toString()
                val gsReference = storage.getReferenceFromUrl(bucketName + modelComment.club_pic)

                ImageLoader.with(Global.instance).load(gsReference).thumbnail(0.1f).apply(RequestOptions().placeholder(R.drawable.goatbackground)).into(meReplyHolder.clubImage)
            } else {
                Glide.with(Global.instance).clear(meReplyHolder.clubImage)
            }

            var timeReplyCreated = modelComment.timesssss_Reply.toDate().time

            if (modelComment.timesssss_Reply.toDate().time > System.currentTimeMillis())
                timeReplyCreated = System.currentTimeMillis()

            val relativeReplyTimeString = DateUtils.getRelativeDateTimeString(
                Global.instance,
                timeReplyCreated,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )

            meReplyHolder.replyCommentText.text = modelComment.comment_Reply
            meReplyHolder.replyDateText.text = relativeReplyTimeString
        } else if (holder.itemViewType == typeMeReplyMe) {
            // Both the message and the quoted message are mine, so only texts and times are bound
            // and no pictures are loaded.
            val meReplyHolder = holder as MeReplyMeHolder

            var timeCreated = modelComment.timesssss.toDate().time

            if (modelComment.timesssss.toDate().time > System.currentTimeMillis())
                timeCreated = System.currentTimeMillis()

            val relativeTimeString = DateUtils.getRelativeDateTimeString(
                Global.instance,
                timeCreated,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )

            meReplyHolder.commentText.text = modelComment.comment
            meReplyHolder.dateText.text = relativeTimeString

            var timeReplyCreated = modelComment.timesssss_Reply.toDate().time

            if (modelComment.timesssss_Reply.toDate().time > System.currentTimeMillis())
                timeReplyCreated = System.currentTimeMillis()

            val relativeReplyTimeString = DateUtils.getRelativeDateTimeString(
                Global.instance,
                timeReplyCreated,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )

            meReplyHolder.replyCommentText.text = modelComment.comment_Reply
            meReplyHolder.replyDateText.text = relativeReplyTimeString

        } else if (holder.itemViewType == typeOtherText) {
            // A plain message from another user: name, text, time, avatar and club image, with no
            // quoted part.
            val otherUserHolder = holder as OtherUserHolder

            var timeCreated = modelComment.timesssss.toDate().time

            if (modelComment.timesssss.toDate().time > System.currentTimeMillis())
                timeCreated = System.currentTimeMillis()

            val relativeTimeString = DateUtils.getRelativeDateTimeString(
                Global.instance,
                timeCreated,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )

            otherUserHolder.nameText.text = modelComment.name
            otherUserHolder.commentText.text = modelComment.comment
            otherUserHolder.dateText.text = relativeTimeString

            if (!modelComment.profile_pic.equals("")) {
                Glide.with(Global.instance)
                    .load(modelComment.profile_pic)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(otherUserHolder.profileImage)
            } else {
                Glide.with(Global.instance).clear(otherUserHolder.profileImage)
            }

            if (!modelComment.club_pic.equals("")) {
                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                val bucketName = storageRef.toString()
                val gsReference = storage.getReferenceFromUrl(bucketName + modelComment.club_pic)

                ImageLoader.with(Global.instance).load(gsReference).thumbnail(0.1f).apply(RequestOptions().placeholder(R.drawable.goatbackground)).into(otherUserHolder.clubImage)
            } else {
                Glide.with(Global.instance).clear(otherUserHolder.clubImage)
            }

        } else if (holder.itemViewType == typeOtherReplyText) {
            // Another user's message quoting a message by someone else. The outer message and the
            // quoted one each get their own name, pictures and time, taken from separate sets of
            // fields.
            val otherUserReplyHolder = holder as OtherUserReplyHolder

            var timeCreated = modelComment.timesssss.toDate().time

            if (modelComment.timesssss.toDate().time > System.currentTimeMillis())
                timeCreated = System.currentTimeMillis()

            val relativeTimeString = DateUtils.getRelativeDateTimeString(
                Global.instance,
                timeCreated,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )

            otherUserReplyHolder.nameText.text = modelComment.name
            otherUserReplyHolder.commentText.text = modelComment.comment
            otherUserReplyHolder.dateText.text = relativeTimeString

            if (!modelComment.profile_pic.equals("")) {
                Glide.with(Global.instance)
                    .load(modelComment.profile_pic)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(otherUserReplyHolder.profileImage)
            } else {
                Glide.with(Global.instance).clear(otherUserReplyHolder.profileImage)
            }

            if (!modelComment.club_pic.equals("")) {
                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                val bucketName = storageRef.toString()
                val gsReference = storage.getReferenceFromUrl(bucketName + modelComment.club_pic)

                ImageLoader.with(Global.instance).load(gsReference).thumbnail(0.1f).apply(RequestOptions().placeholder(R.drawable.goatbackground)).into(otherUserReplyHolder.clubImage)
            } else {
                Glide.with(Global.instance).clear(otherUserReplyHolder.clubImage)
            }

            var timeReplyCreated = modelComment.timesssss_Reply.toDate().time

            if (modelComment.timesssss_Reply.toDate().time > System.currentTimeMillis())
                timeReplyCreated = System.currentTimeMillis()

            val relativeReplyTimeString = DateUtils.getRelativeDateTimeString(
                Global.instance,
                timeReplyCreated,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )

            otherUserReplyHolder.replyNameText.text = modelComment.name_Reply
            otherUserReplyHolder.replyCommentText.text = modelComment.comment_Reply
            otherUserReplyHolder.replyDateText.text = relativeReplyTimeString

            // The quoted author's pictures go into separate reply views here. In MeReplyHolder, by
            // contrast, the reply pictures are the only pictures.
            if (!modelComment.profile_pic_Reply.equals("")) {
                Glide.with(Global.instance)
                    .load(modelComment.profile_pic_Reply)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(otherUserReplyHolder.replyProfileImage)
            } else {
                Glide.with(Global.instance).clear(otherUserReplyHolder.replyProfileImage)
            }

            if (!modelComment.club_pic_Reply.equals("")) {
                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                val bucketName = storageRef.toString()
                val gsReference = storage.getReferenceFromUrl(bucketName + modelComment.club_pic_Reply)

                ImageLoader.with(Global.instance).load(gsReference).thumbnail(0.1f).apply(RequestOptions().placeholder(R.drawable.goatbackground)).into(otherUserReplyHolder.replyClubImage)
            } else {
                Glide.with(Global.instance).clear(otherUserReplyHolder.replyClubImage)
            }

        } else if (holder.itemViewType == typeLoading) {
            // Loading rows need no binding.
        } else if (holder.itemViewType == typePrevious) {
            // The "load previous" row needs no binding.
        } else if (holder.itemViewType == this.typeAd) {
            // Ad rows and any type not matched above are bound as ads. This matches
            // onCreateViewHolder, which also creates an AdHolder for unknown types.
            bindAdHolder(holder as AdHolder)
        } else
            bindAdHolder(holder as AdHolder)

    }

    /**
     * Inflates the layout for a view type without attaching it to the parent, since RecyclerView
     * adds the view itself. Each holder's init then finds its views and wires click listeners
     * once, so binding never needs to attach them again.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType == typeOtherText) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recyclerview_global_chat_other_user_text, parent, false)
            OtherUserHolder(itemView)
        } else if (viewType == typeMeText) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recyclerview_global_chat_me_text, parent, false)
            MeTextHolder(itemView)
        } else if (viewType == typeMeReplyText) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recyclerview_global_chat_me_text_reply, parent, false)
            MeReplyHolder(itemView)
        } else if (viewType == typeOtherReplyText) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recyclerview_global_chat_other_user_text_reply, parent, false)
            OtherUserReplyHolder(itemView)
        } else if (viewType == typeMeReplyMe) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recyclerview_global_chat_me_reply_me, parent, false)
            MeReplyMeHolder(itemView)
        } else if (viewType == typeOtherReplyMe) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recyclerview_global_chat_other_reply_me, parent, false)
            OtherReplyMeHolder(itemView)
        } else if (viewType == typeLoading) {

            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recyclerview_comment_loading, parent, false)
            LoadingHolder(itemView)
        } else if (viewType == typeAd) {

            val itemView: View
            itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recyclerview_profile_ad_test, parent, false)

            AdHolder(itemView)
        } else if (viewType == typePrevious) {

            val itemView: View
            itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recyclerview_globalchat_view_previous, parent, false)

            PreviousHolder(itemView)
        } else {
            // Unknown codes get the ad layout, the same fallback onBindViewHolder uses.
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recyclerview_profile_ad_test, parent, false)
            AdHolder(itemView)
        }
    }

    /**
     * Every callback receives the holder's adapterPosition at tap time. RecyclerView reports this
     * as NO_POSITION (-1) when the holder has been removed or is being updated, so implementations
     * should check it before indexing the list.
     */
    interface ClickListener {
        fun onCommentLongClick(position: Int)
        fun onReplyClick(position: Int)
        fun onProfileClick(position: Int)
        fun onReplyProfileClick(position: Int)
        fun onLoadPreviousClick(position: Int)
        fun onReplyClubClick(position: Int)
        fun onClubClick(position: Int)
    }

    /**
     * Holder for my own plain message. A long press on the text is the only interaction it
     * reports.
     */
    inner class MeTextHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val commentText: TextView = itemView.findViewById(R.id.textViewComment)
        val dateText: TextView = itemView.findViewById(R.id.textView_date_comment)

        init {
            if (commentText != null)
                // The lambda returns true to consume the long press, so no ordinary click follows
                // it.
                commentText.setOnLongClickListener {
                    if (mClickListener != null)
                        mClickListener.onCommentLongClick(adapterPosition)
                    true
                }
        }
    }

    /**
     * The name and the avatar both report onProfileClick, so the listener cannot tell which one
     * was tapped. The club image reports onClubClick, and a long press on the text reports
     * onCommentLongClick.
     */
    inner class OtherUserHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.textViewNameComment)
        val commentText: TextView = itemView.findViewById(R.id.textViewComment)
        val profileImage: CircleImageView = itemView.findViewById(R.id.imageViewProfileComment)
        val clubImage: ImageView = itemView.findViewById(R.id.imageViewClubImageComment)
        val dateText: TextView = itemView.findViewById(R.id.textView_date_comment)

        init {
            nameText.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onProfileClick(adapterPosition)
            }

            if (profileImage != null)
                profileImage.setOnClickListener {
                    if (mClickListener != null)
                        mClickListener.onProfileClick(adapterPosition)
                }

            commentText.setOnLongClickListener {
                if (mClickListener != null)
                    mClickListener.onCommentLongClick(adapterPosition)
                true;
            }

            clubImage.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onClubClick(adapterPosition)
            }
        }
    }

    /**
     * Views for the outer message come first, then the quoted message's views, whose ids end in
     * Reply. Each group has its own profile, name and club callbacks.
     */
    inner class OtherUserReplyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.textViewNameComment)
        val commentText: TextView = itemView.findViewById(R.id.textViewComment)
        val profileImage: CircleImageView = itemView.findViewById(R.id.imageViewProfileComment)
        val clubImage: ImageView = itemView.findViewById(R.id.imageViewClubImageComment)
        val dateText: TextView = itemView.findViewById(R.id.textView_date_comment)
        val replyNameText: TextView = itemView.findViewById(R.id.textViewNameCommentReply)
        val replyCommentText: TextView = itemView.findViewById(R.id.textViewCommentReply)
        val replyProfileImage: CircleImageView = itemView.findViewById(R.id.imageViewProfileCommentReply)
        val replyClubImage: ImageView = itemView.findViewById(R.id.imageViewClubImageCommentReply)
        val replyDateText: TextView = itemView.findViewById(R.id.textView_date_commentReply)

        init {
            profileImage.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onProfileClick(adapterPosition)
            }

            nameText.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onProfileClick(adapterPosition)
            }

            // The quoted author's avatar and name report onReplyProfileClick with this row's
            // position. The listener must read the reply fields of that row to find the author.
            replyProfileImage.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onReplyProfileClick(adapterPosition)
            }

            replyNameText.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onReplyProfileClick(adapterPosition)
            }

            // Tapping the quoted text reports onReplyClick with the position of the row that holds
            // the quote, not the position of the quoted message.
            replyCommentText.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onReplyClick(adapterPosition)
            }

            clubImage.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onClubClick(adapterPosition)
            }

            replyClubImage.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onReplyClubClick(adapterPosition)
            }

            if (commentText != null)
            commentText.setOnLongClickListener {
                if (mClickListener != null)
                    mClickListener.onCommentLongClick(adapterPosition)
                true
            }
        }
    }

    /**
     * The reply-section views are private and reach binding through profileImage and clubImage.
     * Taps on them report the reply callbacks, not onProfileClick.
     */
    inner class MeReplyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val commentText: TextView = itemView.findViewById(R.id.textViewComment)
        val dateText: TextView = itemView.findViewById(R.id.textView_date_comment)
        val replyNameText: TextView = itemView.findViewById(R.id.textViewNameCommentReply)
        val replyCommentText: TextView = itemView.findViewById(R.id.textViewCommentReply)
        private val replyProfileImage: CircleImageView = itemView.findViewById(R.id.imageViewProfileCommentReply)
        private val replyClubImage: ImageView = itemView.findViewById(R.id.imageViewClubImageCommentReply)
        val replyDateText: TextView = itemView.findViewById(R.id.textView_date_commentReply)
        val profileImage : CircleImageView
            get() = replyProfileImage
        val clubImage : ImageView
            get() = replyClubImage

        init {
            replyProfileImage.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onReplyProfileClick(adapterPosition)
            }

            replyNameText.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onReplyProfileClick(adapterPosition)
            }

            replyCommentText.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onReplyClick(adapterPosition)
            }

            replyClubImage.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onReplyClubClick(adapterPosition)
            }

            if (commentText != null)
            commentText.setOnLongClickListener { v ->
                if (mClickListener != null)
                    mClickListener.onCommentLongClick(adapterPosition)
                true
            }
        }
    }

    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Ad row. It is not an inner class, since it needs no adapter state. adLayout is the container
     * made visible on each bind, and adView carries the loaded flag in its tag.
     */
    class AdHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adView : AdView = itemView.findViewById(R.id.adView);
        val adLayout : ConstraintLayout = itemView.findViewById(R.id.constrainLayoutAdmob);
    }

    /**
     * Load-previous row. Its button reports onLoadPreviousClick with this row's position; the
     * adapter adds no rows itself in response.
     */
    inner class PreviousHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val loadPreviousButton : Button

        init {
            loadPreviousButton = itemView.findViewById(R.id.buttonLoadPrevious)

            loadPreviousButton.setOnClickListener {
                mClickListener.onLoadPreviousClick(adapterPosition)
            }
        }
    }

    /**
     * My message quoting my own. Besides the long press, the only tap it reports is on the quoted
     * text, through onReplyClick.
     */
    inner class MeReplyMeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val commentText: TextView = itemView.findViewById(R.id.textViewComment)
        val dateText: TextView = itemView.findViewById(R.id.textView_date_comment)
        val replyCommentText: TextView = itemView.findViewById(R.id.textViewCommentReply)
        val replyDateText: TextView = itemView.findViewById(R.id.textView_date_commentReply)

        init {
            replyCommentText.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onReplyClick(adapterPosition)
            }

            if (commentText != null)
            commentText.setOnLongClickListener { v ->
                if (mClickListener != null)
                    mClickListener.onCommentLongClick(adapterPosition)
                true
            }
        }
    }

    /**
     * The quoted section has only text and date, so this holder has no reply profile or reply club
     * callbacks.
     */
    inner class OtherReplyMeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.textViewNameComment)
        val commentText: TextView = itemView.findViewById(R.id.textViewComment)
        val profileImage: CircleImageView = itemView.findViewById(R.id.imageViewProfileComment)
        val clubImage: ImageView = itemView.findViewById(R.id.imageViewClubImageComment)
        val dateText: TextView = itemView.findViewById(R.id.textView_date_comment)
        val replyCommentText: TextView = itemView.findViewById(R.id.textViewCommentReply)
        val replyDateText: TextView = itemView.findViewById(R.id.textView_date_commentReply)

        init {
            profileImage.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onProfileClick(adapterPosition)
            }

            nameText.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onProfileClick(adapterPosition)
            }

            replyCommentText.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onReplyClick(adapterPosition)
            }

            clubImage.setOnClickListener {
                if (mClickListener != null)
                    mClickListener.onClubClick(adapterPosition)
            }

            if (commentText != null)
            commentText.setOnLongClickListener { v ->
                if (mClickListener != null)
                    mClickListener.onCommentLongClick(adapterPosition)
                true
            }
        }
    }

    /**
     * Shows the ad container and requests a banner ad only while the AdView's tag does not say
     * loaded. The tag is the state carried between bind calls: null, a non-Boolean or false means
     * no ad yet, and true means an ad was requested or loaded. Because views are recycled, a
     * rebound ad row keeps the ad it already has instead of requesting a new one each time it
     * scrolls into view.
     */
    fun bindAdHolder(holderTypeAd: AdHolder) {

        Log.d("tag", "Ad is invalidated!")
        holderTypeAd.adLayout.setVisibility(View.VISIBLE)

        // Load an ad unless this view is already marked as loaded.
        if (holderTypeAd.adView.getTag() == null
            || holderTypeAd.adView.getTag() !is Boolean
            || !(holderTypeAd.adView.getTag() as Boolean)
        ) {

            val adRequest = AdRequest.Builder().build()
            holderTypeAd.adView.loadAd(adRequest)
            // The tag is set to true as soon as the request is made, before any result arrives. A
            // rebind while the load is still running therefore does not start a second request.
            holderTypeAd.adView.setTag(true)
        }

        // A new listener replaces the previous one on each bind, since an AdView holds a single
        // listener, so repeated binds do not stack listeners.
        holderTypeAd.adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                holderTypeAd.adView.setTag(true)
            }

            // On failure the flag goes back to false and a new request is made immediately, and
            // each later failure repeats this for as long as the view keeps this listener.
            override fun onAdFailedToLoad(errorCode: Int) {
                holderTypeAd.adView.setTag(false)

                // Request the ad again.
                val adRequest = AdRequest.Builder().build()
                holderTypeAd.adView.loadAd(adRequest)
            }
        })
    }

    /**
     * Replaces the receiver for every holder at once, because holders read mClickListener when a
     * tap happens rather than capturing it at creation.
     */
    fun setClickListener(aClickListener: ClickListener) {
        mClickListener = aClickListener
    }
}
