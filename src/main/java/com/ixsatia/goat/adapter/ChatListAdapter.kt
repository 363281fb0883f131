/*
 * Shows a list of ModelChatList rows in a RecyclerView, inflating the same chat-list row layout
 * for every view type. Rows with id "0" or "1" get a name, a description and an avatar: "0" uses a
 * bundled drawable, while "1" reads the signed-in user's cached Firestore profile on a background
 * task and loads its club picture back on the UI thread. onBindViewHolder sets nothing for any
 * other row. Clicks go from each holder to ItemClickListener with the row's id, so
 * setClickListener has to be called before the first click.
 */
package com.ixsatia.goat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds
import com.ixsatia.goat.model.ModelChatList
import com.ixsatia.goat.model.ModelProfileDetail
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * items is indexed by adapter position in view typing, binding and clicks, so every position the
 * RecyclerView asks for must exist in it.
 */
class ChatListAdapter(val items: List<ModelChatList>, context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must be set through setClickListener before any row is clicked, or the click throws.
     */
    lateinit var mClickListener: ItemClickListener
    /**
     * The two numbers only need to differ from each other, because onCreateViewHolder and
     * onBindViewHolder only compare against them.
     */
    private val typeNormal = 9
    // Rows with id "0" or "1" use this view type
    private val typeSpecial = 8

    override fun getItemCount(): Int {
        return items.count()
    }

    /**
     * For example, id "1" gives typeSpecial (8) and id "42" gives typeNormal (9).
     */
    override fun getItemViewType(position: Int): Int {
        val li = items[position]
        if (li.id == "0" || li.id == "1")
            return typeSpecial
        return typeNormal
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val holder = viewHolder

        // Only special rows are bound here; the when below has no branches, so normal rows keep
        // whatever text and image the recycled view already had.
        if (holder.itemViewType == typeSpecial) {
            val v = holder as ChatViewHolder
            v.nameView.text = item.name
            v.subtitleView.text = item.description

            if (item.id == "0")
            {
                ImageLoader.with(Global.instance)
                        .load(R.drawable.goatbackground)
                        .thumbnail(0.1f)
                        .apply(RequestOptions().placeholder(R.drawable.goatbackground))
                        .into(v.profileImage)
            }
            if (item.id == "1")
            {
                doAsync {
                    val db = FirebaseFirestore.getInstance()
                    val auth = FirebaseAuth.getInstance()
                    val user = auth.currentUser
                    // With no signed-in user, user?.uid is null and toString() turns it into
                    // "null", so the document named "null" is requested.
                    val doc = db.collection("users").document(user?.uid.toString())

                    // Source.CACHE reads only the local Firestore cache. If the document is not
                    // cached, the failure listener receives the error and the avatar is left
                    // unchanged.
                    doc.get(Source.CACHE).addOnSuccessListener { task ->
                        val profile = task.toObject(ModelProfileDetail::class.java)
                        // A missing document makes toObject return null, which skips the image
                        // load.
                        if (profile != null) {
                            uiThread {
                                // The holder may show another row by now
                                if (items.getOrNull(v.adapterPosition)?.id != "1") return@uiThread
                                // An empty club_pic takes the else branch instead of building a
                                // storage reference.
                                if (profile.club_pic != "") {
                                    val storage = FirebaseStorage.getInstance().reference.toString()
                                    // The root reference's URL is joined directly to club_pic, so
                                    // club_pic must be a path relative to the bucket root with no
                                    // leading separator.
                                    val storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(storage + profile.club_pic)

                                    ImageLoader.with(Global.instance)
                                            .load(storageReference)
                                            .thumbnail(0.1f)
                                            .apply(RequestOptions().placeholder(R.drawable.placeholder_profile))
                                            .into(v.profileImage)
                                } else {
                                    // This still issues a load into the view, so this holder's
                                    // avatar is reloaded and shows the placeholder_profile
                                    // placeholder.
                                    ImageLoader.with(Global.instance)
                                            .load("")
                                            .thumbnail(0.1f)
                                            .apply(RequestOptions().placeholder(R.drawable.placeholder_profile))
                                            .into(v.profileImage)
                                }
                            }
                        }
                    }.addOnFailureListener(IgnoreFailureListener())
                }
            }
        } else when (holder.itemViewType) {

        }
    }

    /**
     * All three branches inflate the same layout and build a ChatViewHolder, so viewType only
     * changes how onBindViewHolder treats the row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == typeNormal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_view_item_chat_list, parent, false)
            return ChatViewHolder(view)
        } else if (viewType == typeSpecial) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_view_item_chat_list, parent, false)
            return ChatViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_view_item_chat_list, parent, false)
            return ChatViewHolder(view)
        }
    }

    fun setClickListener(aClickListener: ItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * It is inner so the click handler can read the adapter's items and mClickListener.
     */
    inner class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootLayout = itemView.findViewById<ConstraintLayout>(ViewIds.cl_chatlist)
        val nameView = itemView.findViewById<TextView>(ViewIds.textViewChatListName)
        val subtitleView = itemView.findViewById<TextView>(ViewIds.textViewChatListSubHead)
        val profileImage = itemView.findViewById<CircleImageView>(ViewIds.imageViewChatListProfile)

        init {
            rootLayout.setOnClickListener {
                // Looks up the row at click time, because a recycled holder can show a different
                // item than when it was created. A row being laid out has no position.
                if (adapterPosition != RecyclerView.NO_POSITION) mClickListener.onItemClick(items[adapterPosition].id)
            }
        }
    }

    interface ItemClickListener {
        fun onItemClick(id: String)
    }

    /**
     * Swallows Firestore read errors so the "1" row's avatar just stays as it was.
     */
    private class IgnoreFailureListener : OnFailureListener {
        override fun onFailure(exception: Exception) {
        }
    }
}
