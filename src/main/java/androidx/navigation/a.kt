package androidx.navigation

import android.app.Activity

/**
 * Extension form of Navigation.findNavController; viewId must belong to this activity's layout.
 */
public fun Activity.findNavController(viewId: Int): NavController {
    return Navigation.findNavController(this, viewId)
}
