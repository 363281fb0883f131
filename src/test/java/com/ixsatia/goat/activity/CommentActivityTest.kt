/*
 * Checks the comment screen of post p1 against the Backend fake: each test signs in, seeds the
 * post, comments and likes straight into the comments and likes_comment collections, then opens
 * CommentActivity and reads the list rows back through Rows. The order matters: the data has to be
 * stored before open() builds the activity, and comments stored after that must show up live in
 * the list. Times are given in minutes before now, so a smaller number means a newer comment.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.db
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A post's comments, as the post's comment button opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h6000dp")
class CommentActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var uid: String
    private lateinit var activity: CommentActivity

    /**
     * Stores a comment by another user on p1. The document id is the comment id, so storing the
     * same id twice overwrites the first comment rather than adding a second.
     */
    private fun comment(id: String, minutes: Int, userId: String = "ann") = Backend.await(db.collection("comments").document(id).set(mapOf(
        "message_id" to "p1", "comment" to "comment $id", "time" to Backend.minutesAgo(minutes), "user_id" to userId, "name" to "Ann",
        "club" to "Chelsea", "club_id" to "2", "club_pic" to "teams/2.png", "profile_pic" to "gs://goat-app.appspot.com/profile/a.jpg")))

    /**
     * In a Kotlin map plus, the right-hand map wins, so the name and picture replace any keys of
     * the same name in the team map. The post p1 is by "ann" and is an hour old, which makes it
     * older than every seeded comment.
     */
    private fun signIn(team: Map<String, Any> = Backend.team) {
        uid = Backend.signInWithTeam("Ada")
        Backend.storeUser(team + mapOf("name" to "Ada", "profile_pic" to "gs://goat-app.appspot.com/profile/p.jpg"))
        Backend.storePost("p1", 60, mapOf("text_new" to "Up the reds"), userId = "ann")
    }

    /** My like of a comment posted minutes ago, as the like button stores it. */
    private fun iLike(id: String, minutes: Int) = Backend.await(db.collection("likes_comment").document(uid + id).set(mapOf(
        "comment_id" to id, "user_id" to uid, "comment_time" to Backend.minutesAgo(minutes))))

    private fun intent() = Intent(app, CommentActivity::class.java).putExtra("id", "p1")

    /** Opens the post's comments, or with commentId those around that comment, as a notification may. */
    private fun open(commentId: String? = null): RecyclerView {
        // The scroll flag and the comment id always go together here, in the way a notification
        // opens a single comment.
        val intent = if (commentId == null) intent() else intent().putExtra("scroll_to_comment", true).putExtra("commentId", commentId)
        activity = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        // The setup call only builds the activity. The idle call lets its pending backend queries
        // finish before the rows are read.
        Backend.idle()
        return activity.findViewById(R.id.recyclerViewComment)
    }

    private fun errorShown() = activity.findViewById<View>(R.id.constrainLayoutError).visibility == View.VISIBLE

    private fun rows(list: RecyclerView) = Rows.describe(list, R.id.textViewComment)

    private fun commentsOnPost() = Backend.await(db.collection("comments").whereEqualTo("message_id", "p1").get())!!.size()

    @Test
    fun showsThePostAndItsNewestCommentsOldestFirstThenNewOnesLiveAndOlderOnRequest() {
        signIn()
        // Comment i is 50 - i minutes old, so c1 is the oldest at 49 minutes and c22 the newest at
        // 28 minutes.
        for (i in 1..22) comment("c$i", 50 - i)
        // The like's comment_time of 29 matches the time of c21, since 50 - 21 = 29.
        iLike("c21", 29)
        val list = open()
        assertEquals("Up the reds", activity.findViewById<TextView>(R.id.textViewComment).text.toString())
        // Of the 22 comments, only the newest 20 are shown (c3 to c22), under a "Previous" row at
        // index 0. Row k then holds c(k+2), so row 19 is the liked c21 and row 20 is c22.
        assertEquals(listOf("Previous") + (3..22).map { "Comment: comment c$it" }, rows(list))
        assertTrue(Rows.liked(Rows.view(list, 19, R.id.imageView_like_text)))
        assertFalse(Rows.liked(Rows.view(list, 20, R.id.imageView_like_text)))

        // A comment stored one minute ago arrives while the screen is open and is appended at the
        // end.
        comment("c23", 1)
        assertEquals("Comment: comment c23", rows(list).last())
        // Loading earlier comments adds c1 and c2. The "Previous" row disappears because nothing
        // older is left.
        Rows.click(list, 0, R.id.buttonLoadPrevious)
        assertEquals((1..23).map { "Comment: comment c$it" }, rows(list))
    }

    @Test
    fun openedAroundACommentShowsItsNeighboursOldestFirstWithLikesAndAMissingOneTheError() {
        signIn()
        for (i in 1..22) comment("c$i", 50 - i)
        iLike("c12", 38)
        val list = open("c12")
        // Ten before it and four after; the newer ones then come live, oldest first.
        assertEquals((2..22).map { "Comment: comment c$it" }, rows(list))
        // Row k holds c(k+2) here as well, so row 10 is c12, which was liked at its own time of 38
        // minutes.
        assertTrue(Rows.liked(Rows.view(list, 10, R.id.imageView_like_text)))

        // The screen is opened again, with the id of a comment that does not exist.
        open("gone")
        assertTrue(errorShown())
    }

    @Test
    fun withoutMyProfileDocumentTheLoadErrorIsShown() {
        // The user signs in without storeUser, so no profile document exists when the screen
        // loads.
        Backend.signInWithGoogle("Ada")
        Backend.storePost("p1", 60, mapOf("text_new" to "Up the reds"), userId = "ann")
        activity = AppHost.resumed(CommentActivity::class.java, intent())
        assertTrue(errorShown())
    }

    @Test
    fun postingACommentStoresItWithMyNameAndClubAndShowsIt() {
        signIn()
        val list = open()
        // The surrounding spaces are trimmed off before the comment is stored and shown.
        AppHost.send(activity, "  Great goal ")
        val stored = Backend.await(db.collection("comments").whereEqualTo("message_id", "p1").get())!!.documents.single()
        assertEquals(listOf("Great goal", uid, "Ada", "Arsenal", "1", "teams/1.png"),
            listOf("comment", "user_id", "name", "club", "club_id", "club_pic").map { stored.getString(it) })
        assertEquals(listOf("Comment: Great goal"), rows(list))
        assertEquals("", activity.findViewById<EditText>(R.id.editTextComment).text.toString())
    }

    @Test
    fun aUserWithoutClubOrABlankCommentSendsNothing() {
        // The club is a blank string, so the user has a profile but no club.
        signIn(Backend.team + ("club" to ""))
        open()
        AppHost.send(activity, "Great goal")
        assertEquals(app.getString(R.string.commenting_failed), ShadowToast.getTextOfLatestToast())
        AppHost.send(activity, "   ")
        assertEquals(app.getString(R.string.enter_comment), ShadowToast.getTextOfLatestToast())
        // Neither the clubless send nor the blank one wrote a comment.
        assertEquals(0, commentsOnPost())
    }

    @Test
    fun likeAndUnlikeACommentWriteAndDeleteTheLikeAndChangeTheCount() {
        signIn()
        comment("c1", 5)
        var list = open()
        Rows.click(list, 0, R.id.imageView_like_text)
        assertTrue(Rows.liked(Rows.view(list, 0, R.id.imageView_like_text)))
        assertEquals("1", (Rows.view(list, 0, R.id.textView_like_text) as TextView).text.toString())
        // The like document id is the uid followed by the comment id, so a user can hold at most
        // one like per comment.
        val like = Backend.await(db.collection("likes_comment").document(uid + "c1").get())!!
        assertEquals(listOf("c1", uid), listOf(like.getString("comment_id"), like.getString("user_id")))

        // A new activity is built here, so the liked state comes from the stored like and not from
        // the first screen.
        list = open() // opened again, the like is marked
        assertTrue(Rows.liked(Rows.view(list, 0, R.id.imageView_like_text)))
        Rows.click(list, 0, R.id.imageView_like_text)
        assertFalse(Rows.liked(Rows.view(list, 0, R.id.imageView_like_text)))
        assertEquals("0", (Rows.view(list, 0, R.id.textView_like_text) as TextView).text.toString())
        assertFalse(Backend.await(db.collection("likes_comment").document(uid + "c1").get())!!.exists())
    }
}
