/*
 * Application subclass that owns app-wide startup and a small store of user flags. At launch it
 * enables multidex, starts Firebase and the Mobile Ads SDK, then publishes itself through the
 * static instance so other code can reach these helpers without a Context. The flags, the name and
 * the notification counter all live in one private SharedPreferences file. Each accessor reopens
 * that file, and each setter writes with the synchronous commit, so a read right after a write
 * sees the new value. It also offers Remote Config setup, email checking, compact count formatting
 * and toasts.
 */
package com.ixsatia.goat

import android.app.Application
import android.content.Context
import android.util.Patterns
import android.widget.Toast
import androidx.multidex.MultiDex
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlin.math.ln
import kotlin.math.pow

class Global : Application() {

    /**
     * MultiDex.install runs here, after the base context is attached and before onCreate, so
     * classes in secondary dex files can be loaded during the rest of startup.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        // Firebase is started before super.onCreate and before instance is assigned, so code that
        // gets Global.instance runs after Firebase is initialized.
        FirebaseApp.initializeApp(this)
        super.onCreate()
        instance = this
        MobileAds.initialize(this, getString(R.string.admobid))
    }

    /**
     * Puts the counter back at zero; incrementNotificationCount counts up from here.
     */
    fun resetNotificationCount() {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(keyNotificationCount, 0)
        editor.commit()
    }

    val fullName: String
        get() {
            val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // Returns the "" default until setFullName has stored a name.
            return prefs.getString(keyFullName, "")!!
        }

    val notificationCount: Int
        get() {
            val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            return prefs.getInt(keyNotificationCount, 0)
        }

    fun incrementNotificationCount() {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Reads the current value through notificationCount and writes it back plus one: a stored
        // 4 becomes 5, and a missing key reads as 0, so the first call stores 1.
        editor.putInt(keyNotificationCount, notificationCount + 1)
        editor.commit()
    }

    val isDescriptionReadGlobal: Boolean
        get() {
            val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            return prefs.getBoolean(keyDescriptionReadGlobal, false)
        }

    val isDescriptionReadTeam: Boolean
        get() {
            val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            return prefs.getBoolean(keyDescriptionReadTeam, false)
        }

    val isEmailVerificationSent: Boolean
        get() {
            val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            return prefs.getBoolean(keyEmailVerSent, false)
        }

    val isFirstTime: Boolean
        get() {
            val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            return prefs.getBoolean(keyFirstTime, false)
        }

    /**
     * Fetched values are cached for at least 3600 seconds (one hour) between fetches, and in-app
     * defaults come from the remote_config_defaults XML. Both calls return tasks that are not
     * awaited here.
     */
    fun configureRemoteConfig(remoteConfig: FirebaseRemoteConfig) {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    fun markDescriptionReadGlobal() {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(keyDescriptionReadGlobal, true)
        editor.commit()
    }

    fun markDescriptionReadTeam() {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(keyDescriptionReadTeam, true)
        editor.commit()
    }

    fun markEmailVerificationSent() {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(keyEmailVerSent, true)
        editor.commit()
    }

    fun markFbLinked() {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(keyFbLinked, true)
        editor.commit()
    }

    fun markFirstTimeComplete() {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(keyFirstTime, true)
        editor.commit()
    }

    fun setFullName(name: String) {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(keyFullName, name)
        editor.commit()
    }

    fun isValidEmail(target: CharSequence?): Boolean {
        // True only when the whole sequence matches Android's EMAIL_ADDRESS pattern, not just a
        // part of it.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    /**
     * Values below 1000, negatives included, come back as plain digits. Otherwise exp is the whole
     * part of the log base 1000 of the count. For example, 1500 gives ln 1500 / ln 1000 ≈ 1.06, so
     * exp is 1 and the result is "1.5 k"; 2,500,000 gives exp 2 and "2.5 M". exp − 1 indexes the
     * suffix letters, so k is exp 1 and E is exp 6, which covers the Long range.
     */
    fun formatCount(count: Long): String {
        if (count < 1000) return "" + count
        val exp = (ln(count.toDouble()) / ln(1000.0)).toInt()
        return String.format("%.1f %c", count / 1000.0.pow(exp.toDouble()), "kMGTPE"[exp - 1])
    }

    fun showSnackBar(message: String) {
        // Shows a short Toast on the application context, not a Snackbar.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Assigned in onCreate, and reading it earlier throws
         * UninitializedPropertyAccessException; the private setter means only Global assigns it.
         */
        lateinit var instance: Global
            private set

        /**
         * These strings are the keys stored in the mypref file; renaming one leaves values saved
         * under the old key unread.
         */
        private const val keyFirstTime = "IsFirsttime"
        private const val keyFbLinked = "IsFbLinked"
        private const val keyFullName = "fullname"
        private const val keyNotificationCount = "countNotificationNew"
        private const val keyDescriptionReadGlobal = "IsDescriptionReadGlobal"
        private const val keyDescriptionReadTeam = "IsDescriptionReadTeam"
        private const val keyEmailVerSent = "IsEmailVerSent"
        private const val prefsName = "mypref"
    }
}
