/*
 * Checks PostActivity together with PostService, the service that does the upload. The screen only
 * validates input and starts the service with an action whose name begins with "ACTION_". The test
 * then runs that intent through the service itself, waits until the service stops itself, and
 * reads the posts from chatroom/global/messages and the files from Firebase Storage. Posts are
 * written from the feed's first row, from a gallery pick followed by a crop, and from images or
 * videos shared by another app.
 */
package com.ixsatia.goat.activity

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.Blob
import com.google.firebase.storage.FirebaseStorage
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import com.ixsatia.goat.service.PostService
import com.theartofdev.edmodo.cropper.CropImageActivity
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Writing a post in the app, and sharing an image or a video from another app into one. */
@RunWith(RobolectricTestRunner::class)
class PostTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The post screen as the feed's "write a post" row opens it. */
    private fun openFromFeed(): PostActivity {
        // Row 0 of the feed is the "write a post" row. Its click starts an intent, and that same
        // intent is used to build the post screen.
        val main = AppHost.launch() as FragmentActivity
        val feed = main.findViewById<RecyclerView>(R.id.recyclerViewNewsFeedFragment)
        Rows.holders(feed)[0].itemView.findViewById<View>(R.id.cl_post).performClick()
        return open(AppHost.started()!!)
    }

    /**
     * The backend is idled after setup, so the data the screen loads is in place before a test
     * touches it.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(PostActivity::class.java, intent).setup().get().also { Backend.idle() }

    /** Taps "Post", then runs the upload service with the intent the screen started, as Android would. */
    private fun post(screen: PostActivity, text: String, beforeUpload: (Intent) -> Unit = {}): Intent? {
        screen.findViewById<EditText>(R.id.editTextPost).setText(text)
        shadowOf(screen).clickMenuItem(R.id.menu_done)
        // Started services are drained until the first one whose action begins with "ACTION_". If
        // the screen refused the post, none is found and null is returned.
        val upload = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action?.startsWith("ACTION_") == true } ?: return null
        // The hook runs after the screen has started the upload but before the service runs, so a
        // test can prepare fakes that depend on the intent's extras.
        beforeUpload(upload)
        runService(upload)
        return upload
    }

    /** Starts the upload service as Android does: onHandleIntent runs on the service's own worker thread. */
    private fun start(upload: Intent) =
        Robolectric.buildService(PostService::class.java, upload).create().also { Backend.idle() }.startCommand(0, 1).get()

    /** Runs the upload service until it stops itself. */
    private fun runService(upload: Intent) {
        val service = start(upload)
        // The service works on its own thread, so the test polls until the service has stopped
        // itself instead of idling once.
        Rows.waitFor { shadowOf(service).isStoppedBySelf }
        Backend.idle()
    }

    private fun posts() = Backend.await(Backend.db.collection("chatroom/global/messages").get())!!.documents.map { it.data!! }

    /**
     * The download URL of a stored path is read as the path of a local file, so the file's length
     * shows what was uploaded.
     */
    private fun stored(path: String) = File(Backend.await(FirebaseStorage.getInstance().reference.child(path).downloadUrl)!!.path!!)

    /**
     * Writes a 40 by 30 JPEG at quality 90 into the cache directory.
     */
    private fun imageFile(name: String) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun textPostIsWrittenWithMyUid() {
        val uid = Backend.signInWithTeam()
        // The typed text is trimmed and stored twice, once as text and once as text_new. A text
        // post has an empty reference and is_video set to false.
        val upload = post(openFromFeed(), "  Great match  ")!!
        assertEquals("ACTION_TEXT_UPLOAD", upload.action)
        assertEquals(listOf(mapOf("text" to "Great match", "text_new" to "Great match", "user_id" to uid,
            "is_video" to false, "reference" to "")), posts())
    }

    @Test
    fun anEmptyPostIsRefused() {
        Backend.signInWithTeam()
        assertNull(post(openFromFeed(), "   "))
        assertEquals(app.getString(R.string.enter_message), ShadowToast.getTextOfLatestToast())
        assertTrue(posts().isEmpty())
    }

    @Test
    fun pickedAndCroppedImageIsStoredAndPosted() {
        val uid = Backend.signInWithTeam()
        val screen = openFromFeed()
        screen.findViewById<View>(R.id.imageButtonGallery).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        // The gallery answer starts the cropper. The test builds the real crop activity from that
        // intent and passes its result back to the screen.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(imageFile("pick.jpg"))))
        val crop = shadowOf(screen).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // The cropped image appears in the preview only some time after the result is handled.
        Rows.waitFor { screen.findViewById<View>(R.id.imageViewPost).visibility == View.VISIBLE }

        val upload = post(screen, "Look")!!
        assertEquals("ACTION_IMAGE_UPLOAD", upload.action)
        val doc = posts().single()
        val reference = doc["reference"] as String
        // The file name has no dots and always ends in .jpeg, under the folder of the poster's
        // uid.
        assertTrue(reference, reference.matches(Regex("/posts/$uid/[^/.]+\\.jpeg")))
        assertTrue(stored(reference).length() > 0)
        assertEquals(listOf("Look", "Look", uid, false), listOf(doc["text"], doc["text_new"], doc["user_id"], doc["is_video"]))
        // The stored image also gets its pixel size, a placeholder blob and a colour code starting
        // with a hash sign.
        assertTrue((doc["picture_width"] as Long) > 0 && (doc["picture_height"] as Long) > 0)
        assertTrue(doc["image_placeholder"] is Blob && (doc["color_code_placeholder"] as String).startsWith("#"))
    }

    @Test
    fun sharedImageIsPostedFromAnotherApp() {
        val uid = Backend.signInWithTeam()
        val screen = open(Intent(Intent.ACTION_SEND).setClass(app, PostActivity::class.java).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile("shared.jpg"))))
        // The image was shared in, so the gallery button is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.imageButtonGallery).visibility)
        Rows.waitFor { screen.findViewById<View>(R.id.imageViewPost).visibility == View.VISIBLE }
        // A shared image can be posted with empty text.
        assertEquals("ACTION_IMAGE_UPLOAD_EXTERNAL", post(screen, "")!!.action)
        val reference = posts().single()["reference"] as String
        assertTrue(reference, reference.matches(Regex("/posts/$uid/[^/.]+\\.jpeg")) && stored(reference).length() > 0)
    }

    @Test
    fun sharedVideoIsPostedWithItsPreviewImage() {
        val uid = Backend.signInWithTeam()
        // The file holds 2048 bytes of the byte pattern 0, 1, 2 and so on. Only the frames
        // registered below give it a picture.
        val video = File(app.cacheDir, "shared.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val screen = open(Intent(Intent.ACTION_SEND).setClass(app, PostActivity::class.java).setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video)))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.imageViewVideo).visibility)
        val upload = post(screen, "Goal!") {
            // What the platform's decoder gives for the copied video's first frame.
            for (time in listOf(-1L, 1L)) ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(File(it.getStringExtra("video")!!)),
                time, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
        }!!
        assertEquals("ACTION_VIDEO_UPLOAD_EXTERNAL", upload.action)
        val doc = posts().single()
        val videoPath = doc["reference_video"] as String
        val preview = doc["reference_video_preview"] as String
        assertTrue(videoPath, videoPath.matches(Regex("/posts/$uid/[^/.]+\\.mp4")))
        // The preview is stored next to the video: the video path without its extension, followed
        // by _thumb.jpeg.
        assertEquals(videoPath.substringBeforeLast(".") + "_thumb.jpeg", preview)
        assertEquals(2048L, stored(videoPath).length())
        assertTrue(stored(preview).length() > 0)
        // For a video, text holds "Video" and text_new holds the typed words. video_url is the
        // file URI of the stored video.
        assertEquals(listOf("Video", "Goal!", true, uid, Uri.fromFile(stored(videoPath)).toString(), 64L, 36L),
            listOf(doc["text"], doc["text_new"], doc["is_video"], doc["user_id"], doc["video_url"], doc["video_width"], doc["video_height"]))
    }

    @Test
    fun anImageUploadStaysInTheForegroundUntilDoneAndShowsItsNotification() {
        Backend.signInWithTeam()
        // This intent is built by hand and goes straight to the service, without the post screen.
        val upload = Intent(app, PostService::class.java).setAction("ACTION_IMAGE_UPLOAD")
            .putExtra("image", imageFile("pick.jpeg").path).putExtra("text", "Look")
        val service = start(upload)
        // Once the worker has handed the upload to the main thread and waits, the service must still be running.
        val worker = ReflectionHelpers.getField<Looper>(service, "mServiceLooper").thread
        val main = shadowOf(Looper.getMainLooper())
        // Polls every 10 ms, up to 1000 times, until the service has stopped or its worker is
        // waiting while the main looper has queued work. At that point the service must not have
        // stopped yet.
        for (i in 1..1000) if (shadowOf(service).isStoppedBySelf || (worker.state == Thread.State.WAITING && !main.isIdle)) break else Thread.sleep(10)
        assertFalse(shadowOf(service).isStoppedBySelf)
        Rows.waitFor { shadowOf(service).isStoppedBySelf }
        Backend.idle()
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The upload uses a low-importance channel named "PostService". The last foreground
        // notification reads "Upload complete".
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("PostService").importance)
        val shown = shadowOf(notifications).getNotification(shadowOf(service).lastForegroundNotificationId)
        assertEquals("Upload complete", shadowOf(shown).contentText)
    }

    @Test
    fun mediaNamedWithoutAnExtensionInAFolderWithDotsIsStoredUnderANewName() {
        val uid = Backend.signInWithTeam()
        // The folder name contains dots and the files have no extension, so a name taken from the
        // last dot in the path would come from the folder.
        val folder = File(app.cacheDir, "com.example.share").apply { mkdirs() }
        val image = imageFile("com.example.share/picture")
        runService(Intent(app, PostService::class.java).setAction("ACTION_IMAGE_UPLOAD_EXTERNAL").putExtra("image", image.path).putExtra("text", ""))
        val video = File(folder, "clip").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        runService(Intent(app, PostService::class.java).setAction("ACTION_VIDEO_UPLOAD_EXTERNAL").putExtra("video", video.path).putExtra("text", ""))
        // The two posts are split by is_video: the image is stored with false, the video with
        // true.
        val (picture, clip) = posts().partition { it["is_video"] == false }
        val reference = picture.single()["reference"] as String
        assertTrue(reference, reference.matches(Regex("/posts/$uid/[^/.]+\\.jpeg")) && stored(reference).length() > 0)
        val videoPath = clip.single()["reference_video"] as String
        // The video keeps no extension at all, so its stored name has no dot.
        assertTrue(videoPath, videoPath.matches(Regex("/posts/$uid/[^/.]+")))
        assertEquals(2048L, stored(videoPath).length())
    }

    @Test
    fun aUserWithoutATeamIsSentToTeamSelection() {
        // The profile is complete but has no team, so sharing into the post screen sends the user
        // to team selection and finishes the post screen.
        Backend.signInWithGoogle()
        Backend.completeProfile()
        Backend.storeUser(mapOf("name" to "Fan"))
        val screen = open(Intent(Intent.ACTION_SEND).setClass(app, PostActivity::class.java).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile("shared.jpg"))))
        assertEquals(TeamSelectActivity::class.java.name, AppHost.started()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
