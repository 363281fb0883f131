package com.ixsatia.goat.adapter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest

/**
 * The ad view's tag holds load state: false after a failure, true once onAdLoaded runs.
 */
class AdLoadListener(private val holder: ChatAdapter.NativeAdViewHolder) : AdListener() {
    override fun onAdFailedToLoad(errorCode: Int) {
        holder.adView.tag = false
        // Retry with a fresh request
        val adRequest: AdRequest = AdRequest.Builder().build()
        holder.adView.loadAd(adRequest)
    }
    override fun onAdLoaded() {
        holder.adView.tag = true
    }
}
