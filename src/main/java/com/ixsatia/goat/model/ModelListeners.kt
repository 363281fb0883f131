package com.ixsatia.goat.model

import com.google.firebase.firestore.t

/**
 * Model class for a Firestore listener and whether it should be removed
 */

data class ModelListeners(
    val id: String = "",
    val listener: t,
    var shouldRemove: Boolean = false
)
