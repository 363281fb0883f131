/*
 * Listener for the ad view in a ProfileFeedAdapter2.NativeAdViewHolder. It keeps the view's tag in
 * step with whether an ad has loaded, and after each failure it requests again at once, with no
 * limit.
 */
package com.ixsatia.goat.adapter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest

class ProfileFeedAdListener(
        private val holder: ProfileFeedAdapter2.NativeAdViewHolder
): AdListener() {


        override fun onAdFailedToLoad(errorCode: Int) {
            // adView.tag holds the last outcome: false on failure, true once onAdLoaded() runs. A failure
            // requests a new ad right away.
            holder.adView.tag = false
            val adRequest = AdRequest.Builder().build()
            holder.adView.loadAd(adRequest)
        }

        override fun onAdLoaded() {
            holder.adView.tag = true
        }

}
