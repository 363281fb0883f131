/*
 * Holds a chat list entry's id, name and description, each defaulting to empty.
 */
package com.ixsatia.goat.model

data class ModelChatList(
    var id: String = "",
    var name: String = "",
    val description: String = "",
)
