package androidx.navigation.x

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController

/**
 * Extension form so an AppCompatActivity can call this on itself with a NavController.
 */
public fun AppCompatActivity.setupActionBarWithNavController(navController: NavController, configuration: d_2) {
    f_2.e(this, navController, configuration)
}
