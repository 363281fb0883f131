/*
 * Feeds a RecyclerView from a list of ModelNotification entries, where flags on each entry pick
 * one of four row kinds: a notification, a loading row, a load-more button or a no-notifications
 * message. onCreateViewHolder inflates the layout for the kind that getItemViewType reports.
 * onBindViewHolder fills only notification rows, with text, a relative time and images loaded
 * through Glide and Firebase Storage. Taps on rows, avatars and the load-more button go as adapter
 * positions to the listener given to setCallBack, which must be set before any tap arrives.
 */
package com.ixsatia.goat.adapter

import android.content.Context
import android.text.format.DateUtils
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
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.ixsatia.goat.GlideApp
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds
import com.ixsatia.goat.model.ModelNotification

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class NotificationAdapter(arrayList: ArrayList<ModelNotification>, context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * The list is held by reference, so changes the caller makes show up here once the adapter is
     * notified.
     */
    private val items: ArrayList<ModelNotification> = arrayList
    /**
     * Only distinctness matters here: getItemViewType returns these values and onCreateViewHolder
     * switches on them.
     */
    private var TYPE_NOTIFICATION: Int = 0
    private val TYPE_LOADING: Int = 2
    private val TYPE_LOAD_MORE: Int = 6
    private val TYPE_NO_NOTIFICATION: Int = 7
    /**
     * Lateinit, so reading it before setCallBack runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mCallBack: OnNotificationClickListener


    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Notification rows use the hash of their timestamp seconds joined with their id, e.g. seconds
     * 1700 and id "abc" hash the string "1700abc"; every other row uses the bare seconds value.
     */
    override fun getItemId(position: Int): Long {
        val item: ModelNotification = items[position]
        if(item.isItNotification){
            return (item.time.seconds.toString() + item.id).hashCode().toLong()
        }else{
            return item.time.seconds
        }
    }

    /**
     * The checks run in this order, so an entry flagged both as a notification and as loading
     * counts as a notification, and an entry with no flag set falls through to the loading kind.
     */
    override fun getItemViewType(position: Int): Int {
        val item: ModelNotification = items[position]
        return if (item.isItNotification) {
            TYPE_NOTIFICATION
        } else if(item.isLoadingUi){
            TYPE_LOADING
        }else if(item.isLoadMore){
            TYPE_LOAD_MORE
        } else if(item.noNotificationfound){
            TYPE_NO_NOTIFICATION
        }else{
            TYPE_LOADING
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: ModelNotification = items[position]
        // Loading and no-notification rows have static layouts, so only notification rows need
        // binding.
        if(holder.itemViewType == TYPE_NOTIFICATION){
            val notificationViewHolder: NotificationViewHolder = holder as NotificationViewHolder
            val date = item.time.toDate()

            var millis = date.time

            // A timestamp ahead of the device clock is clamped to now, so the text never reads as
            // a future time.
            if(date.time > System.currentTimeMillis()) {
                millis = System.currentTimeMillis()
            }
            // Resolution is one minute, and spans beyond a week switch from relative wording to a
            // date and time.
            val relativeDates = DateUtils.getRelativeDateTimeString(Global.instance, millis, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)

            notificationViewHolder.notificationText?.setText(item.notification)
            notificationViewHolder.dateText?.setText(relativeDates)
            // An empty profile URL clears the view, so a recycled holder does not keep the
            // previous row's picture.
            if(!item.from_user_profile.equals("")){
                Glide.with(Global.instance).load(item.from_user_profile).apply(RequestOptions().placeholder(R.drawable.placeholder_profile)).into(notificationViewHolder.notificationImage)
            } else {
                Glide.with(Global.instance).clear(notificationViewHolder.notificationImage)
            }
            if(!item.from_user_team_image.equals("")){
                val storage = FirebaseStorage.getInstance()
                // The stored team image path is appended to the root reference's URL string and
                // resolved back into a StorageReference that Glide loads.
                val imageRef = storage.reference.toString() + item.from_user_team_image
                val ref: StorageReference = storage.getReferenceFromUrl(imageRef)
                GlideApp.with(Global.instance)
                    .load(ref)
                    .thumbnail(0.1f)
                    .apply(RequestOptions().placeholder(R.drawable.goatbackground))
                    .into(notificationViewHolder.clubUserImage)
            } else {
                Glide.with(Global.instance).clear(notificationViewHolder.clubUserImage)
            }
            // The post thumbnail appears only for type 1 entries with a non-empty post_image;
            // every other row hides it with GONE so it takes no space.
            if(item.post_image != "" && item.type == 1){
                notificationViewHolder.postImage.setVisibility(View.VISIBLE)
                val storage = FirebaseStorage.getInstance()
                val imageRef = storage.reference.toString() + item.post_image
                val ref: StorageReference = storage.getReferenceFromUrl(imageRef)
                GlideApp.with(Global.instance)
                    .load(ref)
                    .thumbnail(0.1f)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder_small))
                    .into(notificationViewHolder.postImage)
            } else {
                notificationViewHolder.postImage.setVisibility(View.GONE)
            }


        }else if(holder.itemViewType == this.TYPE_LOADING){

        } else if (holder.itemViewType == this.TYPE_NO_NOTIFICATION) {

        }
    }

    /**
     * Unknown view types fall back to the load-more layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == TYPE_NOTIFICATION){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_notification, parent, false)
            return NotificationViewHolder(view)
        } else if (viewType == TYPE_NO_NOTIFICATION) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_no_notification, parent, false)
            return NoNotificationViewHolder(view)
        } else if(viewType == this.TYPE_LOADING){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_notification_loading, parent, false)
            return LoadingViewHolder(view)
        }else if(viewType == this.TYPE_LOAD_MORE){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_notification_load_more, parent, false)
            return LoadMoreViewHolder(view)
        } else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_notification_load_more, parent, false)
            return LoadMoreViewHolder(view)
        }
    }

    /**
     * Replaces any earlier listener; holders read mCallBack at click time, so the new listener
     * also applies to rows that already exist.
     */
    fun setCallBack(aClickListener: OnNotificationClickListener) {
        mCallBack = aClickListener
    }


    /**
     * Wires three click targets in init. The avatar and the team image both report onProfileClick,
     * and the whole row reports onNotificationClick. Each passes the position at tap time, which
     * can be RecyclerView.NO_POSITION while the list is being laid out.
     */
    inner class NotificationViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        val notificationText: TextView = itemView.findViewById(
            ViewIds.textViewNotification)
        val dateText: TextView = itemView.findViewById(
            ViewIds.textView_date_notification
        )
        val notificationImage: CircleImageView = itemView.findViewById(
            ViewIds.imageViewNotification
        )
        val clubUserImage: ImageView = itemView.findViewById(
            ViewIds.imageViewClubUser
        )
        private val layout: ConstraintLayout = itemView.findViewById(
            ViewIds.constraintLayoutNotification
        )
        val postImage: ImageView = itemView.findViewById(
            ViewIds.imageViewPost
        )
        init {
            notificationImage.setOnClickListener {
                if (mCallBack != null) {
                    mCallBack!!.onProfileClick(adapterPosition)
                }
            }
            clubUserImage.setOnClickListener {
                if (mCallBack != null) {
                    mCallBack!!.onProfileClick(adapterPosition)
                }
            }
            layout.setOnClickListener {
                if (mCallBack != null) {
                    mCallBack!!.onNotificationClick(adapterPosition)
                }
            }


        }


    }

    inner class NoNotificationViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

    }

    /**
     * The load-more row's button reports onLoadMoreClick with the row's current adapter position.
     */
    inner class LoadMoreViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val loadMoreButton: Button = itemView.findViewById(
            ViewIds.buttonLoadMore)
        init {
            loadMoreButton.setOnClickListener {
                if (mCallBack != null) {
                    mCallBack!!.onLoadMoreClick(adapterPosition)
                }
            }
        }
    }

    /**
     * Declared without inner, so it keeps no reference to the adapter.
     */
    class LoadingViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

    }

    /**
     * Every method receives an adapter position, which indexes the list passed to the constructor.
     */
    interface OnNotificationClickListener
    {
        fun onNotificationClick(position: Int)
        fun onProfileClick(position: Int)
        fun onLoadMoreClick(position: Int)
    }

}
