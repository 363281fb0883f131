/*
 * Holds one reply under a comment: author, club and text fields, a creation timestamp, UI state
 * flags and a like count, with defaults for every property.
 */
package com.ixsatia.goat.model

import com.google.firebase.Timestamp

/**
 * Sorting uses timesssss alone, so two replies with equal timestamps compare as 0 even when equals
 * differs; each new instance defaults to its creation time.
 */
data class ModelReply(
    var id: String = "",
    var comment_id: String = "",
    var name: String = "",
    var profile_pic: String = "",
    var user_id: String = "",
    //Club data
    var club: String = "",
    var club_id: String = "",
    var club_pic: String = "",
    var comment: String = "",
    //Metadata
    var timesssss: Timestamp = Timestamp.now(),
    var isLoadingUi: Boolean = false,
    var isCommentManual: Boolean = true,
    var isAD: Boolean = false,
    var isPrevious: Boolean = false,
    var isDummy: Boolean = false,
    var count_like: Long = 0,
) : Comparable<ModelReply> {
    // Oldest first, the order in which the reply list is shown
    override fun compareTo(other: ModelReply): Int = timesssss.compareTo(other.timesssss)
}
