/*
 * Shows the profile of the user whose id arrives as the "user_id" intent extra, by hosting a
 * ViewProfileFragment. The fragment gets the id in its arguments, is created only on first launch,
 * and is found by tag after recreation. It is then placed into the framelayoutprofile container.
 * The action bar's up button acts the same as back.
 */
package com.ixsatia.goat.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixsatia.goat.R
import com.ixsatia.goat.fragment.ViewProfileFragment

class ProfileActivity : AppCompatActivity(), ViewProfileFragment.ProfileEmptyListener {
    private val fragmentTag = "tagmainfrag"

    override fun onNoProfileData() {

    }

    lateinit var viewProfileFragment: com.ixsatia.goat.fragment.ViewProfileFragment
    private var userId: String = ""

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        // Returning true marks the up navigation as handled.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        supportActionBar?.setTitle("Profile")

        supportActionBar?.setDisplayHomeAsUpEnabled(true)//show back button
        supportActionBar?.setHomeButtonEnabled(true)

        // The !! throws if the extra is missing, so every caller must supply "user_id".
        userId = intent.getStringExtra("user_id")!!

        val fragmentManager = supportFragmentManager
        // A fragment restored after recreation keeps its arguments, so a new one is built only
        // when none is found under the tag.
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            var viewProfileFragmentNew = com.ixsatia.goat.fragment.ViewProfileFragment()
            val bundle = Bundle()
            bundle.putString("user_id", userId)

            viewProfileFragmentNew.arguments = bundle
            val fragTransaction = fragmentManager.beginTransaction()
            fragTransaction.add(viewProfileFragmentNew, fragmentTag)
            fragTransaction.commitNow()
        }
        viewProfileFragment =
            fragmentManager.findFragmentByTag(fragmentTag) as com.ixsatia.goat.fragment.ViewProfileFragment

        // This runs on every onCreate and moves the tagged fragment into the container; commit is
        // asynchronous, so the fragment appears after onCreate returns.
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.framelayoutprofile, viewProfileFragment)
        fragmentTransaction.commit()
    }
}
