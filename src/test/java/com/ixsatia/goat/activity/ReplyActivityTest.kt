/*
 * Exercises the replies screen for comment c1. Each test seeds the comment, replies timed by
 * counting back from now, and the signed-in user's document. It then opens ReplyActivity with
 * "comment_id" and reads the rows. The checks cover how many replies load first and in what order,
 * that new ones arrive live and after a pause, that older ones load on request, and what a sent
 * reply stores. The controller is kept so pause and resume can be driven.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.db
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A comment's replies, as the comment's reply button opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h6000dp")
class ReplyActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var uid: String
    private lateinit var activity: ReplyActivity
    /**
     * Profile photo reference shared by the user, the comment and every reply.
     */
    private val pic = "gs://goat-app.appspot.com/profile/p.jpg"

    /**
     * Every reply belongs to comment c1; a larger minutes value makes an older reply.
     */
    private fun reply(id: String, minutes: Int) = Backend.await(db.collection("replies").document(id).set(mapOf("comment_id" to "c1",
        "comment" to "reply $id", "time" to Backend.minutesAgo(minutes), "user_id" to "ann", "name" to "Ann", "club" to "Chelsea",
        "club_id" to "2", "club_pic" to "teams/2.png", "profile_pic" to pic)))

    private fun signIn(team: Map<String, Any> = Backend.team) {
        uid = Backend.signInWithTeam("Ada")
        // My users document takes the team fields plus name and photo; a test can pass a team map
        // with one field changed.
        Backend.storeUser(team + mapOf("name" to "Ada", "profile_pic" to pic))
        storeComment()
    }

    private fun storeComment() = Backend.await(db.collection("comments").document("c1").set(mapOf("message_id" to "p1",
        "comment" to "What a game", "time" to Backend.minutesAgo(60), "user_id" to "ann", "name" to "Ann", "club_pic" to "teams/2.png",
        "profile_pic" to pic)))

    private val intent get() = Intent(app, ReplyActivity::class.java).putExtra("comment_id", "c1")

    private lateinit var screen: ActivityController<ReplyActivity>

    private fun open(): RecyclerView {
        screen = Robolectric.buildActivity(ReplyActivity::class.java, intent).setup()
        activity = screen.get()
        Backend.idle()
        return activity.findViewById(R.id.recyclerViewComment)
    }

    private fun rows(list: RecyclerView) = Rows.describe(list, R.id.textViewComment)

    @Test
    fun showsTheCommentAndItsNewestRepliesOldestFirstThenNewOnesLiveAndOlderOnRequest() {
        signIn()
        // r1 is 49 minutes old and r22 is 28, so higher numbers are newer.
        for (i in 1..22) reply("r$i", 50 - i)
        val list = open()
        assertEquals("What a game", activity.findViewById<TextView>(R.id.textViewComment).text.toString())
        assertEquals("Ann", activity.findViewById<TextView>(R.id.textViewNameComment).text.toString())
        // Only the newest 20, r3 to r22, load first, oldest at the top, under a "Previous" row.
        assertEquals(listOf("Previous") + (3..22).map { "Comment: reply r$it" }, rows(list))

        // A reply written while the screen is open appears at the end without reloading.
        reply("r23", 3)
        assertEquals("Comment: reply r23", rows(list).last())
        // Replies that come together while away follow, oldest first.
        screen.pause()
        reply("r24", 2)
        reply("r25", 1)
        screen.resume()
        Backend.idle()
        assertEquals(listOf("Comment: reply r24", "Comment: reply r25"), rows(list).takeLast(2))
        // Loading previous brings in r1 and r2 and removes the "Previous" row, leaving all 25 in
        // order.
        Rows.click(list, 0, R.id.buttonLoadPrevious)
        assertEquals((1..25).map { "Comment: reply r$it" }, rows(list))
    }

    @Test
    fun withoutMyProfileDocumentTheLoadErrorIsShown() {
        // Signed in without a users document, the screen shows its error layout instead of the
        // replies.
        Backend.signInWithGoogle("Ada")
        storeComment()
        activity = AppHost.resumed(ReplyActivity::class.java, intent)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.constrainLayoutError).visibility)
    }

    @Test
    fun replyingStoresTheReplyWithMyNameAndClubAndShowsIt() {
        signIn()
        val list = open()
        // Sent with spaces around it; it is stored trimmed, with my name and the club fields of
        // Backend.team.
        AppHost.send(activity, " Agreed ")
        val stored = Backend.await(db.collection("replies").whereEqualTo("comment_id", "c1").get())!!.documents.single()
        assertEquals(listOf("Agreed", uid, "Ada", "Arsenal", "1", "teams/1.png"),
            listOf("comment", "user_id", "name", "club", "club_id", "club_pic").map { stored.getString(it) })
        // The list shows only the new reply, because the comment had none before.
        assertEquals(listOf("Comment: Agreed"), rows(list))
    }

    @Test
    fun aUserWithoutClubOrABlankReplySendsNothing() {
        // Same team but with an empty club name.
        signIn(Backend.team + ("club" to ""))
        open()
        AppHost.send(activity, "Agreed")
        // With no club, the reply fails with a toast.
        assertEquals(app.getString(R.string.replying_failed), ShadowToast.getTextOfLatestToast())
        // A blank reply is refused with its own toast, and neither attempt stored anything.
        AppHost.send(activity, "  ")
        assertEquals(app.getString(R.string.enter_reply), ShadowToast.getTextOfLatestToast())
        assertEquals(0, Backend.await(db.collection("replies").get())!!.size())
    }
}
