package com.ixsatia.goat.model

import com.google.android.gms.ads.formats.j_2
import com.google.firebase.g_2

data class ModelGroupChat(

    var id: String = "",
    var name: String = "",
    var profile_pic: String = "",
    var user_id: String = "",
    var club: String = "",
    var club_id: String = "",
    var club_pic: String = "",
    var comment: String = "",
    var timesssss: g_2 = g_2.l(),
    var isLoadingUi: Boolean = false,
    var isCommentManual: Boolean = true,
    var isAD: Boolean = false,
    var isPrevious: Boolean = false,
    var isDummy: Boolean = false,
    var isMyMessage: Boolean = false,
    var isMyReply: Boolean = false,
    var nativeAd: j_2? = null,
    @JvmField var isReply: Boolean = false,
    var id_Reply: String = "",
    var name_Reply: String = "",
    var profile_pic_Reply: String = "",
    var user_id_Reply: String = "",
    var club_Reply: String = "",
    var club_id_Reply: String = "",
    var club_pic_Reply: String = "",
    var comment_Reply: String = "",
    var timesssss_Reply: g_2 = g_2.l()

)
