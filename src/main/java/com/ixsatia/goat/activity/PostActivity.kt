/*
 * Builds a post from typed text and at most one image or shared media item, then passes it to
 * PostService as an intent. A picked image goes through the picker and the cropper to
 * taskFragment.processImageUri. Shared media are handed to taskFragment once onTeamFound runs. The
 * UploadListener callbacks below set imagePath or videoPath and clear isLoading. These three
 * fields are the whole screen state: updateViews draws from them and onSaveInstanceState keeps
 * them across recreation.
 */
package com.ixsatia.goat.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.ixsatia.goat.R
import com.ixsatia.goat.fragments.MediaUploadFragment
import com.ixsatia.goat.service.PostService
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.android.synthetic.main.activity_post.*
import java.io.File

/**
 * Writes a post: text with an optional picked and cropped image, or an image or video shared from
 * another app. MediaUploadFragment prepares the media as cached files; PostService uploads them.
 */
class PostActivity : AppCompatActivity(), MediaUploadFragment.UploadListener {

    /**
     * A fragment with no view that prepares the media. It is looked up by fragmentTag, so a
     * recreated activity reuses the instance the FragmentManager restored instead of adding a
     * second one.
     */
    lateinit var taskFragment: MediaUploadFragment
    private val fragmentTag = "tagpostfrag"

    /**
     * True for media shared from another app; it hides the gallery button and selects the
     * *_EXTERNAL upload actions.
     */
    private var isExternal = false
    /**
     * True while media is being prepared; it shows the progress bar and makes Done do nothing.
     */
    private var isLoading = false
    /**
     * Local paths of the prepared media. An empty string means none, which both post() and
     * updateViews test for.
     */
    private var imagePath = ""
    private var videoPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post)
        supportActionBar?.title = "New post"

        val fragmentManager = supportFragmentManager
        // commitNow adds the fragment at once, so the lookup below finds it on first start too.
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            fragmentManager.beginTransaction().add(MediaUploadFragment(), fragmentTag).commitNow()
        }
        taskFragment = fragmentManager.findFragmentByTag(fragmentTag) as MediaUploadFragment

        // In-app callers pass "isExternal" false; a share from another app carries no such extra.
        isExternal = intent.getBooleanExtra("isExternal", intent.action == Intent.ACTION_SEND)

        // After recreation the saved state is used as it is, and no new team check or shared-media
        // read starts.
        if (savedInstanceState != null) {
            isLoading = savedInstanceState.getBoolean("isLoading")
            imagePath = savedInstanceState.getString("imagePath", "")
            videoPath = savedInstanceState.getString("videoPath", "")
        } else {
            // Shared media is read in onTeamFound, once the user is known to have a team.
            isLoading = isExternal
            taskFragment.checkStoredTeam()
        }

        // Shared media takes the place of the picker.
        imageButtonGallery.visibility = if (isExternal) View.GONE else View.VISIBLE
        imageButtonGallery.setOnClickListener {
            // Gallery only, no video, a single image; the choice comes back to onActivityResult,
            // which sends it on to the cropper.
            ImagePicker.create(this)
                .returnMode(ReturnMode.ALL)
                .includeVideo(false)
                .single()
                .start()
        }

        updateViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isLoading", isLoading)
        outState.putString("imagePath", imagePath)
        outState.putString("videoPath", videoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            try {
                // When nothing is picked, getFirstImageOrNull gives null and image.path throws;
                // the catch turns that into a toast.
                val image = ImagePicker.getFirstImageOrNull(data)
                // The crop result returns here under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(Uri.fromFile(File(image.path))).start(this)
            } catch (e: Exception) {
                Toast.makeText(this, getString(R.string.select_image_to_crop), Toast.LENGTH_SHORT).show()
            }
        }

        // A cancelled crop matches neither branch and leaves the screen as it was.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Set before processImageUri, so Done is ignored until a ready or error callback
                // clears it again.
                isLoading = true
                updateViews()
                taskFragment.processImageUri(CropImage.getActivityResult(data).uri)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                onCropError()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_post, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the Done item is handled here; every other item, such as Up, goes to the
        // superclass.
        if (item.itemId != R.id.menu_done) return super.onOptionsItemSelected(item)
        // Ignored while media is still being prepared.
        if (!isLoading) post()
        return true
    }

    /**
     * Hands the post to PostService and closes. Shared media use the *_EXTERNAL actions; an
     * in-app image is compressed again before upload.
     */
    private fun post() {
        val text = editTextPost.text.toString().trim()
        val intent = Intent(this, PostService::class.java).putExtra("text", text)
        // Media come before text: a videoPath wins even if an image path is also set, and the text
        // goes along with either. Example: text "  hi " with no media is trimmed to "hi" and sent
        // as ACTION_TEXT_UPLOAD. Whitespace alone with no media shows the toast and keeps the
        // screen open.
        when {
            videoPath.isNotEmpty() -> intent.setAction("ACTION_VIDEO_UPLOAD_EXTERNAL").putExtra("video", videoPath)
            imagePath.isNotEmpty() -> intent.setAction(if (isExternal) "ACTION_IMAGE_UPLOAD_EXTERNAL" else "ACTION_IMAGE_UPLOAD")
                .putExtra("image", imagePath)
            text.isEmpty() -> {
                Toast.makeText(this, getString(R.string.enter_message), Toast.LENGTH_SHORT).show()
                return
            }
            else -> intent.action = "ACTION_TEXT_UPLOAD"
        }
        startService(intent)
        finish()
    }

    /**
     * In-app posts have nothing to read here. A MIME type starting with "video/", for example
     * "video/mp4", goes to the video handler; any other type, or no type at all, is handled as an
     * image.
     */
    override fun onTeamFound() {
        if (!isExternal) return
        if (intent.type?.startsWith("video/") == true) {
            taskFragment.handleSharedVideo(intent)
        } else {
            taskFragment.handleSharedImage(intent)
        }
    }

    /**
     * Posting needs a team, so the screen is replaced by team selection instead of staying open.
     */
    override fun onTeamMissing() {
        Toast.makeText(this, getString(R.string.please_select_team_to_continue), Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, TeamSelectActivity::class.java))
        finish()
    }

    /**
     * A null path becomes empty, which hides the preview and leaves post() with no image.
     */
    override fun onImageReady(path: String?, pickedHeight: Int, pickedWidth: Int) {
        imagePath = path ?: ""
        isLoading = false
        updateViews()
    }

    /**
     * A cropped image is stored the same way as a picked one.
     */
    override fun onCropReady(path: String?, cropHeight: Int, cropWidth: Int) = onImageReady(path, cropHeight, cropWidth)

    override fun onVideoReady(filePath: String) {
        videoPath = filePath
        isLoading = false
        updateViews()
    }

    override fun onImageError() = showError(R.string.error_while_sharing)

    override fun onVideoError() = showError(R.string.error_while_sharing)

    override fun onCropError() = showError(R.string.error_while_cropping)

    /**
     * Every error clears isLoading, so Done works again and can still post the text alone.
     */
    private fun showError(message: Int) {
        isLoading = false
        updateViews()
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show()
    }

    /**
     * Draws the whole screen from isLoading, videoPath and imagePath, so every state change above
     * is followed by a call to it.
     */
    private fun updateViews() {
        progressBarPost.visibility = if (isLoading) View.VISIBLE else View.GONE
        imageViewVideo.visibility = if (videoPath.isNotEmpty()) View.VISIBLE else View.GONE
        imageViewPost.visibility = if (imagePath.isNotEmpty()) View.VISIBLE else View.GONE
        if (imagePath.isNotEmpty()) Glide.with(imageViewPost).load(imagePath).into(imageViewPost)
    }
}
