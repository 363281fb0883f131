package com.ixsatia.goat.model

import com.google.android.gms.ads.formats.j_2

/**
 * The first field has no default, so it must always be passed.
 */
data class ModelNativeAd(
    var unifiedNativeAd: j_2,
    var isAddedToList: Boolean = false
)
