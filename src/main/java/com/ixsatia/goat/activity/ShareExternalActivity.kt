/*
 * Shares a remote image whose URL comes in the "urlImage" extra. It checks for
 * WRITE_EXTERNAL_STORAGE and then asks a headless RemoteImageFragment to load the image. When
 * loading succeeds, the bitmap is inserted into MediaStore and an ACTION_SEND chooser is opened.
 * The permission is checked both before loading and before saving, and a grant always restarts the
 * load. The activity finishes after opening the chooser, or when the URL is empty, the permission
 * is denied or the image fails.
 */
package com.ixsatia.goat.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixsatia.goat.R
import com.ixsatia.goat.fragments.RemoteImageFragment

class ShareExternalActivity : AppCompatActivity(), RemoteImageFragment.Callback {

    /**
     * The Up arrow behaves the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    lateinit var taskFragment: RemoteImageFragment
    private val fragmentTag: String = "tagexternhalfrag"
    /**
     * Both permission requests use this code, and onRequestPermissionsResult matches on it.
     */
    private val permissionRequestCode = 153
    /**
     * Set from the intent in onCreate before any other method reads it.
     */
    lateinit var imageUrl:String


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            permissionRequestCode -> {
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as a denial.
                if ((grantResults.isNotEmpty()
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    // On a grant the load starts; when the request came from onImageLoaded, this
                    // means the image is loaded a second time before it is shared.
                    taskFragment.loadImage(imageUrl)
                } else {
                    // permission denied.
                    Toast.makeText(this, getString(R.string.permission_denied_for_sharing), Toast.LENGTH_SHORT).show()
                    this.finish()
                }
                return
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_external)

        supportActionBar?.setTitle("Share")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        imageUrl = intent.getStringExtra("urlImage")!!
        // An empty URL ends the activity before the fragment is created.
        if(imageUrl == "") {
            Toast.makeText(this, "Error while sharing", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val fragmentManager = supportFragmentManager
        // Adds the fragment only if it is absent, so a recreated activity reuses the existing one.
        if(fragmentManager.findFragmentByTag(fragmentTag) == null) {
            val fragmentTransaction = fragmentManager.beginTransaction()
            val fragment = RemoteImageFragment()
            fragmentTransaction.add(fragment, fragmentTag)
            fragmentTransaction.commitNow()
        }
        taskFragment = fragmentManager.findFragmentByTag(fragmentTag) as RemoteImageFragment


        // Skipped after recreation, so the load is not started again from here.
        if(savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    permissionRequestCode
                )

            } else {
                taskFragment.loadImage(imageUrl)
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("hello", "hello")
    }

    /**
     * The permission is checked again before writing to MediaStore. Without it, a request is made,
     * and the grant handler loads the image again.
     */
    override fun onImageLoaded(bmp: Bitmap) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                permissionRequestCode
            )

        } else {
            // insertImage returns the new item's content URI as a string, or null when it fails.
            val bitmapPath = MediaStore.Images.Media.insertImage(
                contentResolver,
                bmp,
                "Image Description",
                null
            ) ?: return onImageError()
            // EXTRA_STREAM needs a Uri, so the content-URI string is parsed.
            val bitmapUri = Uri.parse(bitmapPath)
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, bitmapUri)
            startActivity(Intent.createChooser(intent, "Share Image"))
            // Finishes right after opening the chooser, which runs as its own activity.
            finish()

        }


    }

    /**
     * Any load error shows a toast and closes the screen.
     */
    override fun onImageError() {
        Toast.makeText(this, getString(R.string.error_while_sharing), Toast.LENGTH_SHORT).show()
        this.finish()
    }
}
