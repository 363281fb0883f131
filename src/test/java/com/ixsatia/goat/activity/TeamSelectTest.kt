/*
 * Covers the team choice screen for a signed-in user with a complete profile but no club. The list
 * comes from the teamlist collection, a search filters it, a tap picks a team and the floating
 * button saves it to the user's document. The Before method gives each test that user, and
 * teamSelect launches the app and asserts it lands here. The helpers read the shown names, tap a
 * row by touch events, and save, then wait for the write.
 */
package com.ixsatia.goat.activity

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Backend.await
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Choosing a team, the step after the profile for a user who has none. */
@RunWith(RobolectricTestRunner::class)
class TeamSelectTest {

    private lateinit var uid: String

    @Before
    fun userWithoutTeam() {
        uid = Backend.signInWithGoogle()
        Backend.completeProfile()
        // The missing club field is what routes launch here; name and is_banned must survive the
        // save.
        Backend.storeUser(mapOf("name" to "Fan", "is_banned" to false))
    }

    private fun teamSelect() = AppHost.launch().also { assertEquals(TeamSelectActivity::class.java, it.javaClass) }

    private fun Activity.shownTeams() = Rows.holders(findViewById(R.id.recyclerViewTeams))
        .map { it.itemView.findViewById<TextView>(R.id.textViewTeamSelectName).text.toString() }

    private fun Activity.tapTeam(position: Int) {
        val grid = findViewById<RecyclerView>(R.id.recyclerViewTeams)
        val row = Rows.holders(grid)[position].itemView
        // Both events share one down time and hit the same point 10 pixels inside the row's
        // top-left corner, so the grid sees a single tap.
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, row.left + 10f, row.top + 10f, 0)
            grid.dispatchTouchEvent(event)
            // Each obtained event is recycled once dispatched.
            event.recycle()
        }
    }

    private fun Activity.save() {
        findViewById<View>(R.id.floatingActionButton).performClick()
        Backend.idle()
    }

    @Test
    fun searchTapAndSaveStoresClubAndOpensMainScreen() {
        val select = teamSelect()
        // All six teams, the English ones before the Spanish.
        assertEquals(listOf("Arsenal", "Chelsea", "Liverpool", "Manchester United", "Barcelona", "Real Madrid"), select.shownTeams())

        // The search ignores case: "ar" matches the start of Arsenal and the middle of Barcelona.
        select.findViewById<SearchView>(R.id.searchViewTeamList).setQuery("ar", false)
        assertEquals(listOf("Arsenal", "Barcelona"), select.shownTeams())
        select.findViewById<SearchView>(R.id.searchViewTeamList).setQuery("real madrid", false)
        assertEquals(listOf("Real Madrid"), select.shownTeams())
        // Position 0 of the filtered list is Real Madrid.
        select.tapTeam(0)
        select.save()

        val user = await(Backend.db.collection("users").document(uid).get())!!
        // Club, id and picture come from the picked team; name and is_banned are kept.
        assertEquals(listOf("Real Madrid", "6", "teams/real_madrid.png", "Fan", false),
            listOf("club", "club_id", "club_pic", "name", "is_banned").map { user.get(it) })
        assertEquals(select.getString(R.string.team_select_success), ShadowToast.getTextOfLatestToast())
        assertEquals(TestMainactivity::class.java.name, AppHost.started()!!.component!!.className)
        assertTrue(select.isFinishing)
    }

    @Test
    fun savingWithoutSelectionAsksForTeam() {
        val select = teamSelect()
        select.save()
        assertEquals(select.getString(R.string.please_select_team_to_continue), ShadowToast.getTextOfLatestToast())
        // No club was written.
        assertEquals(null, await(Backend.db.collection("users").document(uid).get())!!.get("club"))
    }

    @Test
    fun noTeamsShowsErrorAndRetryLoadsThem() {
        val teams = Backend.db.collection("teamlist")
        // Keeps the spain data to put back later, then removes both documents so the list is
        // empty.
        val spain = await(teams.document("spain").get())!!.data!!
        await(teams.document("england").delete())
        await(teams.document("spain").delete())
        val select = teamSelect()
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.constrainLayoutError).visibility)
        assertEquals(View.GONE, select.findViewById<View>(R.id.constrainLayoutData).visibility)

        // With only spain back, retry loads its two teams and shows the data layout.
        await(teams.document("spain").set(spain))
        select.findViewById<View>(R.id.buttonRetry).performClick()
        Backend.idle()
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.constrainLayoutData).visibility)
        assertEquals(listOf("Barcelona", "Real Madrid"), select.shownTeams())
    }
}
