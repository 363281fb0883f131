package androidx.navigation.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController

/**
 * Extension form so an AppCompatActivity can call this on itself with a NavController.
 */
public fun AppCompatActivity.setupActionBarWithNavController(navController: NavController, configuration: AppBarConfiguration) {
    NavigationUI.setupActionBarWithNavController(this, navController, configuration)
}
