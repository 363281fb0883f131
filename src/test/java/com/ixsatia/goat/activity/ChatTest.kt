/*
 * Robolectric tests of the chat: the chat tab's room list, and ChatActivity opened with type 0 for
 * the global room (global_chats) or type 1 for the team room (team_chats). Each test signs in with
 * a team and a profile picture, writes messages straight into Firestore through message, opens the
 * screen and reads its rows through Rows. Each message's text is its document id, so a list of
 * shown texts gives order and content at once. The send tests read back what the app stored,
 * filtered to this user's id.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.firebase.Timestamp
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import com.ixsatia.goat.adapter.GroupChatAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The chat tab's rooms, the global chat and the team chat: reading, live messages, paging and sending. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var uid: String
    private lateinit var chat: ChatActivity
    private lateinit var recycler: RecyclerView
    /**
     * The user document every test stores. Sent messages are expected to carry these fields
     * alongside comment and user_id.
     */
    private val me = Backend.team + mapOf("name" to "Fan", "profile_pic" to "https://example.com/fan.jpg")

    @Before
    fun signIn() {
        // signInWithTeam stores team plus name, and me then replaces that document with the
        // profile picture added.
        uid = Backend.signInWithTeam()
        Backend.storeUser(me)
    }

    /**
     * time is seconds since the epoch, so a larger number is a newer message. Extra pairs override
     * the defaults; for example club_id 2 marks another club.
     */
    private fun message(room: String, id: String, seconds: Long, vararg fields: Pair<String, Any>) = Backend.await(
        Backend.db.collection(room).document(id).set(mapOf("comment" to id, "user_id" to "ann", "name" to "Ann",
            "club" to "Chelsea", "club_id" to "1", "club_pic" to "teams/2.png", "profile_pic" to "", "time" to Timestamp(seconds, 0)) + fields))

    /**
     * type picks the room: 0 for global, 1 for team.
     */
    private fun screen(type: String) = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("type", type))

    private fun open(type: String) {
        // setup brings the screen to resumed, and idle then lets the first page of messages
        // arrive.
        chat = screen(type).setup().get()
        Backend.idle()
        recycler = chat.findViewById(R.id.recyclerViewComment)
    }

    /** The messages shown, top to bottom; "previous" stands for the button that loads earlier ones. */
    private fun shown() = Rows.holders(recycler).mapNotNull {
        // Rows without a textViewComment, such as ad rows, are left out.
        if (it is GroupChatAdapter.PreviousHolder) "previous" else it.itemView.findViewById<TextView?>(R.id.textViewComment)?.text?.toString()
    }

    private fun row(text: String) = Rows.holders(recycler).first { it.itemView.findViewById<TextView?>(R.id.textViewComment)?.text == text }

    /**
     * Keeps only this user's messages, so messages seeded under other user ids are not counted.
     */
    private fun stored(room: String) = Backend.await(Backend.db.collection(room).get())!!.documents
        .filter { it.getString("user_id") == uid }.map { it.data!! }

    @Test
    fun chatTabOffersGlobalAndMyTeamWithMyClubsPicture() {
        // My club's picture, where the team list stores it, replaces the placeholder.
        Backend.storeFile("teams/1.png", Backend.png(13, 7))
        val main = AppHost.launch() as FragmentActivity
        // Setting selectedItemId acts like tapping the chat tab.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_chat
        Backend.idle()
        val rooms = Rows.holders(main.findViewById(R.id.recyclerViewChatList))
        assertEquals(listOf("Global", "Team"), rooms.map { it.itemView.findViewById<TextView>(R.id.textViewChatListName).text.toString() })
        val teamPicture = rooms[1].itemView.findViewById<ImageView>(R.id.imageViewChatListProfile)
        val placeholder = app.getDrawable(R.drawable.placeholder_profile)!!.intrinsicWidth
        // Waits until the image loader has set a drawable whose width differs from the
        // placeholder's; a null drawable counts as the placeholder.
        Rows.waitFor { (teamPicture.drawable?.intrinsicWidth ?: placeholder) != placeholder }
        // Row 0 must open type 0 and row 1 type 1; started() reads each click's intent and removes
        // it.
        for ((row, type) in rooms.zip(listOf("0", "1"))) {
            row.itemView.findViewById<View>(R.id.cl_chatlist).performClick()
            val started = AppHost.started()!!
            assertEquals(ChatActivity::class.java.name, started.component!!.className)
            assertEquals(type, started.getStringExtra("type"))
        }
    }

    @Test
    fun globalChatShowsTheNewestMessagesOldestFirstThenLiveThenEarlierOnes() {
        // m1 is the oldest message (time 1001) and m32 the newest (1032).
        for (i in 1..32) message("global_chats", "m$i", 1000L + i)
        open("0")
        // The first page holds the newest 30, m3 to m32, oldest first, under the previous button;
        // m1 and m2 are left for the next page.
        assertEquals(listOf("previous") + (3..32).map { "m$it" }, shown())
        // A newer message written while the screen is open arrives live and goes to the bottom.
        message("global_chats", "live", 5000, "user_id" to "bob")
        Backend.idle()
        assertEquals("live", shown().last())
        // Row 0 is the previous button. Loading puts m1 and m2 on top and removes the button,
        // since the expected list has no previous.
        Rows.holders(recycler)[0].itemView.findViewById<View>(R.id.buttonLoadPrevious).performClick()
        Backend.idle()
        assertEquals((1..32).map { "m$it" } + "live", shown())
    }

    @Test
    fun messagesArrivingTogetherWhileAwayComeOldestFirst() {
        for ((type, room) in listOf("0" to "global_chats", "1" to "team_chats")) {
            message(room, "old $type", 1001)
            // Kept as a controller so the screen can be paused and resumed.
            val away = screen(type).setup()
            Backend.idle()
            // Two messages arrive while the screen is paused, a before b in time; after resume
            // they must follow old in time order.
            away.pause()
            message(room, "a $type", 2001)
            message(room, "b $type", 2002)
            away.resume()
            chat = away.get()
            recycler = chat.findViewById(R.id.recyclerViewComment)
            assertEquals(listOf("old $type", "a $type", "b $type"), shown())
        }
    }

    @Test
    fun aChatTurnedBeforeItsFirstPageCameShowsItAfterwards() {
        for ((type, room) in listOf("0" to "global_chats", "1" to "team_chats")) {
            message(room, "first $type", 1001)
            // recreate runs before any idle, so the first page is delivered only after
            // re-creation, and the new screen must still show it.
            chat = screen(type).create().start().resume().recreate().get()
            Backend.idle()
            recycler = chat.findViewById(R.id.recyclerViewComment)
            assertEquals(listOf("first $type"), shown())
        }
    }

    @Test
    fun descriptionBannerShowsUntilClosed() {
        open("0")
        val banner = chat.findViewById<View>(R.id.constrainLayoutGlobalChatDescription)
        assertEquals(View.VISIBLE, banner.visibility)
        chat.findViewById<View>(R.id.imageButtonCloseDescriptonGlobal).performClick()
        assertEquals(View.GONE, banner.visibility)
        assertTrue(Global.instance.isDescriptionReadGlobal)
        // A fresh screen reads Global's flag, so the closed banner stays hidden.
        open("0")
        assertEquals(View.GONE, chat.findViewById<View>(R.id.constrainLayoutGlobalChatDescription).visibility)
    }

    @Test
    fun sendingInGlobalChatWritesMyMessageAlsoQuotingOne() {
        message("global_chats", "Who wins?", 1001)
        open("0")
        AppHost.send(chat, "We do")
        // single asserts that exactly one message by this user exists at this point.
        val plain = stored("global_chats").single()
        // time is checked apart because it comes from the clock; only its type is asserted.
        assertEquals(me + mapOf("comment" to "We do", "user_id" to uid), plain.filterKeys { it != "time" })
        assertTrue(plain["time"] is Timestamp)
        assertEquals("We do", shown().last())

        // A long click on a message text starts reply mode and shows the quoted text above the
        // input field.
        row("Who wins?").itemView.findViewById<TextView>(R.id.textViewComment).performLongClick()
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.constraintLayoutReply).visibility)
        assertEquals("Who wins?", chat.findViewById<TextView>(R.id.textViewCommentReplyScreen).text.toString())
        AppHost.send(chat, "Us")
        val quoting = stored("global_chats").single { it["comment"] == "Us" }
        // The quoted message's fields are copied under a Reply suffix, with its id as id_Reply and
        // its time as timesssss_Reply.
        assertEquals(mapOf("id_Reply" to "Who wins?", "name_Reply" to "Ann", "isReply" to true, "profile_pic_Reply" to "",
            "user_id_Reply" to "ann", "club_Reply" to "Chelsea", "club_id_Reply" to "1", "club_pic_Reply" to "teams/2.png",
            "comment_Reply" to "Who wins?", "timesssss_Reply" to Timestamp(1001, 0)), quoting.filterKeys { it.endsWith("Reply") })
        // Sending ends reply mode.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.constraintLayoutReply).visibility)
    }

    @Test
    fun aBlankMessageOrOneFromAnIncompleteProfileIsRefused() {
        open("0")
        // Text of only spaces counts as blank.
        AppHost.send(chat, "   ")
        assertEquals(app.getString(R.string.enter_message), ShadowToast.getTextOfLatestToast())
        // Storing the user without profile_pic leaves the profile incomplete, and both rooms then
        // refuse to send.
        Backend.storeUser(Backend.team + ("name" to "Fan"))
        for (type in listOf("0", "1")) {
            open(type)
            AppHost.send(chat, "Hi")
            assertEquals(app.getString(R.string.commenting_failed), ShadowToast.getTextOfLatestToast())
        }
        // Refused sends write nothing to either room.
        assertTrue(stored("global_chats").isEmpty() && stored("team_chats").isEmpty())
    }

    @Test
    fun teamChatShowsAndTakesOnlyMyClubsMessages() {
        for (i in 1..31) message("team_chats", "ours $i", 1000L + i)
        // theirs is the newest message but belongs to club 2, so the room leaves it out.
        message("team_chats", "theirs", 1100, "club_id" to "2")
        open("1")
        // The first page is the newest 30 of this club, ours 2 to 31, and ours 1 is left for the
        // next page.
        assertEquals(listOf("previous") + (2..31).map { "ours $it" }, shown())
        // The same close button serves the team room and sets the team flag instead of the global
        // one.
        chat.findViewById<View>(R.id.imageButtonCloseDescriptonGlobal).performClick()
        assertTrue(Global.instance.isDescriptionReadTeam)
        message("team_chats", "live ours", 2001, "user_id" to "bob")
        // Only the live message of this user's club should show.
        message("team_chats", "live theirs", 2002, "club_id" to "2")
        Backend.idle()
        // Quoting ours 31 makes the next send a reply, so its stored club_id_Reply is the quoted
        // message's 1.
        row("ours 31").itemView.findViewById<TextView>(R.id.textViewComment).performLongClick()
        AppHost.send(chat, "Come on")
        Rows.holders(recycler)[0].itemView.findViewById<View>(R.id.buttonLoadPrevious).performClick()
        Backend.idle()
        // All 31 of ours, then live ours (time 2001), then this user's message, which is newest
        // because its time is the current clock.
        assertEquals((1..31).map { "ours $it" } + listOf("live ours", "Come on"), shown())
        val sent = stored("team_chats").single()
        // Reply fields are stripped before the rest is compared with me.
        assertEquals(me + mapOf("comment" to "Come on", "user_id" to uid), sent.filterKeys { it != "time" && !it.endsWith("Reply") })
        assertEquals(listOf("ours 31", "1"), listOf(sent["comment_Reply"], sent["club_id_Reply"]))
    }

    @Test
    fun aQuoteJumpsToTheQuotedMessageAndTheClubPictureNamesTheClub() {
        for (i in 1..25) message("global_chats", "m$i", 1000L + i)
        // A newer message from a user of another club, quoting m1.
        message("global_chats", "reply", 2000, "user_id" to "bob", "club" to "Leeds", "isReply" to true, "id_Reply" to "m1",
            "comment_Reply" to "m1", "user_id_Reply" to "ann", "club_Reply" to "Chelsea")
        open("0")
        val reply = row("reply")
        // Tapping a club picture shows that club's name in a toast; the quoted part's picture
        // shows the quoted message's club.
        reply.itemView.findViewById<View>(R.id.imageViewClubImageComment).performClick()
        assertEquals("Leeds", ShadowToast.getTextOfLatestToast())
        reply.itemView.findViewById<View>(R.id.imageViewClubImageCommentReply).performClick()
        assertEquals("Chelsea", ShadowToast.getTextOfLatestToast())
        // On a phone-sized list the newest messages are in view; tapping the quote brings m1 into view.
        fun layOutSmall() {
            recycler.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 1080, 600)
        }
        val layout = recycler.layoutManager as LinearLayoutManager
        // Found on the tall layout left by row(), where every position has a holder, before the
        // list is shrunk to 600 pixels.
        val quoted = (0 until recycler.adapter!!.itemCount).first {
            recycler.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView?>(R.id.textViewComment)?.text == "m1"
        }
        // Scrolling to the end makes the reply, the newest message, the last visible row.
        recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
        layOutSmall()
        assertFalse(quoted in layout.findFirstVisibleItemPosition()..layout.findLastVisibleItemPosition())
        // Taps the quote on the last visible row, which is the reply.
        recycler.findViewHolderForAdapterPosition(layout.findLastVisibleItemPosition())!!
            .itemView.findViewById<View>(R.id.textViewCommentReply).performClick()
        // Lays the list out again so the scroll that the tap asked for takes effect.
        layOutSmall()
        assertTrue(quoted in layout.findFirstVisibleItemPosition()..layout.findLastVisibleItemPosition())
    }

    @Test
    fun chatAdRowsAskForABannerAndAFailedOneLeavesTheChatWorking() {
        for (i in 1..12) message("global_chats", "m$i", 1000L + i)
        open("0")
        // With 12 messages the list includes an AdHolder row.
        val ad = Rows.holders(recycler).first { it is GroupChatAdapter.AdHolder }.itemView.findViewById<AdView>(R.id.adView)
        assertTrue(ad.isLoading)
        // Reports a failed load straight to the ad listener; the chat must still send and show
        // messages afterwards.
        ad.adListener.onAdFailedToLoad(3)
        AppHost.send(chat, "still here")
        // The ad row has no comment text, so shown() leaves it out.
        assertEquals((1..12).map { "m$it" } + "still here", shown())
    }
}
