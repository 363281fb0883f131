/*
 * Main screen that hosts the bottom navigation tabs and routes the user elsewhere when their
 * account state does not allow this screen. On create it sends signed-out users to login.
 * Otherwise it attaches a view-less TaskFragmentMain, found by tag, which reports back through the
 * listener methods implemented here. The teamSelectDone flag is saved across recreation and
 * decides whether the navigation bar is shown, wired to the nav controller, and how back presses
 * behave. Empty-content callbacks from the tab fragments switch tabs through selectTab, and the
 * notification badge is redrawn from the count held in Global.
 */
package com.ixsatia.goat.activity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.fragment.ChatListFragment
import com.ixsatia.goat.fragment.GlobalChatFragment
import com.ixsatia.goat.fragment.MyTeamChatFragment
import com.ixsatia.goat.fragment.NewsFeedFragment
import com.ixsatia.goat.fragment.NotificationFragment
import com.ixsatia.goat.fragment.ProfileFragment
import com.ixsatia.goat.taskfragment.TaskFragmentMain

class TestMainactivity : AppCompatActivity(), TaskFragmentMain.UserDataListener, GlobalChatFragment.EmptyCommentsListener, MyTeamChatFragment.EmptyCommentsListener, ProfileFragment.EmptyListListener, NewsFeedFragment.FeedListener, NotificationFragment.NotificationEmptyListener, ChatListFragment.ChatListListener {
	override fun onEmpty() {
		// Selecting the notification tab also resets the shared count and redraws the badge.
		selectTab(notificationTag)
	}

	override fun onNoTeam() {
		val intent = Intent(this, TeamSelectActivity::class.java)
		startActivity(intent)
		finish()
	}


	/**
	 * The flag must be set before updateNavVisibility, which shows the bar and wires it to the nav
	 * controller only when the flag is true.
	 */
	override fun onTeamFound() {
		taskFragmentMain.syncUserData()
		teamSelectDone = true
		selectTab(newsFeedTag)
		updateNavVisibility()
	}

	override fun onSupportNavigateUp() : Boolean {
		// This calls the inherited back handling directly, so it skips the tab-based rules in this
		// class's onBackPressed.
		super.onBackPressed()
		return false
	}

	// Fallback navigate-up listener that never handles the event.
	object AlwaysFalseCallback : () -> Boolean {
		override fun invoke() : Boolean {
			return false
		}
	}

	/**
	 * This is assigned in onCreate, so callbacks that use it must not run before onCreate.
	 */
	lateinit var taskFragmentMain: TaskFragmentMain
	/**
	 * True once a team is known. It is written to and read from the saved state under
	 * "isTeamSelectDone".
	 */
	private var teamSelectDone = false
	/**
	 * This tag is used to look up the headless task fragment. The other tags below only act as
	 * keys for selectTab.
	 */
	private val mainFragmentTag = "tagmainfrag"
	private val newsFeedTag = "newsffe"
	private val profileTag = "prfo"
	private val globalChatTag = "glbl"
	private val notificationTag = "notification"


	/**
	 * Each known tag maps to one menu item id, and setting selectedItemId lets the bar navigate
	 * once setupNavigation has linked it. A tag not listed here does nothing, and a missing view
	 * is skipped through the safe call.
	 */
	fun selectTab(tag : String) {
		if (tag == newsFeedTag) {
			findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_newsfeed
		} else if (tag == notificationTag) {
			findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_notifications
			Global.instance.resetNotificationCount()
			updateNotificationBadge()
		} else if (tag == globalChatTag) {
			findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_chat
		} else if (tag == profileTag) {
			findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_profile
		}
	}

	/**
	 * The badge is placed on the item at index 3 of the menu view, which is the first child of the
	 * bottom bar. For example, a count of 150 shows "99+", 42 shows "42", and zero inflates the
	 * hidden variant and clears the app's posted notifications.
	 */
	fun updateNotificationBadge() {
		val notificationCount = Global.instance.notificationCount
		var badgeText : TextView? = null
		if (notificationCount == 0) {
			val menuView = findViewById<BottomNavigationView>(R.id.nav_view).getChildAt(0) as BottomNavigationMenuView
			val itemView = menuView.getChildAt(3) as BottomNavigationItemView
			// The badge of the previous call is removed first, so badges do not stack up.
			itemView.findViewById<View>(R.id.text)?.let { itemView.removeView(it) }
			val badge = LayoutInflater.from(this)
				.inflate(R.layout.notification_badge_no, itemView, true)
			// Inflating with attachToRoot true returns itemView itself, so this lookup finds the
			// text view that was just added to it.
			badgeText = badge?.findViewById<View>(R.id.text) as TextView
			badgeText?.visibility = TextView.GONE
			val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.cancelAll()
		} else {
			val menuView = findViewById<BottomNavigationView>(R.id.nav_view).getChildAt(0) as BottomNavigationMenuView
			val itemView = menuView.getChildAt(3) as BottomNavigationItemView
			itemView.findViewById<View>(R.id.text)?.let { itemView.removeView(it) }
			val badge = LayoutInflater.from(this)
				.inflate(R.layout.notification_badge, itemView, true)
			badgeText = badge?.findViewById<View>(R.id.text) as TextView
			badgeText?.visibility = TextView.VISIBLE
			if (notificationCount > 99) {
				badgeText?.text = "99+"
			} else {
				badgeText?.text = notificationCount.toString()
			}
		}
	}


	fun updateNavVisibility() {
		if (teamSelectDone) {
			// The bottom bar is a FrameLayout subclass, so it can be looked up with this type.
			val nav = findViewById<FrameLayout>(R.id.nav_view)
			nav.visibility = FrameLayout.VISIBLE
			// Each call that shows the bar runs setupNavigation again.
			setupNavigation()
		} else {
			val nav = findViewById<FrameLayout>(R.id.nav_view)
			nav.visibility = FrameLayout.GONE
		}
	}

	fun setupNavigation() {
		val navView: BottomNavigationView = findViewById(R.id.nav_view)
		// Passing each menu ID as a set of Ids because each
		// menu should be considered as top level destinations.
		val navController = findNavController(R.id.nav_host_fragment)
		val appBarConfiguration = AppBarConfiguration.Builder(
			setOf(
				R.id.navigation_newsfeed,
				R.id.navigation_chat,
				R.id.navigation_profile,
				R.id.navigation_notifications
			)).setFallbackOnNavigateUpListener { AlwaysFalseCallback() }.build()
		setupActionBarWithNavController(navController, appBarConfiguration)
		navView.setupWithNavController(navController)
		// Arriving at the notifications destination clears the count in the same way as selectTab.
		// Every destination change expands the app bar again, which undoes the collapse done in
		// onNewPostButtonShown.
		navController.addOnDestinationChangedListener { _, destination, arguments ->
			if (destination.id == R.id.navigation_notifications) {
				Global.instance.resetNotificationCount()
				updateNotificationBadge()
			}
			val appbar = findViewById<AppBarLayout>(R.id.appbar)
			if (appbar != null) {
				appbar.setExpanded(true, true)
			}
		}
	}

	override fun onEmailNotVerified() {
		// Each redirect like this one finishes this activity, so going back does not return to the
		// main screen.
		val intent = Intent(this, EmailVerificationActivity::class.java)
		startActivity(intent)
		finish()
	}

	override fun onNotLoggedIn() {
		val intent = Intent(this, SetupProfActivity::class.java)
		startActivity(intent)
		finish()
	}

	override fun onBanned() {
		val intent = Intent(this, BanActivity::class.java)
		startActivity(intent)
		finish()
	}

	override fun onCommentsEmpty() {
		selectTab(globalChatTag)
	}

	override fun onFeedEmpty() {
		selectTab(newsFeedTag)
	}

	override fun onNewPostButtonShown() {
		// Collapses the app bar with animation. It expands again on the next destination change.
		val appbar = findViewById<AppBarLayout>(R.id.appbar)
		if (appbar != null) {
			appbar.setExpanded(false, true)
		}
	}

	override fun onEmptyComments() {
		selectTab(globalChatTag)
	}

	override fun onEmptyList() {
		selectTab(profileTag)
	}

	override fun onBackPressed() {
		// With a team selected, back on a chat tab or on the news feed uses the default behaviour,
		// while back on any other tab returns to the news feed. Without a team, the default always
		// applies.
		if (teamSelectDone && (
			(findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId == R.id.navigation_team_chat) ||
			(findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId == R.id.navigation_global_chat) ||
			(findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId == R.id.navigation_chat))
		) {
			super.onBackPressed()
			return
		}
		else if (teamSelectDone &&
			(findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId == R.id.navigation_newsfeed)) {
			super.onBackPressed()
			return
		}
		else if (teamSelectDone) {
			selectTab(newsFeedTag)
		}
		else {
			super.onBackPressed()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The theme is set before setContentView so the inflated layout uses the no-action-bar
		// style.
		setTheme(R.style.AppTheme_NoActionBar)
		setContentView(R.layout.activity_test_mainactivity)
		findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)
		setSupportActionBar(findViewById(R.id.toolbar))
		var firebaseAuth = FirebaseAuth.getInstance()
		// Signed-out users leave before the task fragment is added, so taskFragmentMain stays
		// unset on this path.
		if (firebaseAuth.currentUser == null) {
			val intent = Intent(this, LoginActivity::class.java)
			startActivity(intent)
			finish()
			return
		}
		val fm = supportFragmentManager
		// find the retained fragment on activity restarts
		if (fm.findFragmentByTag(mainFragmentTag) == null) {
			val ft = fm.beginTransaction()
			ft.add(TaskFragmentMain(), mainFragmentTag)
			// commitNow makes the fragment findable by the lookup on the next line.
			ft.commitNow()
		}
		taskFragmentMain = fm.findFragmentByTag(mainFragmentTag)
			as TaskFragmentMain
		if (savedInstanceState != null) {
			teamSelectDone = savedInstanceState.getBoolean("isTeamSelectDone")
		} else {
			teamSelectDone = false
		}
		// Membership is checked only on a fresh start. After recreation, the restored flag decides
		// visibility without asking again.
		if (savedInstanceState == null) {
			taskFragmentMain.checkTeamMembership()
		}
		// The bar is hidden or shown before the first badge draw.
		updateNavVisibility()
		updateNotificationBadge()
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)

		Log.d("tag", "intent null ${intent == null}")

		// Only an "action" extra that contains "refreshProfile" switches to the profile tab. Any
		// other value is only logged.
		if (intent != null &&  intent.getStringExtra("action") != null) {
			if (intent.getStringExtra("action").contains("refreshProfile")) {
				Log.d("tag", "replaceFragmentSafely refreshProfile")
				selectTab(profileTag)
			} else {
				Log.d("tag", "else refreshProfile")
			}
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// The key matches the one read in onCreate.
		outState.putBoolean("isTeamSelectDone", teamSelectDone)
	}


}
