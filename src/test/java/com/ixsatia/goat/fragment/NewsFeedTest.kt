/*
 * Drives the news feed tab end to end. Each test writes posts into chatroom/global/messages
 * through Backend, opens the main screen with openFeed, and reads the feed either as rendered
 * rows, through shown and row, or as the fragment's posts list. A local HTTP server answers /match
 * with a page whose Open Graph title the link-preview row must show. It also counts requests for
 * /clip.mp4, so the video test can see the player fetch its file. A user with a team is signed in
 * before each test, and the server is stopped after it.
 */
package com.ixsatia.goat.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.gms.ads.AdView
import com.google.firebase.Timestamp
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.AppHost.started
import com.ixsatia.goat.Backend
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import com.ixsatia.goat.activity.CommentActivity
import com.ixsatia.goat.activity.FullScreenImagePostActivity
import com.ixsatia.goat.activity.PostActivity
import com.ixsatia.goat.activity.ProfileActivity
import com.ixsatia.goat.activity.ShareExternalActivity
import com.ixsatia.goat.adapter.ChatAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

/** The news feed tab: reading, refreshing, paging, the row actions, reporting, video and ads. */
@RunWith(RobolectricTestRunner::class)
class NewsFeedTest {

    /**
     * Prefix of the like and report document ids, which are this uid followed by the post id.
     */
    private lateinit var uid: String
    private lateinit var feed: NewsFeedFragment
    private lateinit var recycler: RecyclerView
    /**
     * Atomic because the server's handler increments it while the test thread polls it.
     */
    private val videoRequests = AtomicInteger()
    /**
     * The lambda's last expression is the response body, so /clip.mp4 is counted and then, like
     * any path other than /match, gets null.
     */
    private val server = Backend.serve { path ->
        if (path == "/clip.mp4") videoRequests.incrementAndGet()
        if (path == "/match") "<html><head><meta property=\"og:title\" content=\"Match report\"></head></html>".toByteArray() else null
    }
    /**
     * A getter, so the URL is built anew from whatever port the running server was given.
     */
    private val page get() = "http://localhost:${server.address.port}/match"

    @Before
    fun setUp() {
        uid = Backend.signInWithTeam()
    }

    @After
    fun tearDown() = server.stop(0)

    /** A post as the server completes it: everyone's posts are in chatroom/global/messages. */
    private fun post(id: String, seconds: Long, vararg fields: Pair<String, Any>) = Backend.await(
        Backend.db.collection("chatroom/global/messages").document(id).set(mapOf(
            "user_id" to "ann", "name" to "Ann", "club" to "Chelsea", "text_new" to id, "time" to Timestamp(seconds, 0),
            "is_updated" to true, "is_report_block" to false, "is_deleted" to false) + fields))

    /**
     * Writes a like or report marker keyed uid + postId; message_time repeats the post's time, so
     * mark("likes", "liked", 1002) matches post("liked", 1002).
     */
    private fun mark(collection: String, postId: String, seconds: Long) = Backend.await(
        Backend.db.collection(collection).document(uid + postId)
            .set(mapOf("message_id" to postId, "message_time" to Timestamp(seconds, 0), "user_id" to uid)))

    private fun openFeed() {
        val main = AppHost.launch() as FragmentActivity
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        // The cast fails the test unless the nav host's current fragment is the news feed.
        feed = host.childFragmentManager.primaryNavigationFragment as NewsFeedFragment
        recycler = main.findViewById(R.id.recyclerViewNewsFeedFragment)
    }

    /**
     * Text rows and media rows keep their message in different views, so the first one present is
     * used, and rows with neither give null.
     */
    private fun text(row: RecyclerView.ViewHolder) = (row.itemView.findViewById<TextView?>(R.id.textViewMessage1)
        ?: row.itemView.findViewById<TextView?>(R.id.textViewMessage_chat))?.text?.toString()

    /** Each row as "kind:text", top to bottom. */
    private fun shown() = Rows.holders(recycler).map { "${it.javaClass.simpleName.removeSuffix("ViewHolder")}:${text(it) ?: ""}" }

    /**
     * feed.posts also holds the non-post rows, so the post's index in that list is used as its
     * adapter position; this relies on the list and the adapter sharing one order.
     */
    private fun row(postId: String) = Rows.holders(recycler)[feed.posts.indexOfFirst { it.isMessage && it.id == postId }]

    @Test
    fun feedShowsEveryonesPostsNewestFirstWithMyLikesAndWithoutMyReports() {
        post("old text", 1001); post("liked", 1002); post("photo", 1003, "reference" to "posts/ann/p.jpg")
        post("reported", 1004); post("clip", 1005, "is_video" to true, "reference_video" to "posts/ann/c.mp4", "video_url" to "file:///c.mp4")
        post("link", 1006, "text_new" to page); post("deleted", 1007, "is_deleted" to true); post("blocked", 1008, "is_report_block" to true)
        mark("likes", "liked", 1002); mark("report", "reported", 1004)
        openFeed()
        assertEquals(listOf("Post:", "LinkPreview:$page", "Video:clip", "Image:photo", "NativeAd:", "TextMessage:liked",
            "TextMessage:old text"), shown())
        // Likes come from my markers in likes, so only the marked post is liked.
        assertEquals(listOf("liked"), feed.posts.filter { it.liked }.map { it.id })
        Rows.waitFor { row("link").itemView.findViewById<TextView>(R.id.tv_preview_title).text.toString() == "Match report" }

        post("newer", 1010)
        // Lets the new post's write finish before the pull to refresh reads the feed again.
        Backend.idle()
        Rows.refresh(feed.view!!.findViewById(R.id.swipeRefreshNewsFeed))
        // The new post lands right under the top row, ahead of every older post.
        assertEquals("TextMessage:newer", shown()[1])
    }

    @Test
    fun olderPostsArePagedInAtTheEndOfTheList() {
        for (i in 1..12) post("post $i", 1000L + i)
        openFeed()
        // Twelve posts, but the first load shows ten.
        assertEquals(10, feed.posts.count { it.isMessage })
        Rows.holders(recycler) // reaching the end of the list asks for the next page
        Backend.idle()
        // After the end-of-list request the two older posts follow the first ten, so all twelve
        // are in order with no loading row left behind.
        assertEquals((12 downTo 1).map { "post $it" }, feed.posts.filter { it.isMessage }.map { it.id })
        assertFalse(feed.posts.any { it.isLoadingUi })
    }

    @Test
    fun rowActionsLikeCommentShareAndOpen() {
        post("photo", 1001, "reference" to "posts/ann/p.jpg"); post("words", 1002); post("link", 1003, "text_new" to page)
        openFeed()
        val likeId = uid + "words"
        row("words").itemView.findViewById<View>(R.id.imageView_like_text).performClick()
        Backend.idle()
        // The time field is left out of the comparison, and the other fields must match exactly.
        assertEquals(mapOf("message_id" to "words", "user_id" to uid, "message_time" to Timestamp(1002, 0)),
            Backend.await(Backend.db.collection("likes").document(likeId).get())!!.data!!.filterKeys { it != "time" })
        // The post's like count on the model goes up after the first tap; the second tap then
        // deletes the like document.
        assertEquals(1L, feed.posts.first { it.id == "words" }.count_like)
        row("words").itemView.findViewById<View>(R.id.imageView_like_text).performClick()
        Backend.idle()
        assertFalse(Backend.await(Backend.db.collection("likes").document(likeId).get())!!.exists())

        row("words").itemView.findViewById<View>(R.id.imageView_comment_text).performClick()
        started()!!.let { assertEquals(CommentActivity::class.java.name, it.component!!.className); assertEquals("words", it.getStringExtra("id")) }
        row("words").itemView.findViewById<View>(R.id.imageButtonShare).performClick()
        // Sharing text starts a chooser, so the text is read from the send intent wrapped in
        // EXTRA_INTENT.
        assertEquals("words", started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        row("words").itemView.findViewById<View>(R.id.textViewName1).performClick()
        started()!!.let { assertEquals(ProfileActivity::class.java.name, it.component!!.className); assertEquals("ann", it.getStringExtra("user_id")) }
        row("words").itemView.findViewById<View>(R.id.imageViewClubImage1).performClick()
        // Tapping the club badge only shows the club's name as a toast.
        assertEquals("Chelsea", ShadowToast.getTextOfLatestToast())

        row("photo").itemView.findViewById<View>(R.id.imageViewImage_chat).performClick()
        // Image posts pass their storage reference: as picture to the full-screen view, and as
        // urlImage to ShareExternalActivity when shared.
        started()!!.let { assertEquals(FullScreenImagePostActivity::class.java.name, it.component!!.className); assertEquals("posts/ann/p.jpg", it.getStringExtra("picture")) }
        row("photo").itemView.findViewById<View>(R.id.imageButtonShare).performClick()
        started()!!.let { assertEquals(ShareExternalActivity::class.java.name, it.component!!.className); assertEquals("posts/ann/p.jpg", it.getStringExtra("urlImage")) }
        row("link").itemView.findViewById<View>(R.id.constraintLayoutLinkPreview).performClick()
        assertEquals(page, started()!!.dataString)
        Rows.holders(recycler)[0].itemView.findViewById<View>(R.id.cl_post).performClick()
        // getBooleanExtra's default is true, so this fails unless the intent carries isExternal
        // set to false.
        started()!!.let { assertEquals(PostActivity::class.java.name, it.component!!.className); assertFalse(it.getBooleanExtra("isExternal", true)) }
    }

    @Test
    fun reportingAPostWritesTheReportAndTakesThePostOutOfMyFeed() {
        post("fine", 1001); post("rude", 1002)
        openFeed()
        row("rude").itemView.findViewById<View>(R.id.imageButton_options_text).performClick()
        Rows.choose("Report")
        assertEquals(mapOf("message_id" to "rude", "message_time" to Timestamp(1002, 0), "user_id" to uid),
            Backend.await(Backend.db.collection("report").document(uid + "rude").get())!!.data)
        // The reported post leaves the list at once; with only one post left, the ad row comes
        // after it.
        assertEquals(listOf("Post:", "TextMessage:fine", "NativeAd:"), shown())
        openFeed()
        // Opening the feed again reads the report marker back, so the post stays out after a
        // reload.
        assertEquals(listOf("Post:", "TextMessage:fine", "NativeAd:"), shown())
    }

    @Test
    fun playingAVideoPreparesAPlayerOnItsUrlInTheRow() {
        post("clip", 1001, "is_video" to true, "reference_video" to "posts/ann/c.mp4",
            "video_url" to "http://localhost:${server.address.port}/clip.mp4")
        openFeed()
        val row = row("clip") as ChatAdapter.VideoViewHolder
        row.previewImage.performClick()
        val player = feed.posts.first { it.id == "clip" }.simpleExoPlayer!!
        // Tapping the preview stores a player on the post's model and hands that same player to
        // the row's PlayerView.
        assertSame(player, row.playerView.player)
        assertTrue(player.playWhenReady)
        // Any state other than STATE_IDLE means the player has been prepared on the video's URL.
        assertTrue(player.playbackState != Player.STATE_IDLE)
        // The fetch happens off the test thread, so the request count is polled.
        Rows.waitFor { videoRequests.get() > 0 }
    }

    @Test
    fun adRowsAskForAnAdAndAFailedAdLeavesTheFeedWorking() {
        for (i in 1..4) post("post $i", 1000L + i)
        openFeed()
        val ad = Rows.holders(recycler).first { it is ChatAdapter.NativeAdViewHolder }.itemView.findViewById<AdView>(R.id.adView)
        // Both the row's AdView and the fragment's adLoader must be loading before the failure is
        // sent.
        assertTrue(ad.isLoading && feed.adLoader.isLoading)
        // The listener is called by hand with an error code, so no ad network is involved.
        ad.adListener.onAdFailedToLoad(3)
        Backend.idle()
        // The four posts keep their places after the failed ad, with the ad row still after the
        // third post.
        assertEquals(listOf("Post:", "TextMessage:post 4", "TextMessage:post 3", "TextMessage:post 2", "NativeAd:",
            "TextMessage:post 1"), shown())
    }
}
