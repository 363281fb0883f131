/*
 * Holds one group-chat message row: the sender's name, picture and club, the comment text and its
 * time, flags for how the row is treated, an optional native ad, and a second set of `_Reply`
 * fields describing the message it quotes.
 */
package com.ixsatia.goat.model

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.firebase.Timestamp

data class ModelGroupChat(

    var id: String = "",
    var name: String = "",
    var profile_pic: String = "",
    var user_id: String = "",
    var club: String = "",
    var club_id: String = "",
    var club_pic: String = "",
    var comment: String = "",
    var timesssss: Timestamp = Timestamp.now(),
    var isLoadingUi: Boolean = false,
    var isCommentManual: Boolean = true,
    var isAD: Boolean = false,
    var isPrevious: Boolean = false,
    var isDummy: Boolean = false,
    var isMyMessage: Boolean = false,
    var isMyReply: Boolean = false,
    var nativeAd: UnifiedNativeAd? = null,
    @JvmField var isReply: Boolean = false,
    var id_Reply: String = "",
    var name_Reply: String = "",
    var profile_pic_Reply: String = "",
    var user_id_Reply: String = "",
    var club_Reply: String = "",
    var club_id_Reply: String = "",
    var club_pic_Reply: String = "",
    var comment_Reply: String = "",
    var timesssss_Reply: Timestamp = Timestamp.now()

)
