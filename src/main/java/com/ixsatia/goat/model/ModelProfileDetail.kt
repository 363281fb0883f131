/*
 * Holds a profile's name and picture with team and club ids and images.
 */
package com.ixsatia.goat.model

data class ModelProfileDetail(

    var name: String = "",
    var profile_pic: String = "",
    var teamId: String = "",
    var club_pic: String = "",
    var club: String = "",
    var club_id: String = "",
    )
