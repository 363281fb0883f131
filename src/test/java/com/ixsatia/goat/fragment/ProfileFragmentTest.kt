/*
 * Exercises the signed-in user's profile tab as opened from the bottom bar. Each test signs in or
 * registers a user, stores posts, likes or reports through Backend, opens the tab and reads rows
 * through Rows.describe as "Kind: text". The class-wide h6000dp qualifier gives a very tall
 * screen, and one test switches to h640dp to see paging driven by scrolling. Link posts point at a
 * page served by servePage, and its server is kept in a field so the After method can stop it. The
 * sharing and full-screen tests build the started activity themselves from the captured intent.
 */
package com.ixsatia.goat.fragment

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.firestore.Blob
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.AppHost.started
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.db
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import com.ixsatia.goat.activity.FullScreenImagePostActivity
import com.ixsatia.goat.activity.ShareExternalActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The signed-in user's own profile tab, as the user opens it from the bottom bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h6000dp")
class ProfileFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null unless a test called servePage.
     */
    private var server: HttpServer? = null
    private lateinit var uid: String

    @After
    fun stopServer() = server?.stop(0) ?: Unit

    private fun openTab(): RecyclerView {
        val main = AppHost.launch() as FragmentActivity
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        Backend.idle()
        return main.findViewById(R.id.recyclerViewProfile)
    }

    /**
     * Each row is described by whichever of these text views it has first.
     */
    private fun rows(list: RecyclerView) = Rows.describe(list, R.id.textViewProfileName, R.id.textViewMessage1, R.id.textViewMessage_chat)

    /** A page served on this machine, with a title, a description and an image. */
    private fun servePage(): String {
        // /pic.png gets an 8×8 PNG, and every other path gets the page. Its og:image is relative,
        // so the preview image only loads if it is resolved against the page's address.
        val server = Backend.serve { path ->
            if (path == "/pic.png") Backend.png(8, 8) else ("<html><head><title>Match report</title>" +
                "<meta name=\"description\" content=\"90 minutes\"><meta property=\"og:image\" content=\"/pic.png\"></head></html>").toByteArray()
        }
        this.server = server
        // Any path other than /pic.png returns the page.
        return "http://localhost:${server.address.port}/report"
    }

    private fun signIn() {
        uid = Backend.signInWithTeam("Ada")
    }

    @Test
    fun showsMyHeaderAndMyPostsNewestFirstWithMyLikesAndWithoutReportedOnes() {
        signIn()
        val link = servePage()
        Backend.storePost("text", 1)
        Backend.storePost("image", 2, mapOf("reference" to "posts/p.png", "text_new" to "a picture"))
        Backend.storePost("video", 3, mapOf("is_video" to true, "text_new" to "a video"))
        Backend.storePost("reported", 4)
        Backend.storePost("link", 5, mapOf("text_new" to link))
        // A post by another user, which must not appear on my profile.
        Backend.storePost("theirs", 6, userId = "someone-else")
        // The like's message_time, minutesAgo(2), matches the image post's number 2, and the
        // report's minutesAgo(4) matches the reported post.
        Backend.await(db.collection("likes").document(uid + "image").set(mapOf("message_id" to "image", "user_id" to uid, "message_time" to Backend.minutesAgo(2))))
        Backend.await(db.collection("report").document("r1").set(mapOf("message_id" to "reported", "user_id" to uid, "message_time" to Backend.minutesAgo(4))))

        val list = openTab()
        // The posts numbered 1, 2, 3 and 5 show in that order, newest first, so a smaller number
        // is a newer post. The reported post and the other user's post are left out.
        assertEquals(listOf("ProfileHeader: Ada", "Empty", "TextPost: post text", "ImagePost: a picture", "VideoPost: a video",
            "Ad", "LinkPreview: $link"), rows(list))
        // Row 0 is the header, showing the team the sign-in set.
        assertEquals("Arsenal", (Rows.view(list, 0, R.id.textViewProfileTeamName) as TextView).text.toString())
        // A user who did not sign in with Facebook is offered the Facebook link.
        assertTrue(Rows.view(list, 0, R.id.textViewLinkFacebook).isShown)
        assertFalse(Rows.liked(Rows.view(list, 2, R.id.imageView_like_text)))
        // Text and image rows have their own like views; only the image post was liked.
        assertTrue(Rows.liked(Rows.view(list, 3, R.id.imageView_like_chat)))
        Rows.waitFor { (Rows.view(list, 6, R.id.tv_preview_title) as TextView).text.toString() == "Match report" }
        assertEquals("90 minutes", (Rows.view(list, 6, R.id.tv_preview_description) as TextView).text.toString())
        // The preview's description and image load as well; the image turns into a BitmapDrawable
        // once it arrives.
        Rows.waitFor { (Rows.view(list, 6, R.id.imageViewLp) as ImageView).drawable is BitmapDrawable }

        Rows.click(list, 6, R.id.tv_preview_title)
        assertEquals(link, started()!!.data.toString())
    }

    @Test
    fun aFacebookUserIsNotAskedToLinkFacebook() {
        Backend.auth.registerFacebookAccount("fb-token", "ada@example.com", "Ada")
        Backend.await(Backend.auth.signInWithCredential(FacebookAuthProvider.getCredential("fb-token")))
        Backend.completeProfile("Ada")
        Backend.storeUser(Backend.team + ("name" to "Ada"))
        assertFalse(Rows.view(openTab(), 0, R.id.textViewLinkFacebook).isShown)
    }

    @Test
    fun olderPagesAreAppendedAtTheEndOfTheListAndPullingDownBringsNewPosts() {
        signIn()
        for (i in 1..12) Backend.storePost("p$i", i)
        val list = openTab()
        val posts = (1..12).map { "TextPost: post p$it" }
        // With twelve posts, an ad row goes after the third post and then after every five more,
        // putting ads at indices 5 and 11.
        assertEquals(listOf("ProfileHeader: Ada", "Empty") + posts.subList(0, 3) + "Ad" + posts.subList(3, 8) + "Ad" +
            posts.subList(8, 12), rows(list))

        Backend.storePost("p0", 0)
        Rows.refresh(list.parent as SwipeRefreshLayout)
        // After the refresh the new post p0 comes right under the header, the empty row is gone,
        // and the ads keep their spacing of three and then five. Only the first 13 rows are
        // compared.
        assertEquals(listOf("ProfileHeader: Ada", "TextPost: post p0") + posts.subList(0, 2) + "Ad" + posts.subList(2, 7) + "Ad" +
            posts.subList(7, 9), rows(list).take(13))
    }

    @Test
    @Config(qualifiers = "h640dp")
    fun onAPhoneScrollingToTheEndAppendsTheNextPageRightAfterTheFirst() {
        signIn()
        for (i in 1..21) Backend.storePost("p$i", i)
        val list = openTab()
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Backend.idle()
        val posts = (1..20).map { "TextPost: post p$it" }
        // Twenty of the 21 posts are expected after one scroll to the end. The added page
        // continues the ad spacing across the join: 3, ad, 5, ad, 5, ad, 5, ad, 2.
        assertEquals(listOf("ProfileHeader: Ada", "Empty") + posts.subList(0, 3) + "Ad" + posts.subList(3, 8) + "Ad" +
            posts.subList(8, 13) + "Ad" + posts.subList(13, 18) + "Ad" + posts.subList(18, 20), rows(list))
    }

    @Test
    fun likeAndUnlikeChangeCountAndHeartAtOnceAndWriteTheLike() {
        signIn()
        Backend.storePost("p1", 1)
        val list = openTab()
        Rows.click(list, 2, R.id.imageView_like_text)
        // The heart and the count change with the tap, and the like document is written under uid
        // + post id.
        assertTrue(Rows.liked(Rows.view(list, 2, R.id.imageView_like_text)))
        assertEquals("1", (Rows.view(list, 2, R.id.textView_like_text) as TextView).text.toString())
        val like = Backend.await(db.collection("likes").document(uid + "p1").get())!!
        assertEquals("p1", like.getString("message_id"))
        assertEquals(uid, like.getString("user_id"))

        Rows.click(list, 2, R.id.imageView_like_text)
        // A second tap reverses both and deletes the document.
        assertFalse(Rows.liked(Rows.view(list, 2, R.id.imageView_like_text)))
        assertEquals("0", (Rows.view(list, 2, R.id.textView_like_text) as TextView).text.toString())
        assertFalse(Backend.await(db.collection("likes").document(uid + "p1").get())!!.exists())
    }

    @Test
    fun deletingMyPostMarksItDeletedAndTakesItOffTheList() {
        signIn()
        Backend.storePost("p1", 1)
        Backend.storePost("p2", 2)
        val list = openTab()
        Rows.click(list, 2, R.id.imageButton_options_text)
        Rows.choose("Delete")
        // Deleting keeps the document and sets is_deleted to true.
        assertEquals(true, Backend.await(db.collection("chatroom/global/messages").document("p1").get())!!.getBoolean("is_deleted"))
        // The row leaves the list, and the ad row now follows the one remaining post.
        assertEquals(listOf("ProfileHeader: Ada", "Empty", "TextPost: post p2", "Ad"), rows(list))
    }

    @Test
    fun sharingAPostsTextOpensTheChooserWithIt() {
        signIn()
        Backend.storePost("p1", 1, mapOf("text_new" to "Up the reds"))
        Rows.click(openTab(), 2, R.id.imageButtonShare)
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Up the reds", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    private fun shareImage(): ShareExternalActivity {
        signIn()
        // A 40×30 picture stored at the post's reference, which the share then loads.
        Backend.storeFile("posts/p.png", Backend.png(40, 30))
        Backend.storePost("p1", 1, mapOf("reference" to "posts/p.png"))
        Rows.click(openTab(), 2, R.id.imageButtonShare)
        // The captured intent is replayed into a real ShareExternalActivity, which the tests then
        // drive.
        return Robolectric.buildActivity(ShareExternalActivity::class.java, started()!!).setup().get()
    }

    @Test
    fun sharingAPostsImageLoadsItFromStorageAndOpensTheImageChooser() {
        // The permission is granted before sharing, so no request is made.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val share = shareImage()
        Rows.waitFor { share.isFinishing }
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The stored picture is a PNG, but the shared one is typed image/jpeg and passed as a
        // stream.
        assertEquals("image/jpeg", send.type)
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun sharingAnImageWithoutTheStoragePermissionSaysSo() {
        val share = shareImage()
        // Without the grant, the activity has asked for the permission, and the test answers with
        // the same request code.
        val request = shadowOf(share).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED.
        share.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals(app.getString(R.string.permission_denied_for_sharing), ShadowToast.getTextOfLatestToast())
        assertTrue(share.isFinishing)
    }

    @Test
    fun tappingAPostImageShowsItFullScreenPlaceholderFirst() {
        signIn()
        Backend.storeFile("posts/wide.png", Backend.png(40, 20))
        // The full picture is 40×20 and the inline placeholder blob is 4×3.
        Backend.storePost("p1", 1, mapOf("reference" to "posts/wide.png", "image_placeholder" to Blob.fromBytes(Backend.png(4, 3))))
        Rows.click(openTab(), 2, R.id.imageViewImage_chat)
        val full = Robolectric.buildActivity(FullScreenImagePostActivity::class.java, started()!!).create()
        val photo = full.get().findViewById<ImageView>(R.id.photo_view)
        // Before start, only the placeholder is shown, so the bitmap is 4 wide.
        assertEquals(4, (photo.drawable as BitmapDrawable).bitmap.width)
        full.start().resume().visible()
        // Once started, the full picture replaces it; width twice height matches its 40×20 shape,
        // whatever it is scaled to.
        Rows.waitFor { (photo.drawable as BitmapDrawable).bitmap.run { width == 2 * height } }
    }
}
