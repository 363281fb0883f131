/*
 * Shows a fixed two-row chat list, Global and Team, and opens ChatActivity with a type extra when
 * a row is tapped. onAttach requires the host to implement ChatListListener and sets the attached
 * flag. onViewCreated wires the layout manager and adapter onto the recycler view and then calls
 * loadChats, which fills the list only while attached. retainInstance keeps the fragment and its
 * list across configuration changes, so view setup runs again on the retained instance.
 */
package com.ixsatia.goat.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.ixsatia.goat.R
import com.ixsatia.goat.ViewIds
import com.ixsatia.goat.activity.ChatActivity
import com.ixsatia.goat.activity.TestMainactivity
import com.ixsatia.goat.adapter.ChatListAdapter
import com.ixsatia.goat.model.ModelChatList

class ChatListFragment : Fragment() {
    /**
     * Guards loadChats; true between onAttach and onDetach.
     */
    private var attached = false

    /**
     * Interface the host activity must implement.
     */
    interface ChatListListener {

    }

    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: ChatListAdapter
    lateinit var layoutManager: LinearLayoutManager

    private val chats: MutableList<ModelChatList> = mutableListOf()


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("test", "test")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // activity!! throws if the fragment is not attached to an activity.
        layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        this.view?.findViewById<RecyclerView>(ViewIds.recyclerViewChatList)?.layoutManager = layoutManager
        // The cast throws ClassCastException unless the host is TestMainactivity.
        adapter = ChatListAdapter(chats, (activity as TestMainactivity))
        this.view?.findViewById<RecyclerView>(ViewIds.recyclerViewChatList)?.adapter = adapter

        (this.view?.findViewById<RecyclerView>(ViewIds.recyclerViewChatList)?.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        adapter.setClickListener(object : ChatListAdapter.ItemClickListener{
            override fun onItemClick(id: String) {
                // Id "1" opens the team chat with type "1"; "0" and any other id open type "0".
                if (id.equals("0")){
                    val intent = Intent(activity!!, ChatActivity::class.java)
                    intent.putExtra("type","0")
                    activity!!.startActivity(intent)
                }else if (id.equals("1")){
                    val intent = Intent(activity!!, ChatActivity::class.java)
                    intent.putExtra("type","1")
                    activity!!.startActivity(intent)
                }else{
                    val intent = Intent(activity!!, ChatActivity::class.java)
                    intent.putExtra("type","0")
                    activity!!.startActivity(intent)
                }
            }
        })
        loadChats()
    }
    /**
     * Clearing first keeps the list at exactly two rows when the view is recreated on a retained
     * instance.
     */
    private fun loadChats(){
        if(!attached) return
        val list = ModelChatList("0", "Global","Chat with fans around world")
        val list2 = ModelChatList("1", "Team","Chat with your team fans")
        chats.clear()
        chats.add(list)
        chats.add(list2)
        adapter.notifyDataSetChanged()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails early if the host does not implement ChatListListener.
        context as ChatListListener
        attached = true
    }

    override fun onDetach() {
        super.onDetach()
        attached = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_chat_list, container, false)
    }

     override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because the instance survives recreation, fields like chats persist while onViewCreated
        // builds a new adapter each time.
        retainInstance = true
    }
}
