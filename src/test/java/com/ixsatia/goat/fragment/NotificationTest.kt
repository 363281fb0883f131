/*
 * Covers the notifications tab, push messages and FCM tokens. Tests write notification documents
 * under users/{uid}/notifications, launch the main screen and switch tabs, then read each row as
 * its text or, when it has no text view, as its holder's class name. Push messages go straight to
 * a newly created MyFirebaseMessagingService through onMessageReceived. The test then checks the
 * system notification, its content intent, the count in Global.instance and the badge on the
 * bottom bar. Each test first signs in a user with a team, and main is replaced whenever the main
 * screen is launched again.
 */
package com.ixsatia.goat.fragment

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Timestamp
import com.google.firebase.messaging.RemoteMessage
import com.ixsatia.goat.AppHost
import com.ixsatia.goat.Backend
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import com.ixsatia.goat.activity.CommentActivity
import com.ixsatia.goat.activity.ProfileActivity
import com.ixsatia.goat.activity.ReplyActivity
import com.ixsatia.goat.activity.ShowPostActivity
import com.ixsatia.goat.activity.TestMainactivity
import com.ixsatia.goat.adapter.NotificationAdapter
import com.ixsatia.goat.fcm.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The notifications tab, push messages with their system notification and badge, and FCM tokens. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var uid: String
    private lateinit var main: Activity
    /**
     * A getter, so the manager is looked up from the application each time it is read.
     */
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun signIn() {
        uid = Backend.signInWithTeam()
    }

    /** A notification as the backend writes it for this user. */
    private fun notification(id: String, seconds: Long, type: Int) = Backend.await(
        Backend.db.collection("users/$uid/notifications").document(id).set(mapOf("notification" to id, "type" to type,
            "post_id" to "p1", "comment_id" to "c1", "reply_id" to "r1", "from_user_id" to "ann", "time" to Timestamp(seconds, 0))))

    private fun selectTab(id: Int) {
        // Setting selectedItemId runs the bottom bar's navigation the way a tap does, and idle
        // lets the tab's first load finish.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        Backend.idle()
    }

    private fun openNotifications(): RecyclerView {
        main = AppHost.launch()
        selectTab(R.id.navigation_notifications)
        return main.findViewById(R.id.recyclerViewNotification)
    }

    private fun shown(list: RecyclerView) = Rows.holders(list).map {
        // A row without textViewNotification, such as the empty row, is shown by its holder's
        // class name instead.
        it.itemView.findViewById<TextView?>(R.id.textViewNotification)?.text?.toString() ?: it.javaClass.simpleName
    }

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("goat@fcm").setData(mapOf(*data)).build())

    /** The badges shown on the notifications tab. */
    private fun badge() = ((main.findViewById<BottomNavigationView>(R.id.nav_view).getChildAt(0) as BottomNavigationMenuView)
        .getChildAt(3) as ViewGroup).let { tab -> (0 until tab.childCount).map { tab.getChildAt(it) } }
        .filter { it.id == R.id.text && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

    @Test
    fun notificationsNewestFirstOpenWhatTheyTellOf() {
        notification("liked your post", 1001, 1); notification("commented", 1002, 2); notification("replied", 1003, 3)
        val list = openNotifications()
        assertEquals(listOf("replied", "commented", "liked your post"), shown(list))
        val expected = listOf(ShowPostActivity::class.java to listOf("postId" to "p1"),
            CommentActivity::class.java to listOf("id" to "p1", "commentId" to "c1"), ReplyActivity::class.java to listOf("comment_id" to "c1"))
        // Rows are newest first, so reversing them pairs type 1 with ShowPostActivity, type 2 with
        // CommentActivity and type 3 with ReplyActivity. Each target reads its own extra keys:
        // CommentActivity gets id and commentId, while ReplyActivity gets comment_id.
        for ((row, target) in Rows.holders(list).reversed().zip(expected)) {
            row.itemView.findViewById<View>(R.id.constraintLayoutNotification).performClick()
            val started = AppHost.started()!!
            assertEquals(target.first.name, started.component!!.className)
            target.second.forEach { (key, value) -> assertEquals(value, started.getStringExtra(key)) }
        }
        // Tapping the sender's picture opens that sender's profile rather than the post.
        Rows.holders(list)[0].itemView.findViewById<View>(R.id.imageViewNotification).performClick()
        AppHost.started()!!.let {
            assertEquals(ProfileActivity::class.java.name, it.component!!.className); assertEquals("ann", it.getStringExtra("user_id"))
        }
    }

    @Test
    fun notificationsRefreshAndPage() {
        for (i in 1..22) notification("n$i", 1000L + i, 1)
        val list = openNotifications()
        // Twenty-two notifications, but the first page holds twenty.
        assertEquals(20, (list.adapter as NotificationAdapter).itemCount)
        Rows.holders(list) // reaching the end asks for the next page
        Backend.idle()
        // Reaching the end of the list adds the other two in time order, so all 22 show newest
        // first.
        assertEquals((22 downTo 1).map { "n$it" }, shown(list))
        notification("newest", 2000, 1)
        Rows.refresh(main.findViewById(R.id.swipeRefreshNotification))
        // A pull to refresh brings the notification written after opening to the top.
        assertEquals("newest", shown(list)[0])
    }

    @Test
    fun theTabRestoredAfterTheAppWasEndedLoadsItsNotificationsAgain() {
        notification("n1", 1001, 1)
        // Runs twice: once with the activity ended before the tab's first load finishes, and once
        // after it. In both cases the restored tab must load and show the notification again.
        for (loaded in listOf(false, true)) {
            val ended = Robolectric.buildActivity(TestMainactivity::class.java).setup()
            Backend.idle()
            ended.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
            if (loaded) Backend.idle()
            val saved = Bundle()
            // Drives pause, stop, save and destroy as when the system ends the activity, and the
            // saved bundle goes to a new activity's setup.
            ended.pause().stop().saveInstanceState(saved).destroy()
            main = Robolectric.buildActivity(TestMainactivity::class.java).setup(saved).get()
            Backend.idle()
            assertEquals(listOf("n1"), shown(main.findViewById(R.id.recyclerViewNotification)))
        }
    }

    @Test
    fun noNotificationsShowTheEmptyRow() {
        assertEquals(listOf("NoNotificationViewHolder"), shown(openNotifications()))
    }

    @Test
    fun pushMessageCountsShowsOnTheBadgeAndOpensWhatItTellsOf() {
        push("post_id" to "p1", "notification" to "Ann liked your post", "type" to "1")
        // One push with both a post id and a text adds one to the count.
        assertEquals(1, Global.instance.notificationCount)
        // single() also fails if more than one system notification is showing.
        val shown = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Ann liked your post", shadowOf(shown).contentText)
        shadowOf(shown.contentIntent).savedIntent.let {
            assertEquals(ShowPostActivity::class.java.name, it.component!!.className); assertEquals("p1", it.getStringExtra("postId"))
        }
        // Types 2 and 3 put the same ids under different keys: commentId and id for
        // CommentActivity, comment_id and postId for ReplyActivity.
        for ((type, target) in listOf("2" to CommentActivity::class.java, "3" to ReplyActivity::class.java)) {
            push("post_id" to "p2", "notification" to "reply", "type" to type, "comment_id" to "c2")
            // single() after each push shows the new push replaced the earlier system notification
            // rather than adding another.
            shadowOf(shadowOf(notificationManager).allNotifications.single().contentIntent).savedIntent.let {
                assertEquals(target.name, it.component!!.className)
                assertEquals("c2", it.getStringExtra(if (type == "2") "commentId" else "comment_id"))
                assertEquals("p2", it.getStringExtra(if (type == "2") "id" else "postId"))
            }
        }
        main = AppHost.launch()
        // Three counted pushes so far, so the badge reads 3.
        assertEquals(listOf("3"), badge())
        // Ninety-seven more pushes make 100, which the badge shows as 99+.
        repeat(97) { push("post_id" to "p1", "notification" to "more") }
        main = AppHost.launch()
        assertEquals(listOf("99+"), badge())
        selectTab(R.id.navigation_notifications)
        // Opening the tab resets the count to zero, hides the badge and clears the system
        // notifications.
        assertEquals(0, Global.instance.notificationCount)
        assertEquals(emptyList<String>(), badge())
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun aPushForAnotherPostOpensThatPost() {
        push("post_id" to "p1", "notification" to "Ann liked your post", "type" to "1")
        push("post_id" to "p2", "notification" to "Bob liked your post", "type" to "1")
        // The later push replaces the earlier one, and its intent carries the new post id.
        assertEquals("p2", shadowOf(shadowOf(notificationManager).allNotifications.single().contentIntent).savedIntent.getStringExtra("postId"))
    }

    @Test
    fun aPushWithoutPostOrTextShowsNothingAndAnUnreadableTypeOpensTheMainScreen() {
        // A push without a post id and one without a text are both dropped: nothing is counted and
        // nothing is shown.
        push("notification" to "no post")
        push("post_id" to "p1")
        assertEquals(0, Global.instance.notificationCount)
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        // An unknown type still shows a notification, but its intent opens TestMainactivity.
        push("post_id" to "p1", "notification" to "odd", "type" to "x")
        assertEquals(TestMainactivity::class.java.name,
            shadowOf(shadowOf(notificationManager).allNotifications.single().contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun aNewTokenIsStoredOnMyUserKeepingTheRest() {
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-2")
        Backend.idle()
        // The expected document is the stored team fields plus the name and the new token, so no
        // other field may be lost or added.
        assertEquals(Backend.team + mapOf("name" to "Fan", "fcm_token" to "token-2"),
            Backend.await(Backend.db.collection("users").document(uid).get())!!.data)
    }
}
