/*
 * Predicate that selects ModelProfile entries whose isLoadingUi flag is set.
 */
package com.ixsatia.goat.fragment

import com.ixsatia.goat.model.ModelProfile

private object ProfileLoadingUiPredicate : (ModelProfile) -> Boolean {
    override fun invoke(it: ModelProfile): Boolean {
        return it.isLoadingUi
    }
}
