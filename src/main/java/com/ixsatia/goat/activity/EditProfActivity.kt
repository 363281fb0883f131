/*
 * Lets the user change their display name and profile picture. A headless task fragment, found or
 * added by tag, does the upload and save work and reports back through the ProfileCallbacks
 * methods. The activity only keeps paths, old values and a busy flag, and redraws the controls
 * from them. A new picture goes from ImagePicker to the cropper, then to the fragment's loadImage;
 * onImageUploaded or onImageError ends that step. Save sends the current cropFilePath and the
 * trimmed name to saveProfile, and onProfileUpdated, onNameUnchanged or onSaveFailed ends it.
 */
package com.ixsatia.goat.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.ixsatia.goat.R
import com.ixsatia.goat.taskfragment.TaskFragmentEditProfile
import com.theartofdev.edmodo.cropper.CropImage

import kotlinx.android.synthetic.main.activity_setup_prof.*

import java.io.File

class EditProfActivity : AppCompatActivity(), TaskFragmentEditProfile.ProfileCallbacks {

    /**
     * Assigned in onCreate right after the fragment is found or added, so callbacks and clicks
     * always see it set.
     */
    lateinit var taskFragmentEditProfile: TaskFragmentEditProfile
    /**
     * Lets a recreated activity find the fragment already in the manager instead of adding a
     * second one.
     */
    val fragmentTag = "tagsetupproffrag"
    /**
     * True while an upload or save is running; updateLoadingState reads it to lock the controls,
     * and it is saved so the lock survives recreation.
     */
    var callingServer: Boolean = false
    /**
     * Local path picked in the gallery; it is only handed to the cropper and saved across
     * recreation.
     */
    var filePath: String = ""
    /**
     * The picture and name the screen opened with, passed unchanged to saveProfile next to the new
     * values.
     */
    var imageOld: String = ""
    var nameOld: String = ""
    /**
     * Empty means no new picture; after a successful upload it holds the remote URL from
     * onImageUploaded, not a local crop file.
     */
    private var cropFilePath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_prof)
        supportActionBar?.hide()

        val fragmentManager = supportFragmentManager
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            val fragment = TaskFragmentEditProfile()
            // commitNow makes the fragment findable on the next line; with a plain commit the
            // lookup could return null and the cast would throw.
            supportFragmentManager.beginTransaction().add(fragment,fragmentTag).commitNow()
        }

        taskFragmentEditProfile = supportFragmentManager.findFragmentByTag(fragmentTag) as TaskFragmentEditProfile

        if (savedInstanceState != null) {
            callingServer = savedInstanceState.getBoolean("isCallingServer")
            // Keys match those written in onSaveInstanceState; the crop path is stored under
            // "filePathCrop".
            filePath = savedInstanceState.getString("filePath", "")
            cropFilePath = savedInstanceState.getString("filePathCrop", "")
            nameOld = savedInstanceState.getString("nameOld", "")
            imageOld = savedInstanceState.getString("imageOld", "")

        } else {
            callingServer = false

            filePath = ""
            cropFilePath = ""
            // The launching intent must carry extras, or the !! throws; missing name or image keys
            // default to empty.
            nameOld = intent.extras!!.getString("name", "")
            imageOld = intent.extras!!.getString("image", "")


            // Only on first start, so a recreation does not overwrite the name with nameOld.
            editTextName?.setText(nameOld)
        }

        buttonSave?.setOnClickListener {
            val nameNew: String = editTextName.text.toString()

            // Whitespace-only names are rejected too: "  " trims to "" and shows the toast.
            if (nameNew.trim().isEmpty()) {
                Toast.makeText(
            this@EditProfActivity,
            "Enter name",
            Toast.LENGTH_SHORT
        ).show()
            } else {
                // The controls are locked before the call so no second save or new pick can start
                // while this one runs.
                callingServer = true
                updateLoadingState()
                progress_bar.setProgress(0f)
                // If no picture was uploaded, cropFilePath is "" here.
                taskFragmentEditProfile.saveProfile(cropFilePath, editTextName.text.toString().trim(), nameOld, imageOld)
            }
        }

        // Click on change profile pic
        imageViewCamera?.setOnClickListener {
            // open gallery to select image
            val imagePicker = ImagePicker.create(this@EditProfActivity)

            imagePicker.returnMode(ReturnMode.ALL)
            imagePicker.folderMode(true)
            imagePicker.toolbarFolderTitle("Images")
            imagePicker.toolbarImageTitle("Tap to select")
            imagePicker.toolbarArrowColor(Color.WHITE)
            imagePicker.includeVideo(false)
            // single() and limit(1) together keep the result to one image, and includeVideo(false)
            // keeps videos out of the picker.
            imagePicker.single()
            imagePicker.limit(1)
            imagePicker.showCamera(true)
            imagePicker.imageDirectory("Camera")
            imagePicker.enableLog(false)
            imagePicker.start()
        }

        Log.d("tag", "" + imageOld)

        // show cropped image, else old image
        when {
            cropFilePath.length > 0 -> {
                Glide.with(imageViewProfile_image)
                    .load(cropFilePath)
                    .thumbnail(0.1f)
                    .apply(RequestOptions()
                        .fitCenter()
                        .dontAnimate()
                        .placeholder(R.drawable.ic_grey_image))
                    .into(imageViewProfile_image)
            }
            imageOld.length > 0 -> {
                Glide.with(imageViewProfile_image)
                    .load(imageOld)
                    .thumbnail(0.1f)
                    .apply(RequestOptions()
                        .fitCenter()
                        .dontAnimate()
                        .placeholder(R.drawable.ic_grey_image))
                    .into(imageViewProfile_image)
            }
        }
        // Applies the flag restored above, so a save or upload that was running before recreation
        // keeps the controls locked.
        updateLoadingState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isCallingServer", callingServer)
        outState.putString("filePathCrop", "" + cropFilePath)
        outState.putString("filePath", "" + filePath)
        outState.putString("nameOld", "" + nameOld)
        outState.putString("imageOld", "" + imageOld)
    }

    /**
     * The only place the flag changes the UI: it dims to 0.5 alpha and disables the camera icon,
     * name field and save button, and shows both progress views.
     */
    private fun updateLoadingState() {
        if (callingServer) {
            imageViewCamera.isEnabled = false
            imageViewCamera.alpha = 0.5f
            editTextName.isEnabled = false
            editTextName.alpha = 0.5f
            buttonSave.isEnabled = false
            buttonSave.alpha = 0.5f
            progressBarLogin.visibility = View.VISIBLE
            progress_bar.visibility = View.VISIBLE
        } else {
            editTextName.isEnabled = true
            editTextName.alpha = 1f
            imageViewCamera.isEnabled = true
            imageViewCamera.alpha = 1f
            buttonSave.isEnabled = true
            buttonSave.alpha = 1f
            progressBarLogin.visibility = View.GONE
            progress_bar.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {

            try {
                // Cleared first so a new pick never leaves an earlier upload URL in place.
                cropFilePath = ""
                val image = ImagePicker.getFirstImageOrNull(data)
                // If no image came back, the null makes image.path throw, and the catch below
                // resets the picture.
                filePath = image.path

                if (filePath.length > 0) {
                    // The crop result comes back to onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(Uri.fromFile(File(filePath))).start(this@EditProfActivity)
                } else {
                    Toast.makeText(
                        this@EditProfActivity,
                        getString(R.string.select_image_to_crop),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } catch (e: Exception) {
                filePath = ""
                cropFilePath = ""
                Glide.with(imageViewProfile_image)
                    .load(R.drawable.placeholder_profile)
                    .thumbnail(0.1f)
                    .apply(
                        RequestOptions()
                            .fitCenter()
                            .dontAnimate()
                            .placeholder(R.drawable.ic_grey_image)
                    )
                    .into(imageViewProfile_image)

            }
        }

        // crop activity request code
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // The cropper returns here under its own request code, separate from the picker branch
            // above.
            val result = CropImage.getActivityResult(data)
            // On success the crop URI is handed to the fragment and the UI stays locked until
            // onImageUploaded or onImageError. Result codes other than RESULT_OK and the error code leave
            // paths and picture unchanged.
            if (resultCode == Activity.RESULT_OK) {

                val resultUri = result.uri

                taskFragmentEditProfile.loadImage(resultUri)
                callingServer = true
                updateLoadingState()
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A failed crop drops any earlier picture, so a later save sends an empty path.
                filePath = ""
                cropFilePath = ""
                Toast.makeText(
                    this@EditProfActivity,
                    getString(R.string.error_while_cropping),
                    Toast.LENGTH_SHORT
                ).show()
                Glide.with(imageViewProfile_image)
                    .load(R.drawable.placeholder_profile)
                    .thumbnail(0.1f)
                    .apply(
                        RequestOptions()
                            .fitCenter()
                            .dontAnimate()
                            .placeholder(R.drawable.ic_grey_image)
                    )
                    .into(imageViewProfile_image)
            }
        }
    }

    /**
     * The remote URL replaces cropFilePath, so the next save sends it; a null URL becomes "", the
     * same as no new picture.
     */
    override fun onImageUploaded(remoteUrl: String?) {
        cropFilePath = remoteUrl ?: ""
        callingServer = false
        updateLoadingState()
        Glide.with(imageViewProfile_image)
            .load(cropFilePath)
            .thumbnail(0.1f)
            .apply(
                RequestOptions()
                    .fitCenter()
                    .dontAnimate()
                    .placeholder(R.drawable.ic_grey_image)
            )
            .into(imageViewProfile_image)
    }

    /**
     * Both paths are cleared, so a later save sends no picture and the view falls back to the
     * placeholder.
     */
    override fun onImageError() {
        cropFilePath = ""
        filePath = ""
        callingServer = false
        updateLoadingState()
        Glide.with(imageViewProfile_image)
            .load(R.drawable.placeholder_profile)
            .thumbnail(0.1f)
            .apply(
                RequestOptions()
                    .fitCenter()
                    .dontAnimate()
                    .placeholder(R.drawable.ic_grey_image)
            )
            .into(imageViewProfile_image)
    }

    /**
     * The safe call ignores progress that arrives when no bar is bound.
     */
    override fun onUploadProgress(progress: Float) {
        progress_bar?.setProgress(progress)
    }

    /**
     * Only unlocks the controls; the name and cropFilePath stay as they were, so pressing save
     * again retries with the same values.
     */
    override fun onSaveFailed() {
        callingServer = false
        updateLoadingState()
        Toast.makeText(
            this@EditProfActivity,
            "Saving failed",
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onProfileUpdated(nameFinal: String, imageFinalUrl: String) {
        Toast.makeText(
            this@EditProfActivity,
            "Saved successfully",
            Toast.LENGTH_LONG
        ).show()
        // finish() only schedules teardown, so the start below still runs and opens the main
        // screen with the refreshProfile action.
        finish()
        val intent = Intent(this@EditProfActivity, TestMainactivity::class.java)
        intent.putExtra("action", "refreshProfile")
        startActivity(intent)
    }

    /**
     * Ends the screen without opening another one or setting a result.
     */
    override fun onNameUnchanged() {
        Toast.makeText(
            this@EditProfActivity,
            "Profile edit done",
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }
}
