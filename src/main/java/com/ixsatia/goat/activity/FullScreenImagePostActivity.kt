/*
 * Shows one Firebase Storage image full screen in a zoomable PhotoView, taking its storage path
 * and an optional placeholder image from the launching intent. The storage path is turned into a
 * reference under the default bucket's root. The image is loaded with a placeholder and a
 * reduced-size thumbnail, so something is on screen before the full image arrives.
 */
package com.ixsatia.goat.activity

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.request.RequestOptions
import com.github.chrisbanes.photoview.PhotoView
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R

class FullScreenImagePostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image_post)
        supportActionBar?.hide()
        val picture = intent.getStringExtra("picture")
        val pictureHeight = intent.getIntExtra("picture_height", 0)
        val pictureWidth = intent.getIntExtra("picture_width", 0)
        val placeholderBytes = intent.getByteArrayExtra("placeholder")
        // Placeholder bytes passed by the caller are decoded into a bitmap; without them a grey
        // drawable resource is used, which the code expects to exist.
        val placeholder: Drawable = if (placeholderBytes != null) {
            BitmapDrawable(resources, BitmapFactory.decodeByteArray(placeholderBytes, 0, placeholderBytes.size))
        } else {
            ResourcesCompat.getDrawable(resources, R.drawable.ic_grey_image, null)!!
        }
        val storage = FirebaseStorage.getInstance()
        val ref = storage.getReferenceFromUrl("${storage.reference}$picture")
        // The thumbnail request loads the image at 10% of its size first, and fitCenter scales it
        // to fit the view.
        ImageLoader.with(findViewById<PhotoView>(R.id.photo_view))
                .load(ref)
                .thumbnail(0.1f)
                .apply(RequestOptions().fitCenter().dontAnimate().placeholder(placeholder))
                .into(findViewById<PhotoView>(R.id.photo_view))
    }

}
