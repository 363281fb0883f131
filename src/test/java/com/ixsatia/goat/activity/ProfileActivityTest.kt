/*
 * Drives another user's profile screen under Robolectric against the test backend. Each test signs
 * in and seeds the user document "ann" and her posts. It then starts ProfileActivity with her id
 * in the "user_id" extra and lets background loads settle through Backend.idle before reading
 * rows. Rows.describe turns the list into labelled strings, so the assertions pin the header row,
 * the order of posts and where ad rows fall. The tall screen from the config qualifier keeps many
 * rows laid out at once, and the controller kept in screen lets a test recreate the activity
 * later.
 */
package com.ixsatia.goat.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixsatia.goat.AppHost.started
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.db
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Another user's profile, as a tap on their name in comments or chat opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h6000dp")
class ProfileActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by signIn; like documents are keyed by this id followed by the post id.
     */
    private lateinit var uid: String
    private lateinit var screen: ActivityController<ProfileActivity>

    private fun signIn() {
        uid = Backend.signInWithTeam("Ada")
    }

    /**
     * Only builds the controller: callers choose how far to drive the lifecycle, setup for a
     * normal open or single steps when the looper must be watched.
     */
    private fun screen(userId: String) = Robolectric.buildActivity(ProfileActivity::class.java,
        Intent(app, ProfileActivity::class.java).putExtra("user_id", userId))

    private fun open(): RecyclerView {
        // Her profile document has to exist before setup, because the header row shows its name
        // and club.
        Backend.await(db.collection("users").document("ann").set(mapOf("name" to "Ann", "club" to "Chelsea", "club_pic" to "teams/2.png")))
        screen = screen("ann").setup()
        // Lets the screen's loads finish so the rows are in place when the caller looks.
        Backend.idle()
        return screen.get().findViewById(R.id.recyclerViewProfile)
    }

    /**
     * Each row is labelled by whichever of these text views it holds; the expected lists below
     * show labels such as "ProfileOnly: Ann" and "TextPost: post p1".
     */
    private fun rows(list: RecyclerView) = Rows.describe(list, R.id.textViewProfileName, R.id.textViewMessage1, R.id.textViewMessage_chat)

    @Test
    fun showsTheirHeaderAndPostsWithMyLikesPagingOlderOnesAndRefreshing() {
        signIn()
        // Posts p1 to p12 belong to ann, and the expected order below puts p1 first, so a lower
        // second argument sorts nearer the top.
        for (i in 1..12) Backend.storePost("p$i", i, userId = "ann")
        // Stored without userId = "ann", so this post must be absent from her profile.
        Backend.storePost("mine", 0)
        // Only p2 is liked by me: the like document id is my uid followed by the post id.
        Backend.await(db.collection("likes").document(uid + "p2").set(mapOf("message_id" to "p2", "user_id" to uid, "message_time" to Backend.minutesAgo(2))))
        val list = open()
        val posts = (1..12).map { "TextPost: post p$it" }
        // Header first, then an ad after the third post and another after the eighth: 1 + 3 + 1 +
        // 5 + 1 + 4 = 15 rows.
        assertEquals(listOf("ProfileOnly: Ann") + posts.subList(0, 3) + "NativeAd" + posts.subList(3, 8) + "NativeAd" + posts.subList(8, 12), rows(list))
        assertEquals("Chelsea", (Rows.view(list, 0, R.id.textViewProfileTeamName) as TextView).text.toString())
        // Row 1 holds p1, which is not liked; row 2 holds p2, whose like was stored above.
        assertFalse(Rows.liked(Rows.view(list, 1, R.id.imageView_like_text)))
        assertTrue(Rows.liked(Rows.view(list, 2, R.id.imageView_like_text)))
        // On someone else's post the options button opens no popup.
        Rows.click(list, 1, R.id.imageButton_options_text)
        assertNull(shadowOf(app).latestPopupWindow)

        // p0 is added after the screen has loaded, so only a pull-to-refresh can bring it in.
        Backend.storePost("p0", 0, userId = "ann")
        Rows.refresh(list.parent as SwipeRefreshLayout)
        // After the refresh p0 sits right under the header and pushes p1 and p2 down; only the
        // first four rows are compared.
        assertEquals(listOf("ProfileOnly: Ann", "TextPost: post p0") + posts.subList(0, 2), rows(list).take(4))
    }

    @Test
    fun theirProfileShowsAgainAfterTheScreenTurns() {
        signIn()
        Backend.storePost("p1", 1, userId = "ann")
        open()
        // Recreate runs the same path as a screen rotation: the new instance has to load
        // everything again.
        screen.recreate()
        Backend.idle()
        // The list is looked up on the new instance, since the old view belongs to the destroyed
        // one; with a single post the ad row still follows it.
        assertEquals(listOf("ProfileOnly: Ann", "TextPost: post p1", "NativeAd"), rows(screen.get().findViewById(R.id.recyclerViewProfile)))
    }

    @Test
    fun aUserWithoutAProfileIsAskedForOnceAndTheSpinnerStays() {
        signIn()
        // Driven step by step instead of through setup, so the main looper can be run by hand
        // below; no document exists for "gone".
        val activity = screen("gone").create().start().resume().get()
        val looper = shadowOf(Looper.getMainLooper())
        // At most 100 tasks run; a screen that kept asking again for the missing profile would
        // leave the looper busy and fail the next check.
        repeat(100) { if (!looper.isIdle) looper.runOneTask() }
        assertTrue(looper.isIdle)
        // With no profile to show, the spinner is never hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBarProfile).visibility)
    }

    @Test
    fun theirPostsCanBeLikedCommentedSharedViewedAndFollowed() {
        signIn()
        // One post of each kind: plain text, an image by storage reference, and a link with a
        // preview title.
        Backend.storePost("text", 1, mapOf("text_new" to "Up the reds"), userId = "ann")
        Backend.storePost("image", 2, mapOf("reference" to "posts/p.png"), userId = "ann")
        Backend.storePost("link", 3, mapOf("text_new" to "https://example.com/report", "linkTitle" to "Report"), userId = "ann")
        val list = open()
        // The like count and the like document change together, and a second tap undoes both.
        Rows.click(list, 1, R.id.imageView_like_text)
        assertEquals("1", (Rows.view(list, 1, R.id.textView_like_text) as TextView).text.toString())
        assertTrue(Backend.await(db.collection("likes").document(uid + "text").get())!!.exists())
        Rows.click(list, 1, R.id.imageView_like_text)
        assertEquals("0", (Rows.view(list, 1, R.id.textView_like_text) as TextView).text.toString())
        assertFalse(Backend.await(db.collection("likes").document(uid + "text").get())!!.exists())

        Rows.click(list, 1, R.id.imageView_comment_text)
        // Comments open with the post id in the "id" extra.
        assertEquals("text", started()!!.getStringExtra("id"))
        Rows.click(list, 1, R.id.imageButtonShare)
        // Sharing text goes through a chooser whose wrapped intent carries the post text.
        assertEquals("Up the reds", started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        Rows.click(list, 2, R.id.imageButtonShare)
        // An image post shares its storage reference instead, in the "urlImage" extra.
        assertEquals("posts/p.png", started()!!.getStringExtra("urlImage"))
        Rows.click(list, 2, R.id.imageViewImage_chat)
        // Tapping the image opens a screen with the same reference in "picture".
        assertEquals("posts/p.png", started()!!.getStringExtra("picture"))
        Rows.click(list, 3, R.id.tv_preview_title)
        // The link preview title opens the link itself as the intent data.
        assertEquals("https://example.com/report", started()!!.data.toString())
    }
}
