/*
 * Shows a link preview card for a post and uses the post's linkTitle as cache state. An empty
 * title means the preview has not been fetched, the text "false" means a failed fetch, and
 * anything else is a stored preview. Only the empty case calls RichPreview on the post's text_new,
 * and its result is written back into the post so a later bind reuses it. Each branch switches the
 * holder's three layouts on the UI thread so that one of loading, failed or preview is left
 * visible.
 */
package com.ixsatia.goat.adapter

import android.view.View
import com.bumptech.glide.request.RequestOptions
import com.ixsatia.goat.GlideApp
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.model.ModelPost
import io.github.ponnamkarthik.richlinkpreview.MetaData
import io.github.ponnamkarthik.richlinkpreview.ResponseListener
import io.github.ponnamkarthik.richlinkpreview.RichPreview
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PostLinkPreviewBinder(
    private val holder: ChatAdapter.LinkPreviewViewHolder,
    private val linkPost: ModelPost
) {

    /**
     * Takes an Anko async context: UI changes go through uiThread, while the fetch starts on the
     * calling thread.
     */
    fun bindLinkPreview(context: AnkoAsyncContext<ChatAdapter>) {
        // The loading layout shows first, before any branch decides the outcome.
        context.uiThread { // Show loading ui
            holder.previewLayout.visibility = View.GONE
            holder.failedLayout.visibility = View.GONE
            holder.loadingLayout.visibility = View.VISIBLE
        }
        // Load preview
        if(linkPost.linkTitle=="") {
            RichPreview(object : ResponseListener {
                override fun onData(metaData: MetaData) {
                    linkPost.linkDescription = metaData.description
                    linkPost.linkTitle = metaData.title
                    // linkUrl stores the preview image URL, not the page link.
                    linkPost.linkUrl = metaData.imageurl
                    // An empty title counts as no preview, and linkTitle stays empty as well, so
                    // the next bind fetches again.
                    val dataExists = metaData.title != ""

                    context.uiThread {
                        // Update UI
                        if(!dataExists){
                            holder.previewLayout.visibility = View.GONE
                            holder.failedLayout.visibility = View.VISIBLE
                            holder.loadingLayout.visibility = View.GONE
                        } else {
                            holder.titleText.text = linkPost.linkTitle
                            holder.descriptionText.text = linkPost.linkDescription
                            GlideApp.with(Global.instance)
                                .load(linkPost.linkUrl)
                                .thumbnail(0.1f)
                                .apply(RequestOptions().placeholder(R.drawable.placeholder_small).centerCrop())
                                .into(holder.previewImage)
                            holder.previewLayout.visibility = View.VISIBLE
                            holder.failedLayout.visibility = View.GONE
                            holder.loadingLayout.visibility = View.GONE
                        }

                    }
                }


                override fun onError(exception: Exception) {
                    context.uiThread {
                        // Marks the post so later binds go straight to the failed layout without
                        // fetching again.
                        linkPost.linkTitle ="false"
                        holder.previewLayout.visibility = View.GONE
                        holder.failedLayout.visibility = View.VISIBLE
                        holder.loadingLayout.visibility = View.GONE
                    }
                }
            }).getPreview(linkPost.text_new)
        }else if(linkPost.linkTitle =="false") {
            context.uiThread {
                holder.previewLayout.visibility = View.GONE
                holder.failedLayout.visibility = View.VISIBLE
                holder.loadingLayout.visibility = View.GONE
            }
        }
        else {
            // A cached preview is rebuilt from the stored fields with no network fetch.
            context.uiThread {
                holder.titleText.text = "" + linkPost.linkTitle
                holder.descriptionText.text = "" + linkPost.linkDescription
                GlideApp.with(Global.instance)
                    .load(linkPost.linkUrl.toString())
                    .thumbnail(0.1f)
                    .apply(
                        RequestOptions().placeholder(R.drawable.placeholder_small)
                            .centerCrop()
                    )
                    .into(holder.previewImage)
                holder?.previewLayout?.visibility = View.VISIBLE
                holder?.failedLayout?.visibility = View.GONE
                holder?.loadingLayout?.visibility = View.GONE
            }
        }
    }


}
