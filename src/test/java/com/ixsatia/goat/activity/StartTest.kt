package com.ixsatia.goat.activity

import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.R
import com.ixsatia.goat.fragment.NewsFeedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Where the app opens, as Android starts it, for each state of the signed-in account. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val auth get() = FirebaseAuth.getInstance()

    private fun <T> await(task: Task<T>): T? {
        shadowOf(Looper.getMainLooper()).idle()
        return task.result
    }

    private fun opens() = AppHost.launch().javaClass

    private fun signInWithGoogle() {
        auth.registerGoogleAccount("google-token", "fan@example.com", "")
        await(auth.signInWithCredential(GoogleAuthProvider.getCredential("google-token", null)))
    }

    private fun completeProfile() = await(auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder()
        .setDisplayName("Fan").setPhotoUri(Uri.parse("gs://goat-app.appspot.com/profile/p.jpg")).build()))

    private fun storeUser(vararg fields: Pair<String, Any>) =
        await(FirebaseFirestore.getInstance().collection("users").document(auth.currentUser!!.uid).set(mapOf(*fields)))

    private val team = arrayOf("club" to "Arsenal", "club_id" to "1", "club_pic" to "teams/1.png")

    @Test
    fun noUserOpensLogin() = assertEquals(LoginActivity::class.java, opens())

    @Test
    fun unverifiedEmailAccountOpensVerification() {
        await(auth.createUserWithEmailAndPassword("fan@example.com", "secret1"))
        assertEquals(EmailVerificationActivity::class.java, opens())
    }

    @Test
    fun userWithoutNameOrPhotoOpensProfileSetup() {
        signInWithGoogle()
        assertEquals(SetupProfActivity::class.java, opens())
    }

    @Test
    fun userWithoutTeamOpensTeamSelection() {
        signInWithGoogle()
        completeProfile()
        storeUser("name" to "Fan")
        assertEquals(TeamSelectActivity::class.java, opens())
    }

    @Test
    fun userWithTeamGetsMainScreenOnNewsFeed() {
        signInWithGoogle()
        completeProfile()
        storeUser(*team)
        val main = AppHost.launch() as FragmentActivity
        assertEquals(TestMainactivity::class.java, main.javaClass)
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(View.VISIBLE, nav.visibility)
        assertEquals(R.id.navigation_newsfeed, nav.selectedItemId)
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        assertTrue(host.childFragmentManager.primaryNavigationFragment is NewsFeedFragment)
    }

    @Test
    fun bannedUserOpensBan() {
        signInWithGoogle()
        completeProfile()
        storeUser(*team, "is_banned" to true)
        assertEquals(BanActivity::class.java, opens())
    }
}
