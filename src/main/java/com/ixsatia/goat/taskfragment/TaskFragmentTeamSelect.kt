/*
 * Does the Firestore work behind team picking. loadTeams reads every teamlist document from the
 * server and passes one flattened team list to the host. saveClub writes the chosen club onto the
 * signed-in user's users document and confirms it by reading the document back. Results reach the
 * host only through TeamListener, which onAttach takes from the host activity and onDetach clears,
 * so a reply that arrives while detached calls nothing. db is set in onCreate and must be set
 * before either call. The adapter, the full list and the selected list are only held here, for the
 * host to keep across re-creation while retainInstance keeps this instance alive.
 */
package com.ixsatia.goat.taskfragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.ixsatia.goat.adapter.TeamSelectAdapter
import com.ixsatia.goat.model.ModelMain
import com.ixsatia.goat.model.ModelTeams

class TaskFragmentTeamSelect : Fragment() {

    /**
     * Callbacks the host implements. loadTeams ends in at most one of onTeamsLoaded and
     * onTeamsUnavailable, and saveClub in at most one of onClubExists and onSaveFailed.
     */
    interface TeamListener {

        fun onTeamsLoaded(teams: ArrayList<ModelTeams>)
        fun onTeamsUnavailable()
        fun onClubExists()
        fun onSaveFailed()


    }


    private var cache : HashMap<*, *>? = null
    /**
     * Assigned in onCreate; loadTeams or saveClub before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var db: FirebaseFirestore

    /**
     * Read through getListener when each Firestore reply arrives, so a reply reaches whichever
     * host is attached at that moment.
     */
    private var listener: TeamListener? = null
    /**
     * Stays uninitialized until setAllTeams; getAllTeams before that throws, as getAdapter does
     * before setAdapter.
     */
    lateinit var arrayListFullTeams : ArrayList<ModelTeams>
    /**
     * Starts as an empty list, unlike arrayListFullTeams, so getSelectedTeams can be called before
     * any set.
     */
    private var selectedTeams : ArrayList<ModelTeams> = ArrayList()
    lateinit var adapterRecyclerViewTeamSelect: TeamSelectAdapter

    /**
     * Flattens the teams lists of every teamlist document, in query order, into one list; e.g. two
     * documents with 3 and 5 teams give 8. An empty collection and a failed read both end in
     * onTeamsUnavailable.
     */
    fun loadTeams() {

        // Source.SERVER bypasses the local cache, so when offline the read fails instead of
        // returning cached teams, and onTeamsUnavailable follows.
        db.collection("teamlist")
                .get(Source.SERVER)
                .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {

                    override fun onSuccess(querySnapshot: QuerySnapshot) {

                        if (querySnapshot.size() > 0) {

                            val teams: ArrayList<ModelTeams> = ArrayList()

                            for (document in querySnapshot) {

                                if (document != null) {

                                    // toObject maps the document's fields onto ModelMain, and its
                                    // teams field supplies this document's share of the list.
                                    val main: ModelMain = document.toObject(ModelMain::class.java)
                                    val teamList = main.teams

                                    // Every document is expected to carry a team list.
                                    teams.addAll(teamList!!)

                                }
                            }

                            // The result is only passed on; arrayListFullTeams is not filled here.
                            getListener()?.onTeamsLoaded(teams)

                        } else {

                            getListener()?.onTeamsUnavailable()

                        }

                    }


                })
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {

                        // The error goes only to the debug log; the host learns just that teams
                        // are unavailable.
                        Log.d("tag", "Error getting documents: ", exception)
                        getListener()?.onTeamsUnavailable()

                    }
                })


    }

    /**
     * Writes club, club_pic and club_id to the signed-in user's document, then reads it back.
     * onClubExists fires only if all three fields read back non-empty, so an empty pic, like any
     * failure in either step, ends in onSaveFailed.
     */
    fun saveClub(name: String, pic: String, teamId: String) {

        // update merges these three fields into the existing user document and fails if that
        // document does not exist, which ends in onSaveFailed.
        val data: MutableMap<String, Any> = HashMap()
        data["club"] = name
        data["club_pic"] = pic
        data["club_id"] = teamId

        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // With nobody signed in this is the text "null", so that document id is used.
        val userStr = user?.uid.toString()

        db.collection("users")
                .document("$userStr")
                .update(data)
                .addOnSuccessListener(object : OnSuccessListener<Void> {
                    // The read-back starts only after the update has succeeded, so it reads the
                    // server copy that already holds the new fields.
                    override fun onSuccess(result: Void?) {

                        // Reads the user back to confirm the club was stored.
                        db.collection("users")
                        .document("$userStr")
                        .get(Source.SERVER)
                        .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot?> {
                            override fun onSuccess(document: DocumentSnapshot?) {

                                // A null snapshot also counts as a failed save.
                                if (document != null) {

                                    // getString gives null for a missing field, so a missing field
                                    // and an empty string are treated alike.
                                    val clubEmpty = document.getString("club").isNullOrEmpty()
                                    val clubIdEmpty = document.getString("club_id").isNullOrEmpty()
                                    val clubPicEmpty = document.getString("club_pic").isNullOrEmpty()

                                    if (clubEmpty || clubIdEmpty || clubPicEmpty) {

                                        getListener()?.onSaveFailed()

                                    } else {

                                        getListener()?.onClubExists()

                                    }

                                } else {

                                    getListener()?.onSaveFailed()

                                }
                            }

                        })
                        .addOnFailureListener(object : OnFailureListener {
                            override fun onFailure(exception: Exception) {

                                getListener()?.onSaveFailed()

                            }
                        })



                    }

                })
                .addOnFailureListener(object : OnFailureListener {
                    // Reached when the update itself fails, for example when the users document
                    // for userStr does not exist; the read-back never runs.
                    override fun onFailure(e: Exception) {

                        getListener()?.onSaveFailed()

                    }
                })

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity must implement TeamListener; otherwise this cast throws
        // ClassCastException.
        listener = context as TeamListener

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Keeps this instance, with db and the held lists, across activity re-creation, while
        // onAttach and onDetach still run and move the listener to the new activity.
        retainInstance = true

        db = FirebaseFirestore.getInstance()

    }

    override fun onDetach() {

        super.onDetach()

        // After this, replies to requests still in flight are ignored rather than delivered to the
        // old activity.
        listener = null

    }

    fun clearCache() {

        cache?.clear()

    }

    override fun onDestroyView() {

        super.onDestroyView()

        clearCache()

    }

    fun getAdapter() : TeamSelectAdapter {

        return adapterRecyclerViewTeamSelect

    }

    fun setAdapter(adapterRecyclerViewTeamSelect: TeamSelectAdapter) {

        this.adapterRecyclerViewTeamSelect = adapterRecyclerViewTeamSelect

    }

    fun getSelectedTeams() : ArrayList<ModelTeams> {

        return selectedTeams

    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes by the caller show through
     * getSelectedTeams.
     */
    fun setSelectedTeams(arrayList : ArrayList<ModelTeams>) {

        selectedTeams = arrayList

    }

    fun getAllTeams() : ArrayList<ModelTeams> {

        return arrayListFullTeams

    }

    fun setAllTeams(arrayList: ArrayList<ModelTeams>) {

        arrayListFullTeams = arrayList

    }

    /**
     * Nullable: every callback site uses ?., so while no host is attached the callback is skipped.
     */
    fun getListener() : TeamListener? {

        return listener

    }

}
