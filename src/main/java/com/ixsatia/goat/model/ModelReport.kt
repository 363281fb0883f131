/*
 * Links a reported message_id to a user_id; every field defaults to empty.
 */
package com.ixsatia.goat.model

data class ModelReport (
    var id: String = "",
    var message_id: String = "",
    var user_id: String = ""
) {
}
