package com.ixsatia.goat.adapter

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import com.ixsatia.goat.model.ModelGroupChat
import com.ixsatia.goat.model.ModelPost
import com.ixsatia.goat.model.ModelProfile
import com.ixsatia.goat.model.ModelProfileDetail
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Each kind of row gets its own holder and layout, bound in a RecyclerView as the screens do. */
@RunWith(RobolectricTestRunner::class)
class FeedAdaptersTest {

    private lateinit var recycler: RecyclerView
    private val link = "https://example.com/match-report"

    @Before
    fun setUp() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        recycler = RecyclerView(activity)
        recycler.layoutManager = LinearLayoutManager(activity)
        activity.setContentView(recycler)
    }

    /** Lays out a list tall enough for every row, so each one is created and bound on screen. */
    private fun bindAll(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>): List<RecyclerView.ViewHolder> {
        recycler.adapter = adapter
        return Rows.holders(recycler)
    }

    private fun assertKinds(expected: List<String>, holders: List<RecyclerView.ViewHolder>) =
        assertEquals(expected, holders.map { it.javaClass.simpleName })

    /** The preview is filled in the background; waits for its title to reach the row. */
    private fun assertPreviewTitle(holder: RecyclerView.ViewHolder) {
        val title = holder.itemView.findViewById<TextView>(R.id.tv_preview_title)
        Rows.waitFor { title.text.toString() == "Match report" }
    }

    // Posts as the loaders build them (isMessage set on each); placeholder rows keep the default.
    private fun profilePosts() = listOf(
        ModelProfile(text_new = "Up the reds"), ModelProfile(reference = "posts/p1.jpg"),
        ModelProfile(is_video = true, video_url = "file:///v.mp4"),
        ModelProfile(text_new = link, linkTitle = "Match report", linkDescription = "90 minutes"),
        ModelProfile(is_deleted = true), ModelProfile(is_report_block = true)
    ).onEach { it.isMessage = true }

    private fun profileRows() = ArrayList(profilePosts() + listOf(
        ModelProfile(isProfile = true, modelProfileDetail = ModelProfileDetail(name = "Ada")),
        ModelProfile(isLoadingUi = true), ModelProfile(isAD = true), ModelProfile(isLoadMore = true),
        ModelProfile(isNoPost = true), ModelProfile(isFail = true)))

    @Test
    fun profileFeedAdapterGivesEachRowKindItsView() {
        val holders = bindAll(ProfileFeedAdapter(profileRows(), recycler.context, ArrayList()))
        assertKinds(listOf("TextPostViewHolder", "ImagePostViewHolder", "VideoPostViewHolder",
            "LinkPreviewViewHolder", "DeletedViewHolder", "ReportedViewHolder", "ProfileHeaderViewHolder",
            "LoadingViewHolder", "AdViewHolder", "LoadMoreViewHolder", "EmptyViewHolder", "RetryViewHolder"), holders)
        assertPreviewTitle(holders[3])
    }

    @Test
    fun otherUsersProfileAdapterGivesEachRowKindItsView() {
        val holders = bindAll(ProfileFeedAdapter2(profileRows(), recycler.context, ArrayList()))
        assertKinds(listOf("TextPostViewHolder", "ImagePostViewHolder", "VideoPostViewHolder",
            "LinkPostViewHolder", "DeletedViewHolder", "ReportedViewHolder", "ProfileOnlyViewHolder",
            "LoadingViewHolder", "NativeAdViewHolder", "LoadMoreViewHolder", "NoPostViewHolder",
            "FirstLoadFailViewHolder"), holders)
        assertPreviewTitle(holders[3])
    }

    @Test
    fun newsFeedAdapterGivesEachRowKindItsView() {
        val posts = listOf(
            ModelPost(text_new = "Up the reds"), ModelPost(reference = "posts/p1.jpg"),
            ModelPost(is_video = true, video_url = "file:///v.mp4"),
            ModelPost(text_new = link, linkTitle = "Match report", linkDescription = "90 minutes"),
            ModelPost(is_deleted = true), ModelPost(is_report_block = true)
        ).onEach { it.isMessage = true }
        val rows = ArrayList(posts + listOf(ModelPost(isPost = true), ModelPost(isLoadingUi = true),
            ModelPost(isAD = true), ModelPost(isLoadMore = true)))
        val holders = bindAll(ChatAdapter(rows, recycler.context, ArrayList()))
        assertKinds(listOf("TextMessageViewHolder", "ImageViewHolder", "VideoViewHolder",
            "LinkPreviewViewHolder", "DeletedViewHolder", "ReportedViewHolder", "PostViewHolder",
            "LoadingViewHolder", "NativeAdViewHolder", "LoadMoreViewHolder"), holders)
        assertPreviewTitle(holders[3])
    }

    @Test
    fun groupChatAdapterTellsMineOthersAndRepliesToMe() {
        val uid = "me"
        // As the chat screens build rows read from chat documents.
        fun message(from: String, replyTo: String? = null) = ModelGroupChat(
            user_id = from, comment = "from $from to $replyTo", isReply = replyTo != null,
            user_id_Reply = replyTo ?: "", comment_Reply = "earlier"
        ).apply { isMyMessage = uid == user_id; isMyReply = uid == user_id_Reply; isCommentManual = true }
        val messages = listOf(message("me"), message("ann"), message("me", "ann"), message("ann", "bob"),
            message("me", "me"), message("ann", "me"))
        val rows = ArrayList(messages + listOf(ModelGroupChat(isLoadingUi = true, isCommentManual = false),
            ModelGroupChat(isAD = true, isCommentManual = false), ModelGroupChat(isPrevious = true, isCommentManual = false)))
        val holders = bindAll(GroupChatAdapter(rows, recycler.context))
        assertKinds(listOf("MeTextHolder", "OtherUserHolder", "MeReplyHolder", "OtherUserReplyHolder",
            "MeReplyMeHolder", "OtherReplyMeHolder", "LoadingHolder", "AdHolder", "PreviousHolder"), holders)
        messages.forEachIndexed { i, m ->
            assertEquals(m.comment, holders[i].itemView.findViewById<TextView>(R.id.textViewComment).text.toString())
        }
    }
}
