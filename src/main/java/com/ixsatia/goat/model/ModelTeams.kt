/*
 * Describes a team by name, pic and team_id; only isSelected can change.
 */
package com.ixsatia.goat.model

data class ModelTeams(
    val name: String = "",
    val pic: String = "",
    val team_id: String = "",
    var isSelected: Boolean = false
)
