/*
 * Listener for the ad view of a ReplyAdapter.AdViewHolder. ReplyAdapter reads the tag set here to
 * decide whether a rebind should request an ad.
 */
package com.ixsatia.goat.adapter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest

/**
 * Keeps the adView tag in step with the load state and retries after a failure.
 */
class ReplyAdListener(private val adViewHolder: ReplyAdapter.AdViewHolder)
    : AdListener(){

    override fun onAdFailedToLoad(errorCode: Int) {
        // Cleared so a later bind also sees this view as not loaded.
        adViewHolder.adView.tag = false
        val adRequest = AdRequest.Builder().build()
        adViewHolder.adView.loadAd(adRequest)
    }

    override fun onAdLoaded() {
        adViewHolder.adView.tag = true;
    }
}
