/*
 * Holds a mutable list of ModelTeams, which is empty unless one is passed in.
 */
package com.ixsatia.goat.model

import java.util.ArrayList

data class ModelMain(
    val teams: ArrayList<ModelTeams> = arrayListOf()
)
