/*
 * Binds a list of team entries to RecyclerView rows that show a name, an image from Firebase
 * Storage and a background shade marking selection. onCreateViewHolder inflates each row, and the
 * holder looks up its three views once. onBindViewHolder then fills them for each position.
 * Selection is read from each team object, so a change only shows after that row is bound again.
 */
package com.ixsatia.goat.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds
import com.ixsatia.goat.model.ModelTeams

class TeamSelectAdapter(private val teams: ArrayList<ModelTeams>)
    : RecyclerView.Adapter<TeamSelectAdapter.TeamViewHolder>(){

    override fun getItemCount(): Int = teams.size

    override fun onBindViewHolder(holder: TeamViewHolder, position: Int) {
        val current = teams[position]

        holder.nameText.text = current.name

        val storage = FirebaseStorage.getInstance()
        val ref = storage.reference
        val url = ref.toString()
        // The string form of the storage root reference has current.pic appended to it, so pic
        // must hold a path relative to the bucket root.
        val imageRef = storage.getReferenceFromUrl(url + current.pic)

        ImageLoader.with(Global.instance)
            .load(imageRef)
            .thumbnail(0.1f)
            .apply(RequestOptions()
                .placeholder(R.drawable.goatbackground))
            .into(holder.teamImage)

        // Both branches set a colour, so a recycled row never keeps the shade of the item it
        // showed before.
        if (current.isSelected){
            holder.background.setBackgroundColor(Color.parseColor("#21272e"))
        } else {
            holder.background.setBackgroundColor(Color.parseColor("#353f4a"))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recyclerview_teamselect, parent, false)
        return TeamViewHolder(v)
    }

    class TeamViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val nameText = itemView.findViewById<TextView>(ViewIds.textViewTeamSelectName)
        val teamImage = itemView.findViewById<ImageView>(ViewIds.imageViewTeamSelectTeam)
        val background = itemView.findViewById<ConstraintLayout>(ViewIds.cl_background)
    }
}
