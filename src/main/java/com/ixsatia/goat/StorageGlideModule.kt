package com.ixsatia.goat

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.StorageReference
import java.io.InputStream

/**
 * Lets Glide load images from a StorageReference model.
 */
class StorageGlideModule : com.bumptech.glide.p.a() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // FirebaseImageLoader.Factory turns each StorageReference into an InputStream that Glide
        // then decodes.
        registry.d(StorageReference::class.java, InputStream::class.java, FirebaseImageLoader.Factory())
    }
}
