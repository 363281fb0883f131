/*
 * Record linking a comment_id to a user_id; every field defaults to an empty string.
 */
package com.ixsatia.goat.model

data class ModelLikesComment(
    var id: String = "",
    var comment_id: String = "",
    var user_id: String = ""
)
