/*
 * Record linking a message_id to a user_id; every field defaults to an empty string.
 */
package com.ixsatia.goat.model

data class ModelLikes(
    var id: String = "",
    var message_id: String = "",
    var user_id: String = ""
)
