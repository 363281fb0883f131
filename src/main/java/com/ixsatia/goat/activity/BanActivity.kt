/*
 * Screen that shows the ban layout; its only action, the button2 view, closes the activity.
 */
package com.ixsatia.goat.activity

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds

class BanActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ban)

        findViewById<Button>(ViewIds.button2).setOnClickListener {
            finish()
        }
    }
}
