/*
 * Fills a post row's profile and club images with the signed-in user's own pictures, read from the
 * users document in Firestore's local cache only. On success the images go to Glide on the UI
 * thread, and the club picture, a Storage path, is first resolved into a reference. Empty picture
 * fields and failures leave the images untouched.
 */
package com.ixsatia.goat.adapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.ixsatia.goat.GlideApp
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.model.ModelProfileDetail
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ProfileBinder(private val holder: ChatAdapter.PostViewHolder) {

    fun bind(context: AnkoAsyncContext<ChatAdapter>) {

        val db = FirebaseFirestore.getInstance()
        val mAuth = FirebaseAuth.getInstance()
        val user: FirebaseUser? = mAuth.currentUser
        // With no signed-in user, uid is null and toString turns it into the text "null", which is
        // then used as the document id.
        val user_uid = user?.uid.toString()
        val myProfile = db.collection("users").document(user_uid)
        // Source.CACHE never contacts the server; if the document is not cached, the task fails
        // and the failure listener drops the error.
        myProfile.get(Source.CACHE).addOnSuccessListener(OnSuccessListener<DocumentSnapshot> { documentSnapshot ->
            val profile = documentSnapshot.toObject(ModelProfileDetail::class.java)
            if (profile != null) {
                context.uiThread {
                    if (profile.profile_pic != "") {
                        Glide.with(Global.instance)
                            .load(profile.profile_pic)
                            .apply(RequestOptions().placeholder(R.drawable.placeholder_profile))
                            .into(holder.profileImage)
                    }
                    if (profile.club_pic != "") {
                        val storage = FirebaseStorage.getInstance()
                        val imageRef =
                            storage.reference.toString() + profile.club_pic
                        val ref: StorageReference = storage.getReferenceFromUrl(imageRef)
                        GlideApp.with(Global.instance)
                            .load(ref)
                            .thumbnail(0.1f)
                            .apply(RequestOptions().placeholder(R.drawable.goatbackground))
                            .into(holder.clubImage)
                    }
                }
            }
        }).addOnFailureListener(NoOpFailureListener)
    }

    /**
     * Ignores every error, so a cache miss shows no message and the images keep whatever they
     * already showed.
     */
    private object NoOpFailureListener : OnFailureListener {
        override fun onFailure(e: Exception) {
        }
    }
}
