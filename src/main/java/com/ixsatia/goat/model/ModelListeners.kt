package com.ixsatia.goat.model

import com.google.firebase.firestore.ListenerRegistration

/**
 * Model class for a Firestore listener and whether it should be removed
 */

data class ModelListeners(
    val id: String = "",
    val listener: ListenerRegistration,
    var shouldRemove: Boolean = false
)
