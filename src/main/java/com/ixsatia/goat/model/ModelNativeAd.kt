/*
 * Wraps a UnifiedNativeAd with a flag, false by default, recording whether it was added to a list.
 */
package com.ixsatia.goat.model

import com.google.android.gms.ads.formats.UnifiedNativeAd

data class ModelNativeAd(
    var unifiedNativeAd: UnifiedNativeAd,
    var isAddedToList: Boolean = false
)
