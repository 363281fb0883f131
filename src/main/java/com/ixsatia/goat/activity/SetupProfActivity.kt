/*
 * Lets the user set a display name and a profile photo, with the photo work handed to a headless
 * ProfilePhotoFragment that reports back through its Callback methods. A photo is picked with
 * ImagePicker, cropped with CropImage, and the cropped URI goes to the fragment, which uploads it
 * and reports progress, then either onImageReady or onImageFailed. Save sends the stored image URL
 * and the trimmed name to the fragment, and the result arrives in onProfileUpdated or
 * onUpdateFailed. The isSaving flag locks the inputs during each upload or save, and
 * updateLoadingState turns it into view state. The flag and both image fields survive recreation
 * through the saved-state bundle.
 */
package com.ixsatia.goat.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.fragments.ProfilePhotoFragment
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.android.synthetic.main.activity_setup_prof.*
import java.io.File

class SetupProfActivity : AppCompatActivity(), ProfilePhotoFragment.Callback {

    /**
     * On success, opens TestMainactivity and finishes, so pressing back from there does not return
     * to this screen.
     */
    override fun onProfileUpdated() {

        Toast.makeText(this, "Saved successfully", Toast.LENGTH_LONG).show()
        startActivity(Intent(this, TestMainactivity::class.java))
        this.finish()
    }

    /**
     * Clears both image fields so that a later Save sends an empty URL rather than a failed one,
     * unlocks the inputs and shows the placeholder again.
     */
    override fun onImageFailed() {
        imageUrl = ""
        imagePath = ""
        isSaving = false
        updateLoadingState()
        val placeHolder = R.drawable.placeholder_profile
        Glide.with(imageViewProfile_image)
            .load(placeHolder)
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
     * Keeps imageUrl and the typed name, so the user can press Save again to retry.
     */
    override fun onUpdateFailed() {
        isSaving = false
        updateLoadingState()
        Toast.makeText(this, "Saving failed", Toast.LENGTH_SHORT).show()
    }

    /**
     * Only sets the flag; the caller must then call updateLoadingState for the views to change.
     */
    fun setSaving(saving: Boolean) {
        isSaving = saving
    }

    /**
     * Every change of isSaving must be followed by this call. While saving, the camera button, the
     * name field and Save are disabled and dimmed to half alpha, and both progress bars are shown;
     * otherwise all of these are restored.
     */
    private fun updateLoadingState(){
        if(isSaving){
            imageViewCamera.isEnabled = false
            imageViewCamera.alpha =0.5f
            editTextName.isEnabled = false
            editTextName.alpha = 0.5f
            buttonSave.isEnabled = false
            buttonSave.alpha = 0.5f
            progressBarLogin.visibility= View.VISIBLE
            progress_bar.visibility= View.VISIBLE
        }else{
            editTextName.isEnabled = true
            editTextName.alpha = 1f
            imageViewCamera.isEnabled = true
            imageViewCamera.alpha =1f
            buttonSave.isEnabled = true
            buttonSave.alpha = 1f
            progressBarLogin.visibility=View.GONE
            progress_bar.visibility= View.GONE
        }
    }

    /**
     * Stores the uploaded URL, which the Save button later passes to updateProfile, then unlocks
     * the inputs and shows the image.
     */
    override fun onImageReady(imageUrl: String) {
        this.imageUrl = imageUrl ?: ""
        isSaving = false
        updateLoadingState()
        Glide.with(imageViewProfile_image)
            .load(this.imageUrl)
            .thumbnail(0.1f)
            .apply(
                RequestOptions()
                    .fitCenter()
                    .dontAnimate()
                    .placeholder(R.drawable.ic_grey_image)
            )
            .into(imageViewProfile_image)
    }

    override fun onUploadProgress(progress: Float) {
        // Save resets this bar to 0 before each profile update.
        progress_bar?.setProgress(progress)

    }


    /**
     * Handles both steps of the photo flow: a picker result starts the cropper on the picked file,
     * and a cropper result hands the cropped URI to the fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            try {
                // Drops the previous upload so that its URL is not saved if this new pick fails.
                imageUrl = ""
                val image = ImagePicker.getFirstImageOrNull(data)
                imagePath = image.path

                // An empty path shows a toast and skips cropping.
                if(imagePath.isNotEmpty()) CropImage.activity(Uri.fromFile(File(imagePath))).start(this)
                else Toast.makeText(this, getString(R.string.select_image_to_crop), Toast.LENGTH_SHORT).show()

            } catch (e: Exception){
                // Any failure while reading the picked image lands here, for example when no image
                // comes back. Both fields are reset and the placeholder is shown.
                imagePath = ""
                imageUrl = ""
                val placeHolder = R.drawable.placeholder_profile
                Glide.with(imageViewProfile_image)
                    .load(placeHolder)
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

        // Any result other than OK or the crop error code, such as a cancelled crop, leaves the
        // current image and state unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                // Starts the upload and locks the UI; onImageReady or onImageFailed unlocks it
                // again.
                taskFragment.loadBitmap(resultUri)
                isSaving = true
                updateLoadingState()
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error discards the picked image and any earlier upload.
                imagePath = ""
                imageUrl = ""
                Toast.makeText(this, getString(R.string.error_while_cropping), Toast.LENGTH_SHORT).show()
                val placeHolder = R.drawable.placeholder_profile

                Glide.with(imageViewProfile_image)
                    .load(placeHolder)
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
     * Found again by its tag in onCreate, so after recreation the activity uses the existing
     * fragment.
     */
    lateinit var taskFragment: ProfilePhotoFragment
    /**
     * Lets onCreate find an existing fragment instead of adding a second one.
     */
    private val fragmentTag:String = "tagsetupproffrag"

    private var isSaving:Boolean =false
    /**
     * The URL of the uploaded photo, or empty when there is none; this is what Save sends.
     */
    private var imageUrl:String=""
    /**
     * Local path of the last picked image, used only to start the cropper.
     */
    private var imagePath:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_prof)
        supportActionBar?.hide()
        val fragmentManager = supportFragmentManager
        if(fragmentManager.findFragmentByTag(fragmentTag) == null) {
            val fragmentTransaction = fragmentManager.beginTransaction()
            val fragment = ProfilePhotoFragment()
            fragmentTransaction.add(fragment, fragmentTag)
            // commitNow makes the fragment findable by the lookup on the next line right away.
            fragmentTransaction.commitNow()
        }
        taskFragment = fragmentManager.findFragmentByTag(fragmentTag) as ProfilePhotoFragment


        // The keys match onSaveInstanceState: "filePath" holds imagePath and "filePathCrop" holds
        // imageUrl.
        if(savedInstanceState != null) {
            isSaving = savedInstanceState.getBoolean("isCallingServer")
            imagePath = savedInstanceState.getString("filePath", "")
            imageUrl = savedInstanceState.getString("filePathCrop", "")
        }else{
            isSaving= false
            imagePath = ""
            imageUrl = ""
            // The name is prefilled from Global only on a fresh start.
            editTextName?.setText(Global.instance.fullName)
        }



        buttonSave?.setOnClickListener{


            val name = editTextName.text.toString()
            // A name made only of spaces, such as "  ", trims to empty and is rejected.
            if(name.trim().isEmpty()){
                Toast.makeText(this, "Enter name", Toast.LENGTH_SHORT).show()
            }else{
                setSaving(true)
                updateLoadingState()
                progress_bar.setProgress(0f)

                // imageUrl is empty when no photo has been uploaded.
                taskFragment.updateProfile(imageUrl, editTextName.text.toString().trim())
            }
        }


        imageViewCamera?.setOnClickListener{

            // Allows one image only, from the gallery or the camera, with videos excluded; the
            // result arrives in onActivityResult.
            ImagePicker.create(this)
                .returnMode(ReturnMode.ALL)
                .folderMode(true)
                .toolbarFolderTitle("Images")
                .toolbarImageTitle("Tap to select")
                .toolbarArrowColor(Color.WHITE)
                .includeVideo(false)
                .single()
                .limit(1)
                .showCamera(true)
                .imageDirectory("Camera")
                .enableLog(false)
                .start()


        }

        // Shows the restored uploaded photo again after recreation.
        if(imageUrl.length>0){

            Glide.with(imageViewProfile_image)
                .load(this.imageUrl)
                .thumbnail(0.1f)
                .apply(
                RequestOptions()
                .fitCenter()
                    .dontAnimate()
                    .placeholder(R.drawable.ic_grey_image)
                )
                .into(imageViewProfile_image)
        }


        // Applies the restored flag, so the inputs stay locked if a save or upload was in
        // progress.
        updateLoadingState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the keys that onCreate reads back.
        outState?.putBoolean("isCallingServer", isSaving)
        outState?.putString("filePathCrop", "" + imageUrl)
        outState?.putString("filePath", "" + imagePath)
    }

}
