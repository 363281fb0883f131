/*
 * Drives the app's screens under Robolectric the way the system and a user would. launch follows
 * the chain of activities from the launcher intent to the first one that starts nothing. Tests
 * then step to further screens through the started-intent queue, which started reads and empties
 * one intent at a time. describe turns the visible view tree into text lines for assertions. Calls
 * that leave work queued end in Backend.idle, so pending main-thread tasks have run before the
 * test looks at the results.
 */
package com.ixsatia.goat

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part of starting the app, as Android does: Robolectric has made the application
 * (Global); the content providers are created, then the launcher activity from the launcher intent,
 * then each activity that the one before starts, until one stays.
 */
object AppHost {

    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // Asking for a client creates this one provider before any activity runs; the client
        // itself is not needed, so it is closed at once.
        app.contentResolver.acquireContentProviderClient("${app.packageName}.FacebookInitProvider")?.close()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        // Each pass takes one started intent off the queue, so the loop stops at the first
        // activity that starts nothing further.
        do {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup runs create, start, postCreate, resume and visible, as a real launch would.
            activity = Robolectric.buildActivity(type, intent).setup().get()
            // Idling lets the activity's queued work, such as Firebase replies, run and possibly
            // start the next activity before the queue is read.
            Backend.idle()
            intent = started() ?: break
        } while (true)
        return activity
    }

    /** The next intent the app has started an activity with, or null when there is none. */
    fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Builds the activity that the app started last, from the intent it sent, as Android would. */
    fun next(): Activity {
        // started() removes the intent from the queue, so this throws if nothing was started since
        // the queue was last read.
        val intent = started()!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Builds the activity as Android would, up to resumed, then runs at most tasks of the work it
     * queues on the main thread: for a screen whose loading might queue more work without end.
     */
    fun <T : Activity> resumed(type: Class<T>, intent: Intent, tasks: Int = 200): T {
        // Unlike setup this skips visible(), and it runs single tasks instead of idling, so it
        // returns after tasks steps (200 by default) even if the screen keeps queuing work.
        val activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get()
        repeat(tasks) { shadowOf(Looper.getMainLooper()).runOneTask() }
        return activity
    }

    /** What the screen shows: the activity, the action bar title, the visible texts and buttons. */
    fun describe(activity: Activity): String {
        val lines = mutableListOf("Screen: ${activity.javaClass.simpleName}")
        (activity as? AppCompatActivity)?.supportActionBar?.takeIf { it.isShowing }?.let { lines.add("Title: ${it.title}") }
        fun walk(view: View) {
            // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
            // skipped whole.
            if (!view.isShown) return
            // EditText and Button are TextView subclasses, so they must be matched before the
            // TextView branch or they would be labelled as plain text.
            when (view) {
                is EditText -> lines.add("Field: ${view.text.ifEmpty { view.hint ?: "" }}")
                is Button -> lines.add("Button: ${view.text}")
                is ImageButton -> lines.add("Button: ${view.contentDescription ?: ""}")
                is TextView -> if (view.text.isNotBlank()) lines.add("Text: ${view.text}")
            }
            // Depth-first, so the lines follow the order of the view tree.
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return lines.joinToString("\n")
    }

    /** Types text into the screen's comment field and taps its send button. */
    fun send(activity: Activity, text: String) {
        activity.findViewById<EditText>(R.id.editTextComment).setText(text)
        activity.findViewById<View>(R.id.imageButtonComment).performClick()
        // Idles so the work the tap queued has run before the test checks it.
        Backend.idle()
    }
}
