/*
 * Turns incoming push data messages into a system notification that opens a screen when tapped,
 * and stores refreshed messaging tokens on the signed-in user's Firestore document.
 * onMessageReceived reads the post, type, comment and reply ids and the text from the data map.
 * Only when a post id and text are present does it pass them through runShortLivedTask, which
 * bumps the global notification count, to showNotification. showNotification picks the target
 * screen from the numeric type, wraps it in a pending intent and posts it on a single channel with
 * notification id 0. Any exception while building falls back to a notification that opens
 * TestMainactivity.
 */
package com.ixsatia.goat.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.activity.CommentActivity
import com.ixsatia.goat.activity.ReplyActivity
import com.ixsatia.goat.activity.ShowPostActivity
import com.ixsatia.goat.activity.TestMainactivity

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(
            TAG,
            "From: " + remoteMessage.from
        )

        Log.d(
            TAG,
            "Message data payload: " + remoteMessage.data
        )
        // All routing values come from the data map; the notification payload further down is only
        // logged and never shown.
        val postid = remoteMessage.data["post_id"]
        val type = remoteMessage.data["type"]
        val noti = remoteMessage.data["notification"]
        val comment_id = remoteMessage.data["comment_id"]
        val reply_id = remoteMessage.data["reply_id"]
        Log.d(TAG, "post id:{$postid} notification {$noti} type $type comment_id $comment_id reply_id $reply_id")
        // Both the post id and the text are required; a message missing either posts nothing and
        // leaves the notification count unchanged.
        if (postid != null && noti != null) {
            Log.d(TAG, "handle now")
            runShortLivedTask(postid, noti, type, comment_id, reply_id)
        } else {
            Log.d(TAG, "else handle now")
        }

        // Check if message contains a notification payload.
        val notification = remoteMessage.notification
        notification?.let {
            Log.d(
                TAG,
                "Message Notification Body: " + it.body
            )
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        // The token is saved only when a user is signed in; otherwise it is only logged.
        val userId = FirebaseAuth.getInstance().currentUser?.uid
        if (userId != null) {
            val db = FirebaseFirestore.getInstance()
            val user: MutableMap<String, Any> = HashMap()
            user["fcm_token"] = token
            // With the merge option, set() writes fcm_token and keeps the document's other fields.
            db.collection("users").document(userId).set(user, SetOptions.merge()).addOnSuccessListener { }
        }
    }


    /**
     * The count is incremented before the type is checked, so a message with an unmatched type
     * such as "5" still raises it although no notification appears.
     */
    private fun runShortLivedTask(postid: String, noti: String, type: String?, comment_id: String?, replyId: String?) {
        Log.d(TAG, "Short lived task is done.")
        Global.instance.incrementNotificationCount();
        showNotification(postid , noti , type, comment_id,replyId);
    }

    private fun showNotification(postid: String, noti: String, type: String?,comment_id:String?, replyid: String?) {
        try {
            var intent: Intent? = null
            // A missing type behaves like type "1" and opens the post.
            if (type == null) {
                intent = Intent(this, ShowPostActivity::class.java)
                intent.putExtra("postId", postid)
                intent.putExtra("isFromNotification", true)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else if (type.toInt() == 1) {
                intent = Intent(this, ShowPostActivity::class.java)
                intent.putExtra("postId", postid)
                intent.putExtra("isFromNotification", true)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else if (type.toInt() == 2) {
                // Type "2" passes the post id under "id" and the comment id under "commentId",
                // while type "3" uses "postId" and "comment_id"; the extra keys differ per target
                // screen.
                intent = Intent(this, CommentActivity::class.java)
                intent.putExtra("scroll_to_comment", false)
                intent.putExtra("commentId", comment_id)
                intent.putExtra("id", postid)
                intent.putExtra("isFromNotification", true)
                intent.putExtra("showViewAllComments", true)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else if (type.toInt() == 3) {
                intent = Intent(this, ReplyActivity::class.java)
                intent.putExtra("scroll_to_reply", false)
                intent.putExtra("comment_id", comment_id)
                intent.putExtra("postId", postid)
                intent.putExtra("replyId", replyid)
                intent.putExtra("isFromNotification", true)
                intent.putExtra("showViewAllComments", true)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The intent stays null for any other number, such as "4", and then nothing is posted.
            if (intent != null) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses the pending intent for the same
                // activity and replaces its extras with this message's ids.
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    0, intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                // This channel id must match the one created below, or on Android O and later the
                // notification is not displayed.
                val notificationBuilder = NotificationCompat.Builder(this, "goat notification channel")
                notificationBuilder.setSmallIcon(R.drawable.ic_not)
                notificationBuilder.setContentTitle("Goat")
                notificationBuilder.setContentText(noti)
                notificationBuilder.setAutoCancel(true)
                notificationBuilder.setSound(defaultSoundUri)
                notificationBuilder.setContentIntent(pendingIntent)
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        "goat notification channel",
                        "Goat",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    // Creating an already existing channel with the same values does nothing, so
                    // calling this for every message is fine.
                    notificationManager.createNotificationChannel(channel)
                }
                // Fixed id 0 replaces any earlier notification from this service, so only the
                // newest message is visible.
                notificationManager.notify(0, notificationBuilder.build())
            }
        } catch (e: Exception) {
            // Fallback for any exception above, including a non-numeric type: the same text is
            // shown, but tapping opens TestMainactivity with no post ids.
            Log.d("tag", "exception " + e.message)
            val intent = Intent(this, TestMainactivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Same request code 0 as the main path, but it targets a different activity, so it
            // yields a separate pending intent.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0, intent,
                PendingIntent.FLAG_ONE_SHOT
            )
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this, "goat notification channel")
            notificationBuilder.setSmallIcon(R.drawable.ic_not)
            notificationBuilder.setContentTitle("Goat")
            notificationBuilder.setContentText(noti)
            notificationBuilder.setAutoCancel(true)
            notificationBuilder.setSound(defaultSoundUri)
            notificationBuilder.setContentIntent(pendingIntent)
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "goat notification channel",
                    "Goat",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }
            notificationManager.notify(0, notificationBuilder.build())
        }

    }



    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
