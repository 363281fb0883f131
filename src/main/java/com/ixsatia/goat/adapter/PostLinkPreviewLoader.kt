/*
 * Fills a link-preview row for one post as an Anko async task, first showing the loading layout,
 * then either the preview or the failed layout. The profile's linkTitle holds the fetch state
 * across binds: "" means not fetched yet, "false" means the fetch failed, and any other text is a
 * cached title. Only the not-fetched case calls RichPreview. Its result is written back onto the
 * profile, so later binds of the same profile reuse it instead of fetching again.
 */
package com.ixsatia.goat.adapter

import android.view.View
import com.bumptech.glide.request.RequestOptions
import com.ixsatia.goat.Global
import com.ixsatia.goat.ImageLoader
import com.ixsatia.goat.R
import com.ixsatia.goat.model.ModelProfile
import io.github.ponnamkarthik.richlinkpreview.MetaData
import io.github.ponnamkarthik.richlinkpreview.ResponseListener
import io.github.ponnamkarthik.richlinkpreview.RichPreview
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

 class PostLinkPreviewLoader(
        private val holder: ProfileFeedAdapter.LinkPreviewViewHolder,
        private val profile: ModelProfile
): (AnkoAsyncContext<ProfileFeedAdapter>) -> Unit {


    /**
     * Every change to the holder's views is posted through ctx.uiThread, including those made from
     * the RichPreview callbacks.
     */
    override fun invoke(ctx: AnkoAsyncContext<ProfileFeedAdapter>) {

        // Loading shows first, so a recycled holder does not keep its old preview or failure while
        // the branch below decides.
        ctx.uiThread {
            holder.previewLayout.visibility = View.GONE
            holder.failedLayout.visibility = View.GONE
            holder.loadingLayout.visibility = View.VISIBLE
        }

        when {
            // The fetch runs on profile.text_new; its outcome arrives in one of the two callbacks
            // below.
            profile.linkTitle == "" -> {
                // Fetch link preview metadata for the post text
                RichPreview(object : ResponseListener {
                    override fun onError(exception: Exception) {
                        // LOAD FAILED
                        ctx.uiThread {
                            // Storing the marker makes the next bind of this profile take the
                            // failed branch at once, with no new request.
                            profile.linkTitle = "false"
                            holder.previewLayout.visibility = View.GONE
                            holder.failedLayout.visibility = View.VISIBLE
                            holder.loadingLayout.visibility = View.GONE
                        }

                    }

                    override fun onData(source: MetaData) {
                        // LOAD SUCCESS
                        var hasTitle = true
                        // The cache fields are written before the title is checked. An empty title
                        // is stored as "", so the next bind fetches again.
                        profile.linkDescription = source.description
                        profile.linkTitle = source.title
                        profile.linkUrl = source.imageurl

                        // Metadata with an empty title counts as no preview and shows the failed
                        // layout.
                        if (source.title == "")
                            hasTitle = false

                        ctx.uiThread {
                            if (!hasTitle) {
                                holder.previewLayout.visibility = View.GONE
                                holder.failedLayout.visibility = View.VISIBLE
                                holder.loadingLayout.visibility = View.GONE
                            } else {
                                holder.titleView.text = profile.linkTitle
                                holder.descriptionView.text = profile.linkDescription
                                ImageLoader.with(Global.instance).load(profile.linkUrl).thumbnail(0.1f)
                                        .apply(RequestOptions().placeholder(R.drawable.placeholder_small).centerCrop()).into(holder.linkImage)
                                holder.previewLayout.visibility = View.VISIBLE
                                holder.failedLayout.visibility = View.GONE
                                holder.loadingLayout.visibility = View.GONE

                            }
                        }
                    }
                }).getPreview(profile.text_new)
            }
            // "false" is the marker set in onError(); a fetched title equal to that text also shows as
            // failed.
            profile.linkTitle == "false" -> {
                // INVALID
                ctx.uiThread {
                    holder.previewLayout.visibility = View.GONE
                    holder.failedLayout.visibility = View.VISIBLE
                    holder.loadingLayout.visibility = View.GONE

                }

            }
            else -> {
                // PREVIOUSLY LOADED
                ctx.uiThread {
                    // toString() turns a null field into the text "null" rather than throwing.
                    holder.titleView.text = profile.linkTitle.toString()
                    holder.descriptionView.text = profile.linkDescription.toString()
                    // This reuses the same image request as the fresh-load path, built from the
                    // cached image URL.
                    ImageLoader.with(Global.instance).load(profile.linkUrl.toString()).thumbnail(0.1f)
                            .apply(RequestOptions().placeholder(R.drawable.placeholder_small).centerCrop()).into(holder.linkImage)
                    holder.previewLayout.visibility = View.VISIBLE
                    holder.failedLayout.visibility = View.GONE
                    holder.loadingLayout.visibility = View.GONE

                }
            }
         }
    }
}
