/*
 * Fetches an image from Firebase Storage as a Bitmap through the app's ImageLoader and reports it
 * to the host activity, which must implement Callback. The fragment is retained across
 * configuration changes, and the listener is replaced on attach and cleared on detach, so a result
 * that arrives while detached is dropped.
 */
package com.ixsatia.goat.fragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R

class RemoteImageFragment : Fragment() {

    interface Callback {
        fun onImageLoaded(bitmap: Bitmap)
        fun onImageError()
    }

    private var listener: Callback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement Callback.
        this.listener = context as Callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onDetach() {
        super.onDetach()
        // Pending loads may still finish after this, but their results reach no one because of the
        // ?. calls.
        this.listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Loads the image stored under the given path of the default storage bucket.
    fun loadImage(url:String) {

        val storage = FirebaseStorage.getInstance()
        val base = storage.reference.toString()
        var gs = storage.getReferenceFromUrl(base + url)

        ImageLoader.with(Global.instance)
            .asBitmap()
            .load(gs)
            .apply(RequestOptions().disallowHardwareConfig().centerCrop().placeholder(R.drawable.ic_grey_image))
            .into(object : SimpleTarget<Bitmap>() {

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    listener?.onImageError()
                }

                override fun onResourceReady(bmp: Bitmap, transition: Transition<in Bitmap>?) {
                    // The bitmap is handed over as Glide delivered it, center-cropped and in a
                    // software config.
                    listener?.onImageLoaded(bmp)
                }

            })

    }

    fun getListener():Callback? {
        return listener
    }

}
