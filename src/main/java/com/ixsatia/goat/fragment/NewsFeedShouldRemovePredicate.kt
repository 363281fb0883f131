/*
 * Predicate that selects ModelListeners entries whose shouldRemove flag is set.
 */
package com.ixsatia.goat.fragment

import com.ixsatia.goat.model.ModelListeners

internal object NewsFeedShouldRemovePredicate : (ModelListeners) -> Boolean {
    override fun invoke(it: ModelListeners): Boolean {
        return it.shouldRemove
    }
}
