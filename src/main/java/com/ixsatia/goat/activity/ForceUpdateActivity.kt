/*
 * Shows the activity_ban layout, and taps on button2 go to a click listener with an empty body.
 */
package com.ixsatia.goat.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.ixsatia.goat.R

import kotlinx.android.synthetic.main.activity_ban.*

class ForceUpdateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ban)
        button2.setOnClickListener {}
    }
}
