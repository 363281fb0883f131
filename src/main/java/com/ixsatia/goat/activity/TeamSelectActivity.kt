package com.ixsatia.goat.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds
import com.ixsatia.goat.adapter.TeamSelectAdapter
import com.ixsatia.goat.taskfragment.TaskFragmentTeamSelect
import com.ixsatia.goat.gesture.RecyclerItemClickListener
import com.ixsatia.goat.model.ModelTeams

/**
 * Activity that allows user to select their team
 */
class TeamSelectActivity : AppCompatActivity(), TaskFragmentTeamSelect.TeamListener {
    //Headless or non-UI fragment handles all business logic of this activity
    lateinit var taskFragment: TaskFragmentTeamSelect

    //displayedTeams - contains teams displayed in the RecyclerView
    //allTeams - contains all loaded teams
    //adapter - adapter that populates teams inside RecyclerView
    lateinit var displayedTeams: ArrayList<ModelTeams>
    lateinit var allTeams: ArrayList<ModelTeams>
    lateinit var adapter: TeamSelectAdapter

    //saving - important to know that we are currently saving in cases when we we have to reattach fragment to this activity i.e on screen rotations
    var saving: Boolean = false
    var state:Int = 0
    val loadingState = 1
    private val errorState = 2
    private val dataState = 3

    /**
     * Fragment tag for this fragment
     */
    private val fragmentTag = "tagteamslectfrag"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_select)

        supportActionBar?.setTitle("Select your team")
        supportActionBar?.hide()

        //If teamsFragment does not exist start new
        val fm = supportFragmentManager
        // On recreation the fragment manager restores the fragment under this tag, so a new one is
        // added only on first creation; adding another would give two fragments with the same tag.
        if (fm.findFragmentByTag(fragmentTag) == null) {
            //Create a new headless fragment
            val fragment = TaskFragmentTeamSelect()

            // Add the fragment under its tag
            val ft = fm.beginTransaction()
            ft.add(fragment, fragmentTag)
            ft.commitNow()
        }

        //Find teamsFragment
        taskFragment = fm.findFragmentByTag(fragmentTag) as TaskFragmentTeamSelect


        val recyclerViewTeams = findViewById<RecyclerView>(ViewIds.recyclerViewTeams)

        //Use a grid manager with 3 columns
        recyclerViewTeams.layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)

        // After recreation the lists and adapter come from the fragment, where onSaveInstanceState
        // left them. This way the adapter keeps the same list objects as displayedTeams.
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("state")
            saving = savedInstanceState.getBoolean("isSaving")
            displayedTeams = taskFragment.getSelectedTeams()
            allTeams = taskFragment.getAllTeams()
            adapter = taskFragment.getAdapter()
        } else {
            state = loadingState
            saving = false
            // The adapter is built over this list. Loading and filtering change it in place, and
            // it is never reassigned, otherwise notifyDataSetChanged would refresh a list the
            // adapter no longer shows.
            displayedTeams = ArrayList()
            allTeams = ArrayList()
            adapter = TeamSelectAdapter(displayedTeams)
            //Start loading allTeams
            taskFragment.loadTeams()
        }

        //When retry button is tapped, retry fetching allTeams
        findViewById<Button>(ViewIds.buttonRetry).setOnClickListener {
            state = loadingState
            updateViewStates()
            taskFragment.loadTeams()

        }

        if (adapter == null) {
            adapter = TeamSelectAdapter(displayedTeams)
        }

        recyclerViewTeams.adapter = adapter
        recyclerViewTeams.addOnItemTouchListener(RecyclerItemClickListener(this, object : RecyclerItemClickListener.ItemClickListener{
            override fun onItemClick(v:View, position:Int) {
                //A single team is allowed to be selected
                var i = 0

                // position indexes displayedTeams, which may be filtered, so the loop walks that
                // list rather than allTeams.
                for (team in displayedTeams) {
                    //In case another team was earlier selected deselect it
                    if (team.isSelected)
                        team.isSelected = false

                    //If position matches team at this position
                    if (i == position) {
                        //Make sure all teams are deselected and only select the clicked one
                        allTeams.forEach {
                            it.isSelected = false
                            }
                        team.isSelected = true
                        }

                    i++
                }

                //Notify adapter of changes in data
                adapter.notifyDataSetChanged()

            }}))

        //Bind `SearchView` with onQueryTextListener to change displayed teams based on user entry
        findViewById<SearchView>(ViewIds.searchViewTeamList).setOnQueryTextListener(object : SearchView.OnQueryTextListener{

            override fun onQueryTextChange(newText: String): Boolean {
                filterTeams(newText)
                // Returning false leaves default handling to the SearchView.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                filterTeams(query)
                return false
            }

        })

        //When user completes team selection and clicks on this button
        findViewById<Button>(ViewIds.floatingActionButton).setOnClickListener{
            // -1 means no displayed team is selected; a selected team hidden by the filter does
            // not count.
            var foundPosition = -1

            for ((i, team) in displayedTeams.withIndex()) {
                if (team.isSelected) {
                    foundPosition = i
                    break
                }
            }

            if (foundPosition == -1) {
                Toast.makeText(Global.instance, getString(R.string.please_select_team_to_continue), Toast.LENGTH_SHORT).show()
            } else {
                val userTeam = displayedTeams[foundPosition]
                // Set before updateViewStates so the button and list are hidden while saving,
                // which blocks a second save. It is also kept in the bundle across rotation.
                saving = true
                updateViewStates()

                //Save the selected club
                taskFragment.saveClub(userTeam.name, userTeam.pic, userTeam.team_id)
            }

        }

        updateViewStates()
    }

    override fun onSaveInstanceState(outState:Bundle) {
        super.onSaveInstanceState(outState)

        // Only the two flags go in the bundle; the lists and adapter are handed to the fragment
        // below.
        outState.putInt("state", state)
        outState.putBoolean("isSaving", saving)

        //Keep references to all created references so we don't create them again
        taskFragment.setSelectedTeams(displayedTeams)
        taskFragment.setAllTeams(allTeams)
        taskFragment.setAdapter(adapter)
    }

    /**
     * @param teamsList list of all loaded teams
     */
    override fun onTeamsLoaded(teamsList: ArrayList<ModelTeams>) {
        // Filled in place to keep the adapter's list reference. This also resets any active
        // filter, so all loaded teams are shown.
        allTeams.clear()
        allTeams.addAll(teamsList)
        displayedTeams.clear()
        displayedTeams.addAll(teamsList)
        adapter.notifyDataSetChanged()

        Toast.makeText(this, "Select your team", Toast.LENGTH_LONG).show()
        state = dataState
        updateViewStates()
    }

    /**
     * Filter teams displayed in `RECYCLERVIEW-TEAMS` as per entry in `SEARCHVIEW-TEAMS`
     * @param clubName club name entered by user in the team search view
     */
    fun filterTeams(clubName: String) {
        // An empty query shows every loaded team.
        if (clubName == "") {
            displayedTeams.clear()
            displayedTeams.addAll(allTeams)
        } else {
            //New array list to contain searched teams
            val newTeams = ArrayList<ModelTeams>()

            for (team in allTeams) {
                // A team matches when its name contains the query, ignoring case. For example,
                // "ars" matches "Arsenal".
                if (team.name.contains(clubName, ignoreCase = true))
                    newTeams.add(team)
            }

            //Remove all old items from display adapter and add only new ones
            displayedTeams.clear()
            displayedTeams.addAll(newTeams)
        }
        //Reflect changes in the adapter and on the UI.
        adapter.notifyDataSetChanged()

    }

    /**
     * Shows the loading, error or data layout for the current state and the saving views while saving
     */
    fun updateViewStates() {
        if (state == loadingState) {
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutLoading).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutData).visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutError).visibility = View.GONE
        } else if (state == errorState) {
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutLoading).visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutData).visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutError).visibility = View.VISIBLE
        } else if (state == dataState) {
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutLoading).visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutData).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutError).visibility = View.GONE
        } else {
            // Any other state value, such as the initial 0, falls back to the error layout.
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutLoading).visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutData).visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.constrainLayoutError).visibility = View.VISIBLE
        }
        // The saving views are independent of the loading, error or data state and are applied
        // after it.
        if (saving) {
            findViewById<ProgressBar>(ViewIds.progressBarSaving).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.textViewSaving).visibility = View.VISIBLE
            findViewById<Button>(ViewIds.floatingActionButton).visibility = View.GONE
            findViewById<SearchView>(ViewIds.searchViewTeamList).visibility = View.GONE
            findViewById<RecyclerView>(ViewIds.recyclerViewTeams).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(ViewIds.progressBarSaving).visibility = View.GONE
            findViewById<TextView>(ViewIds.textViewSaving).visibility = View.GONE
            findViewById<Button>(ViewIds.floatingActionButton).visibility = View.VISIBLE
            findViewById<SearchView>(ViewIds.searchViewTeamList).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.recyclerViewTeams).visibility = View.VISIBLE
        }
    }

    override fun onTeamsUnavailable() {
        state = errorState
        updateViewStates()
    }

    override fun onClubExists() {
        Toast.makeText(Global.instance, getString(R.string.team_select_success), Toast.LENGTH_LONG).show()
        //Since club is saved navigate user to main activity
        val intent = Intent(this, TestMainactivity::class.java)
        startActivity(intent)
        // Finishing keeps the back button from returning to team selection.
        this@TeamSelectActivity.finish()
    }

    override fun onSaveFailed() {
        // Clearing saving shows the list and button again so the user can retry.
        saving = false
        updateViewStates()
        Toast.makeText(Global.instance, getString(R.string.team_select_failed_try_again), Toast.LENGTH_SHORT).show()
    }
}
