/*
 * Checks that each feed and chat adapter maps every kind of row model to its own view holder,
 * clears older pictures when a holder is bound again to a row without pictures, and releases a
 * video row's player when that row is removed. Every test builds a list of models and hands it to
 * an adapter through bindAll, which attaches the adapter to a RecyclerView inside a Robolectric
 * activity that is rebuilt before each test. The holders then come back in row order and are
 * compared by class name. Tests that change rows edit the same list they gave the adapter, then
 * rebind or notify. Link-preview rows fill in their title in the background, so those checks poll
 * instead of asserting at once.
 */
package com.ixsatia.goat.adapter

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.ixsatia.goat.Backend
import com.ixsatia.goat.R
import com.ixsatia.goat.Rows
import com.ixsatia.goat.model.ModelComment
import com.ixsatia.goat.model.ModelGroupChat
import com.ixsatia.goat.model.ModelNotification
import com.ixsatia.goat.model.ModelPost
import com.ixsatia.goat.model.ModelProfile
import com.ixsatia.goat.model.ModelProfileDetail
import com.ixsatia.goat.model.ModelReply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Each kind of row gets its own holder and layout, bound in a RecyclerView as the screens do. */
@RunWith(RobolectricTestRunner::class)
class FeedAdaptersTest {

    /**
     * Replaced in every setUp, so no holder, adapter or scroll state carries over from one test to
     * the next.
     */
    private lateinit var recycler: RecyclerView
    /**
     * A post whose whole text is this URL is expected to become a link-preview row, the fourth row
     * in each profile and news list below.
     */
    private val link = "https://example.com/match-report"

    @Before
    fun setUp() {
        // The theme goes in through get() before setup(), because setup() runs onCreate and
        // resumes the activity, and the theme has to be in place before any view is inflated.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        // The RecyclerView is built by hand and made the whole content view, so every adapter is
        // laid out within the activity's window.
        recycler = RecyclerView(activity)
        recycler.layoutManager = LinearLayoutManager(activity)
        activity.setContentView(recycler)
    }

    /** Lays out a list tall enough for every row, so each one is created and bound on screen. */
    private fun bindAll(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>): List<RecyclerView.ViewHolder> {
        recycler.adapter = adapter
        // The holders are taken in adapter position order, which assertKinds and the index lookups
        // such as holders[3] rely on.
        return Rows.holders(recycler)
    }

    /**
     * Compares holder simple class names in order, so both the kind and the position of every row
     * are checked; one missing or extra row shifts every later name and fails.
     */
    private fun assertKinds(expected: List<String>, holders: List<RecyclerView.ViewHolder>) =
        assertEquals(expected, holders.map { it.javaClass.simpleName })

    /** The preview is filled in the background; waits for its title to reach the row. */
    private fun assertPreviewTitle(holder: RecyclerView.ViewHolder) {
        // The view is looked up once, and its text is read again on each poll until it matches.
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

    /**
     * The six posts come first and the special rows after them, so in every expected list the post
     * kinds sit at indices 0 to 5 and the link row at 3. A new ArrayList on each call gives every
     * adapter its own list to change.
     */
    private fun profileRows() = ArrayList(profilePosts() + listOf(
        ModelProfile(isProfile = true, modelProfileDetail = ModelProfileDetail(name = "Ada")),
        ModelProfile(isLoadingUi = true), ModelProfile(isAD = true), ModelProfile(isLoadMore = true),
        ModelProfile(isNoPost = true), ModelProfile(isFail = true)))

    @Test
    fun profileFeedAdapterGivesEachRowKindItsView() {
        val holders = bindAll(ProfileFeedAdapter(profileRows(), recycler.context, ArrayList()))
        // One row kind per model, in list order; isProfile, isLoadingUi, isAD, isLoadMore,
        // isNoPost and isFail each select a holder that appears nowhere else in the list.
        assertKinds(listOf("TextPostViewHolder", "ImagePostViewHolder", "VideoPostViewHolder",
            "LinkPreviewViewHolder", "DeletedViewHolder", "ReportedViewHolder", "ProfileHeaderViewHolder",
            "LoadingViewHolder", "AdViewHolder", "LoadMoreViewHolder", "EmptyViewHolder", "RetryViewHolder"), holders)
        // Index 3 is the post whose text is the link, so its holder has to show the preview title.
        assertPreviewTitle(holders[3])
    }

    @Test
    fun otherUsersProfileAdapterGivesEachRowKindItsView() {
        // The same twelve models, but this adapter has its own holder set: for example isFail
        // gives FirstLoadFailViewHolder here and RetryViewHolder in ProfileFeedAdapter, and the
        // link post gives LinkPostViewHolder.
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
        // This feed has none of the profile, empty or retry rows, so the four extra models bring
        // the total to ten holders.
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
        // Every message gets isMyMessage and isMyReply from this uid, and with isReply these
        // choose one of six holders. For example message("ann", "me") has isMyMessage false,
        // isReply true and isMyReply true, so OtherReplyMeHolder is expected.
        val uid = "me"
        // As the chat screens build rows read from chat documents.
        fun message(from: String, replyTo: String? = null) = ModelGroupChat(
            user_id = from, comment = "from $from to $replyTo", isReply = replyTo != null,
            user_id_Reply = replyTo ?: "", comment_Reply = "earlier"
        ).apply { isMyMessage = uid == user_id; isMyReply = uid == user_id_Reply; isCommentManual = true }
        // Covers every pairing of sender and reply target: mine plain, another's plain, mine
        // replying to another, another's replying to a third, mine replying to me, another's
        // replying to me.
        val messages = listOf(message("me"), message("ann"), message("me", "ann"), message("ann", "bob"),
            message("me", "me"), message("ann", "me"))
        val rows = ArrayList(messages + listOf(ModelGroupChat(isLoadingUi = true, isCommentManual = false),
            ModelGroupChat(isAD = true, isCommentManual = false), ModelGroupChat(isPrevious = true, isCommentManual = false)))
        val holders = bindAll(GroupChatAdapter(rows, recycler.context))
        assertKinds(listOf("MeTextHolder", "OtherUserHolder", "MeReplyHolder", "OtherUserReplyHolder",
            "MeReplyMeHolder", "OtherReplyMeHolder", "LoadingHolder", "AdHolder", "PreviousHolder"), holders)
        // Each comment text is unique, such as "from ann to me", so a row bound to the wrong model
        // fails here even when its holder kind is right.
        messages.forEachIndexed { i, m ->
            assertEquals(m.comment, holders[i].itemView.findViewById<TextView>(R.id.textViewComment).text.toString())
        }
    }

    /**
     * Binds rows with pictures and waits until these show, then binds each holder again, as a
     * recycled row, to an item without pictures: each picture (a person's, then a club's, in
     * turn) gives way to its placeholder.
     */
    private fun <T> assertRecycledRowsDropPictures(rows: ArrayList<T>, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
                                                   without: List<T>, pictures: (RecyclerView.ViewHolder) -> List<ImageView>) {
        val holders = bindAll(adapter)
        // shown flattens every picture view of every row in order, and placeholders is built in
        // that same order from each row's own picture count, so the two lists zip one to one.
        val shown = holders.flatMap(pictures)
        // Within a row the pictures alternate between a person's and a club's, so even positions
        // expect placeholder_profile and odd ones goatbackground. A comment row with four pictures
        // expects profile, background, profile, background.
        val placeholders = holders.map(pictures).flatMap { row ->
            row.indices.map { if (it % 2 == 0) R.drawable.placeholder_profile else R.drawable.goatbackground } }
        // createdFromResId gives the drawable resource a drawable came from, which tells a
        // placeholder apart from a loaded picture.
        fun drawn() = shown.map { shadowOf(it.drawable).createdFromResId }
        // Waits until no view still shows its placeholder, so every picture has loaded and the
        // rebind has a shown picture to clear.
        Rows.waitFor { drawn().zip(placeholders).none { (drawn, placeholder) -> drawn == placeholder } }
        // Each model is swapped in the shared list and its holder is bound again at the same
        // position, as RecyclerView does when it reuses a holder; only the first without.size rows
        // are rebound.
        without.forEachIndexed { i, item -> rows[i] = item; adapter.bindViewHolder(holders[i], i) }
        // Checked right after binding, with no waiting: every picture view must already be back to
        // its placeholder.
        assertEquals(placeholders, drawn())
    }

    @Test
    fun recycledRowsWithoutPicturesShowNoEarlierOnes() {
        // The person's picture is a file written to the cache directory, and the club's is a path
        // given to Backend.storeFile, so each row is loaded from both kinds of source.
        val person = File(recycler.context.cacheDir, "ann.png").apply { writeBytes(Backend.png(8, 8)) }.path
        val club = "teams/recycled.png" // its own path: a load that an earlier test left unfinished holds up its path
        Backend.storeFile(club, Backend.png(8, 8))

        // count_reply stays 1 in both the first comment and its replacement, so only the pictures
        // change between the two bindings.
        val comments = arrayListOf(ModelComment(profile_pic = person, club_pic = club, count_reply = 1,
            reply_user_pic = person, reply_club_pic = club))
        assertRecycledRowsDropPictures(comments, CommentAdapter(comments, ArrayList()), listOf(ModelComment(count_reply = 1))) {
            (it as CommentAdapter.CommentHolder).run { listOf(profileImage, clubImage, replyProfileImage, replyClubImage) } }

        val replies = arrayListOf(ModelReply(profile_pic = person, club_pic = club))
        assertRecycledRowsDropPictures(replies, ReplyAdapter(replies, ArrayList()), listOf(ModelReply())) {
            (it as ReplyAdapter.CommentViewHolder).run { listOf(profileImage, clubImage) } }

        // Another user's message, then another user's reply to a third.
        val chat = arrayListOf(ModelGroupChat(user_id = "ann", profile_pic = person, club_pic = club),
            ModelGroupChat(user_id = "ann", profile_pic = person, club_pic = club, isReply = true, user_id_Reply = "bob",
                profile_pic_Reply = person, club_pic_Reply = club))
        // Row 0 is another user's plain message and row 1 is their reply to a third user, so the
        // lambda tries OtherUserHolder first and otherwise takes OtherUserReplyHolder with its
        // four pictures.
        assertRecycledRowsDropPictures(chat, GroupChatAdapter(chat, recycler.context),
            listOf(ModelGroupChat(user_id = "ann"), ModelGroupChat(user_id = "ann", isReply = true, user_id_Reply = "bob"))) {
            (it as? GroupChatAdapter.OtherUserHolder)?.run { listOf(profileImage, clubImage) }
                ?: (it as GroupChatAdapter.OtherUserReplyHolder).run { listOf(profileImage, clubImage, replyProfileImage, replyClubImage) } }

        val notifications = arrayListOf(ModelNotification(from_user_profile = person, from_user_team_image = club))
        assertRecycledRowsDropPictures(notifications, NotificationAdapter(notifications, recycler.context), listOf(ModelNotification())) {
            (it as NotificationAdapter.NotificationViewHolder).run { listOf(notificationImage, clubUserImage) } }

        // isMessage is set on both the first and the replacement post, so the row stays a
        // TextMessageViewHolder when it is bound again.
        val posts = arrayListOf(ModelPost(text_new = "Up the reds", profile_pic = person, club_pic = club).apply { isMessage = true })
        assertRecycledRowsDropPictures(posts, ChatAdapter(posts, recycler.context, ArrayList()),
            listOf(ModelPost(text_new = "Up the reds").apply { isMessage = true })) {
            (it as ChatAdapter.TextMessageViewHolder).run { listOf(profileImage, clubImage) } }
    }

    /** Removes the first row, a video with its player, as deleting a post does: its player is released. */
    private fun <T> assertRemovedVideoReleasesItsPlayer(rows: ArrayList<T>, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
                                                         player: (T) -> SimpleExoPlayer?) {
        bindAll(adapter)
        // Set only by the player's own release callback, so the check does not depend on how the
        // adapter gets to release().
        var released = false
        // After binding, the video row's model holds its player, so the !! fails the test if
        // binding did not create one.
        player(rows[0])!!.addAnalyticsListener(object : AnalyticsListener {
            override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) { released = true }
        })
        // As when a post is deleted, the list shrinks first and the adapter is told afterwards, so
        // position 0 now names the next row.
        rows.removeAt(0)
        adapter.notifyItemRemoved(0)
        // Laying the list out again lets RecyclerView recycle the removed row's holder, and
        // Backend.idle runs any queued work before the flag is read.
        Rows.holders(recycler)
        Backend.idle()
        assertTrue(released)
    }

    @Test
    fun removingAVideoRowReleasesItsPlayer() {
        recycler.itemAnimator = null // a removed row is recycled at once, as after its animation
        // A second row follows the video, so the list still has a row after the video is removed.
        val profiles = arrayListOf(ModelProfile(is_video = true, reference_video = "posts/v.mp4", video_url = "file:///v.mp4")
            .apply { isMessage = true }, ModelProfile(isLoadMore = true))
        assertRemovedVideoReleasesItsPlayer(profiles, ProfileFeedAdapter(profiles, recycler.context, ArrayList())) { it.simpleExoPlayer }
        val posts = arrayListOf(ModelPost(is_video = true, reference_video = "posts/v.mp4", video_url = "file:///v.mp4")
            .apply { isMessage = true }, ModelPost(isLoadMore = true))
        assertRemovedVideoReleasesItsPlayer(posts, ChatAdapter(posts, recycler.context, ArrayList())) { it.simpleExoPlayer }
    }
}
