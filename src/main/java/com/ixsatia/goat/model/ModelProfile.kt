package com.ixsatia.goat.model

import com.google.android.exoplayer2.w0
import com.google.android.gms.ads.formats.j_2
import com.google.firebase.firestore.a
import com.google.firebase.g_2

data class ModelProfile(
    var id: String = "",
    var liked: Boolean = false,
    var picture_width: Int = 300,
    var picture_height: Int = 400,
    var name: String = "",
    var profile_pic: String = "",
    var user_id: String = "",
    var club: String = "",
    var club_id: String = "",
    var club_pic: String = "",
    var text_new: String = "",
    
    var video_width: Int = 1024,
    var video_height: Int = 720,
    var text: String = "",
    var time: g_2 = g_2.l(),
    var count_comment: Long = 0,
    var count_like: Long = 0,
    @JvmField var is_updated: Boolean = false,
    var isLoadingUi: Boolean = false,
    var isMessage: Boolean = true,
    var isAD: Boolean = false,
    var isProfile: Boolean = false,
    var modelProfileDetail: ModelProfileDetail = ModelProfileDetail(),
    var isNoPost: Boolean = false,
    var comment_time: g_2 = g_2.l(),
    var commented_user: String = "",
    var commented_user_id: String = "",
    var commented_user_pic: String = "",
    var reference: String = "",
    var image_placeholder: a? = null,
    var reference_video: String = "",
    
    var video_url: String = "",
    var last_comment: String = "",
    var commented_club_pic: String = "",
    @JvmField var is_report_block: Boolean = false,
    @JvmField var is_deleted: Boolean = false,
    @JvmField var is_video: Boolean = false,
    var nativeAd: j_2? = null,
    var isLoadMore: Boolean = false,
    var isFail: Boolean = false,
    var isShowLinkAccountFb: Boolean = false,
    var linkTitle: String = "",
    var linkDescription: String = "",
    var linkUrl: String = "",
    var isPreparing: Boolean = false,
    var shouldRelease: Boolean = false,
    var video_preview_placeholder: a? = null,
    var reference_video_preview: String = "",
    var simpleExoPlayer: w0? = null,
    var currentWindow: Int = 0,
    var playbackPosition: Long = 0,
    var playError: Boolean = false

)
