/*
 * Holds one mutable list item that can be a post, a comment, an ad, a profile header or a loading
 * or failure row, with the flags choosing which. It also carries that item's video playback state:
 * the player, window and position. Because every parameter has a default, Kotlin also generates a
 * no-argument constructor.
 */
package com.ixsatia.goat.model

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.firebase.firestore.Blob
import com.google.firebase.Timestamp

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
    var time: Timestamp = Timestamp.now(),
    var count_comment: Long = 0,
    var count_like: Long = 0,
    @JvmField var is_updated: Boolean = false,
    var isLoadingUi: Boolean = false,
    var isMessage: Boolean = false,
    var isAD: Boolean = false,
    var isProfile: Boolean = false,
    var modelProfileDetail: ModelProfileDetail = ModelProfileDetail(),
    var isNoPost: Boolean = false,
    var comment_time: Timestamp = Timestamp.now(),
    var commented_user: String = "",
    var commented_user_id: String = "",
    var commented_user_pic: String = "",
    var reference: String = "",
    var image_placeholder: Blob? = null,
    var reference_video: String = "",
    
    var video_url: String = "",
    var last_comment: String = "",
    var commented_club_pic: String = "",
    @JvmField var is_report_block: Boolean = false,
    @JvmField var is_deleted: Boolean = false,
    @JvmField var is_video: Boolean = false,
    var nativeAd: UnifiedNativeAd? = null,
    var isLoadMore: Boolean = false,
    var isFail: Boolean = false,
    var isShowLinkAccountFb: Boolean = false,
    var linkTitle: String = "",
    var linkDescription: String = "",
    var linkUrl: String = "",
    var isPreparing: Boolean = false,
    var shouldRelease: Boolean = false,
    var video_preview_placeholder: Blob? = null,
    var reference_video_preview: String = "",
    var simpleExoPlayer: SimpleExoPlayer? = null,
    var currentWindow: Int = 0,
    var playbackPosition: Long = 0,
    var playError: Boolean = false

)
