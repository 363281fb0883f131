/*
 * Hosts one chat screen chosen by the "type" intent extra: "0" shows the global chat fragment, "1"
 * the team chat fragment. Any other value titles the screen "Personal chat" but still shows the
 * global fragment. Fragments are looked up by tag, so an instance the FragmentManager already
 * holds, for example after recreation, is reused rather than duplicated. The activity also
 * implements both fragments' empty-comments callbacks, each swapping in a fresh fragment under the
 * same tag.
 */
package com.ixsatia.goat.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixsatia.goat.R
import com.ixsatia.goat.fragment.GlobalChatFragment
import com.ixsatia.goat.fragment.MyTeamChatFragment

class ChatActivity : AppCompatActivity(), MyTeamChatFragment.EmptyCommentsListener, GlobalChatFragment.EmptyCommentsListener {
    private val globalTag = "tagglobal"
    private val teamTag = "tagteam"
    private var chatType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // !! throws if the launching intent has no "type" extra, so every caller must supply one.
        chatType = intent.getStringExtra("type")!!

        if (chatType == "0")
            supportActionBar?.setTitle("Global chat")
        else if (chatType == "1")
            supportActionBar?.setTitle("Team chat")
        else
            supportActionBar?.setTitle("Personal chat")

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        showChatFragment()
    }

    /**
     * The Up arrow acts exactly like Back; returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return true
    }

    private fun showChatFragment() {
        if (chatType == "0") {
            val fm = supportFragmentManager
            // commitNow adds the fragment synchronously, so the findFragmentByTag call below finds
            // it; with a plain commit that lookup would return null and the cast would throw.
            if (fm.findFragmentByTag(globalTag) == null) {
                val fragment = GlobalChatFragment()
                val tx = fm.beginTransaction()
                tx.add(fragment, globalTag)
                tx.commitNow()
            }
            val fragment = supportFragmentManager.findFragmentByTag(globalTag) as GlobalChatFragment
            val tx = supportFragmentManager.beginTransaction()
            // replace moves the tagged instance into framelayoutchat; this commit is asynchronous
            // and runs after onCreate returns.
            tx.replace(R.id.framelayoutchat, fragment)
            tx.commit()
        } else if (chatType == "1") {
            val fm = supportFragmentManager
            if (fm.findFragmentByTag(teamTag) == null) {
                val fragment = MyTeamChatFragment()
                val tx = fm.beginTransaction()
                tx.add(fragment, teamTag)
                tx.commitNow()
            }
            val fragment = supportFragmentManager.findFragmentByTag(teamTag) as MyTeamChatFragment
            val tx = supportFragmentManager.beginTransaction()
            tx.replace(R.id.framelayoutchat, fragment)
            tx.commit()
        } else {
            // Same as the "0" branch: unknown types fall back to the global chat fragment.
            val fm = supportFragmentManager
            if (fm.findFragmentByTag(globalTag) == null) {
                val fragment = GlobalChatFragment()
                val tx = fm.beginTransaction()
                tx.add(fragment, globalTag)
                tx.commitNow()
            }
            val fragment = supportFragmentManager.findFragmentByTag(globalTag) as GlobalChatFragment
            val tx = supportFragmentManager.beginTransaction()
            tx.replace(R.id.framelayoutchat, fragment)
            tx.commit()
        }
    }

    /**
     * Swaps a brand-new GlobalChatFragment into the container under globalTag, so later tag
     * lookups find the new instance rather than the old one.
     */
    override fun onCommentsEmpty() {
        val fragment = GlobalChatFragment()
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        tx.replace(R.id.framelayoutchat, fragment, globalTag)
        tx.commit()
    }

    /**
     * Same swap for team chat: a fresh MyTeamChatFragment under teamTag.
     */
    override fun onEmptyComments() {
        val fragment = MyTeamChatFragment()
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        tx.replace(R.id.framelayoutchat, fragment, teamTag)
        tx.commit()
    }
}
