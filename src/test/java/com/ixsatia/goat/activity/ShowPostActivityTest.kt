/*
 * Opens ShowPostActivity on post p1 as a notification would, with the "postId" and
 * "showViewAllComments" extras, and checks its single row. Counts are written straight to the post
 * document in chatroom/global/messages. The assertions therefore show whether the screen keeps
 * listening, including after it opens the comments and comes back. open signs in with a team and
 * stores the post before setup, since a missing profile document turns the screen to its error
 * layout.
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** One post on its own screen, as a notification opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h6000dp")
class ShowPostActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The document the screen shows; tests update it to move the counts.
     */
    private val post get() = db.collection("chatroom/global/messages").document("p1")
    private lateinit var screen: ActivityController<ShowPostActivity>

    private val intent get() = Intent(app, ShowPostActivity::class.java).putExtra("postId", "p1").putExtra("showViewAllComments", true)

    /**
     * The post starts with 2 likes and 1 comment.
     */
    private fun storePost() =
        Backend.storePost("p1", 1, mapOf("text_new" to "Up the reds", "count_like" to 2L, "count_comment" to 1L), userId = "ann")

    private fun open(): RecyclerView {
        Backend.signInWithTeam("Ada")
        storePost()
        screen = Robolectric.buildActivity(ShowPostActivity::class.java, intent).setup()
        Backend.idle()
        return screen.get().findViewById(R.id.recyclerViewShowPost)
    }

    /**
     * Text of a count view in the only row, row 0.
     */
    private fun count(list: RecyclerView, id: Int) = (Rows.view(list, 0, id) as TextView).text.toString()

    @Test
    fun showsThePostWithLiveCountsAndOpensItsComments() {
        val list = open()
        assertEquals(listOf("TextPost: Up the reds"), Rows.describe(list, R.id.textViewMessage1))
        assertEquals("2", count(list, R.id.textView_like_text))
        // The counts follow the document without any refresh.
        Backend.await(post.update(mapOf("count_like" to 5L, "count_comment" to 3L)))
        assertEquals("5", count(list, R.id.textView_like_text))
        assertEquals("3", count(list, R.id.textView_comment_text))

        Rows.click(list, 0, R.id.imageView_comment_text)
        val comments = AppHost.started()!!
        assertEquals(CommentActivity::class.java.name, comments.component!!.className)
        assertEquals("p1", comments.getStringExtra("id"))
        // Back from the comments, the counts are live again.
        screen.pause().stop().restart().start().resume()
        Backend.await(post.update(mapOf("count_comment" to 4L)))
        assertEquals("4", count(list, R.id.textView_comment_text))
    }

    @Test
    fun withoutMyProfileDocumentTheLoadErrorIsShown() {
        // Without my users document, the error layout is shown.
        Backend.signInWithGoogle("Ada")
        storePost()
        val activity = AppHost.resumed(ShowPostActivity::class.java, intent)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.constrainLayoutError).visibility)
    }

    @Test
    fun likeAndUnlikeChangeCountAndHeartAtOnceAndWriteTheLike() {
        val list = open()
        val uid = Backend.auth.currentUser!!.uid
        // The heart and the count change at once: 2 becomes 3.
        Rows.click(list, 0, R.id.imageView_like_text)
        assertTrue(Rows.liked(Rows.view(list, 0, R.id.imageView_like_text)))
        assertEquals("3", count(list, R.id.textView_like_text))
        // The like document id is my uid followed by the post id.
        assertEquals("p1", Backend.await(db.collection("likes").document(uid + "p1").get())!!.getString("message_id"))

        // Unliking returns the count to 2 and deletes that document.
        Rows.click(list, 0, R.id.imageView_like_text)
        assertFalse(Rows.liked(Rows.view(list, 0, R.id.imageView_like_text)))
        assertEquals("2", count(list, R.id.textView_like_text))
        assertFalse(Backend.await(db.collection("likes").document(uid + "p1").get())!!.exists())
    }
}
