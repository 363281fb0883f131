/*
 * Hands out Glide request managers for a Context or a View; with and fromContext, and with and
 * fromView, return the same GlideApp.with result.
 */
package com.ixsatia.goat

import android.content.Context
import android.view.View

/**
 * Loads images through Glide's generated API, so a StorageReference model goes through
 * StorageGlideModule.
 */
object ImageLoader {
    fun with(context: Context): GlideRequests = GlideApp.with(context)

    fun with(view: View): GlideRequests = GlideApp.with(view)

    fun fromContext(context: Context): GlideRequests = GlideApp.with(context)

    fun fromView(view: View): GlideRequests = GlideApp.with(view)
}
