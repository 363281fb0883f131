/*
 * Holds one comment's author, club, text and time, with boolean flags, a latest-reply summary and
 * a like count.
 */
package com.ixsatia.goat.model

import com.google.firebase.Timestamp

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor for this
 * class.
 */
data class ModelComment(
    var id: String = "", var name: String = "",
    var profile_pic: String = "", var user_id: String = "",
    var club: String = "",
    var club_id: String = "",
    var club_pic: String = "",
    var comment: String = "", var timesssss: Timestamp = Timestamp.now(),
    var isLoadingUi: Boolean = false, var isCommentManual: Boolean = true,
    var isAD: Boolean = false, var isPrevious: Boolean = false,
    var isDummy: Boolean = false, var message_id: String = "",
    // reply count
    var count_reply: Long = 0,
    var last_reply: String = "",
    var reply_time: Timestamp = Timestamp.now(),
    var reply_club_pic: String = "",
    var reply_user: String = "",
    var reply_user_id: String = "",
    var reply_user_pic: String = "",
    var count_like: Long = 0,
    var liked: Boolean = false,
    )
