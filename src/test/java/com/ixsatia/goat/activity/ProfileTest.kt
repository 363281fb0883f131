/*
 * Runs two screens and checks what each save writes to the users collection, the profile_edit log
 * and the signed-in account. The first is the profile setup screen shown after sign-up; the second
 * is the edit screen reached from the main screen's profile tab. pickAndCropPhoto plays both steps
 * a photo passes through, the content picker and the crop screen, by feeding results back with
 * Robolectric shadows. It then waits for the background compression to re-enable the form. Edit
 * tests keep the main screen's controller so the intent the edit screen sends back can be
 * delivered to it.
 */
package com.ixsatia.goat.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.auth
import com.ixsatia.goat.Backend.await
import com.ixsatia.goat.Backend.db
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Setting up the profile after sign-up, and editing name and photo from the profile tab. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Answers the system picker that the camera icon opens with a photo, then runs the crop screen that follows;
     * with lost, its crop is gone (the cache cleared) before the screen reads it.
     */
    private fun pickAndCropPhoto(activity: Activity, lost: Boolean = false) {
        // A real 60 by 40 PNG in the cache gives the crop screen an image it can decode.
        val photo = File(activity.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.findViewById<View>(R.id.imageViewCamera).performClick()
        // The camera icon must start the content picker for a result before anything else happens.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // The picker's answer points at the file written above.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Receiving the photo makes the screen start the crop step, read here as the next activity
        // started for a result.
        val cropRequest = shadowOf(activity).nextStartedActivityForResult.intent
        // The crop screen runs with that request as its intent; the lines below read its result as
        // it stands after setup.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest).setup().get()
        // Deleting the cropped file before the result is delivered makes the screen's read of it
        // fail.
        if (lost) File(CropImage.getActivityResult(shadowOf(crop).resultIntent).uri.path!!).delete()
        shadowOf(activity).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The photo is compressed in the background; the form unlocks when it is ready.
        Rows.waitFor { activity.findViewById<View>(R.id.buttonSave).isEnabled }
    }

    private fun assertStoredPhoto(uid: String, url: String) {
        // The URL is the assertion message so a failure shows it; stored photos go under the
        // user's profile folder as JPEG.
        assertTrue(url, url.contains("/profile/$uid/") && url.endsWith(".jpeg"))
        // Here the URL's path is a local file, and it must not be empty.
        assertTrue(File(Uri.parse(url).path!!).length() > 0)
    }

    /**
     * Null when nothing was started, which the unchanged-name test relies on.
     */
    private fun startedClass() = AppHost.started()?.component?.className

    @Test
    fun setupSavesNameAndPhotoKeepingClubThenOpensMainScreen() {
        // An empty name is what makes start-up open profile setup.
        val uid = Backend.signInWithGoogle(name = "")
        Backend.storeUser(Backend.team)
        // A name held in Global is prefilled into the setup form.
        Global.instance.setFullName("Ada Lovelace")
        val setup = AppHost.launch()
        assertEquals(SetupProfActivity::class.java, setup.javaClass)
        assertEquals("Ada Lovelace", setup.findViewById<EditText>(R.id.editTextName).text.toString())

        pickAndCropPhoto(setup)
        setup.findViewById<View>(R.id.buttonSave).performClick()
        // Saving uploads and writes in the background, so the test waits until the screen
        // finishes.
        Rows.waitFor { setup.isFinishing }

        val user = await(db.collection("users").document(uid).get())!!
        val photo = user.getString("profile_pic")!!
        assertStoredPhoto(uid, photo)
        // The club fields come from Backend.team stored above and survive the save.
        assertEquals(listOf("Ada Lovelace", "Arsenal", "1"), listOf(user.get("name"), user.get("club"), user.get("club_id")))
        // The signed-in account takes the same name and photo URL as the document.
        assertEquals("Ada Lovelace", auth.currentUser!!.displayName)
        assertEquals(Uri.parse(photo), auth.currentUser!!.photoUrl)
        assertEquals(TestMainactivity::class.java.name, startedClass())
    }

    @Test
    fun aCropThatCannotBeReadUnlocksTheSetupFormAgain() {
        Backend.signInWithGoogle(name = "")
        Backend.storeUser(Backend.team)
        val setup = AppHost.launch()
        pickAndCropPhoto(setup, lost = true)
        // A crop that cannot be read still has to leave the form usable, with the camera icon
        // enabled again.
        assertTrue(setup.findViewById<View>(R.id.imageViewCamera).isEnabled)
    }

    /** The main screen on the profile tab, and the edit screen opened from its header. */
    private fun editFromProfileTab(): Pair<ActivityController<TestMainactivity>, Activity> {
        val app = RuntimeEnvironment.getApplication()
        // Built with the launcher intent, as Android starts the app, then moved to the profile
        // tab.
        val main = Robolectric.buildActivity(TestMainactivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        Backend.idle()
        main.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        Backend.idle()
        // The edit button sits in the header, row 0 of the profile list.
        header(main.get()).findViewById<View>(R.id.imageViewEditProfile).performClick()
        // The controller is returned so a test can later deliver a new intent to the main screen.
        return main to AppHost.next().also { assertEquals(EditProfActivity::class.java, it.javaClass) }
    }

    private fun header(main: Activity): View = Rows.holders(main.findViewById(R.id.recyclerViewProfile))[0].itemView

    @Test
    fun unchangedNameWithoutNewPhotoClosesAtOnce() {
        Backend.signInWithTeam("Ada")
        val (_, edit) = editFromProfileTab()
        assertEquals("Ada", edit.findViewById<EditText>(R.id.editTextName).text.toString())
        edit.findViewById<View>(R.id.buttonSave).performClick()
        // With neither the name nor the photo changed, the screen closes with a toast, logs
        // nothing to profile_edit and starts nothing.
        Backend.idle()
        assertTrue(edit.isFinishing)
        assertEquals("Profile edit done", ShadowToast.getTextOfLatestToast())
        assertTrue(await(db.collection("profile_edit").get())!!.isEmpty)
        assertNull(startedClass())
    }

    @Test
    fun newNameAndPhotoAreSavedAndMainScreenRefreshesProfile() {
        val uid = Backend.signInWithTeam("Ada")
        val (main, edit) = editFromProfileTab()
        pickAndCropPhoto(edit)
        edit.findViewById<EditText>(R.id.editTextName).setText("Ada King")
        edit.findViewById<View>(R.id.buttonSave).performClick()
        Rows.waitFor { edit.isFinishing }

        val user = await(db.collection("users").document(uid).get())!!
        val photo = user.getString("profile_pic")!!
        assertStoredPhoto(uid, photo)
        assertEquals(listOf("Ada King", "Arsenal"), listOf(user.get("name"), user.get("club")))
        // A save with changes adds exactly one profile_edit document holding the new name, the
        // user id and the new photo.
        val log = await(db.collection("profile_edit").get())!!.documents.single()
        assertEquals(listOf("Ada King", uid, photo), listOf(log.get("name"), log.get("user_id"), log.get("profile_pic")))
        assertEquals("Ada King", auth.currentUser!!.displayName)
        assertEquals(Uri.parse(photo), auth.currentUser!!.photoUrl)

        // The edit screen answers by starting an intent whose "action" extra asks for a profile
        // refresh.
        val back = AppHost.started()!!
        assertEquals("refreshProfile", back.getStringExtra("action"))
        // Delivered as the main screen's new intent, it makes the header show the new name.
        main.newIntent(back)
        Backend.idle()
        assertEquals("Ada King", header(main.get()).findViewById<TextView>(R.id.textViewProfileName).text.toString())
    }
}
