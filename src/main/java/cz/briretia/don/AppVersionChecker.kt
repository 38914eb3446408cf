/*
 * Decides when to prompt for an app update, using a version record and a last-check time kept in
 * default shared preferences. check() reuses the cached record unless none exists or the last
 * check is more than CACHE_DAYS old, in which case VersionLoader is executed instead.
 * handleVersion() shows a received record and then caches it with the current time, and
 * showUpdateDialog() spaces out non-forced prompts through the shared PromptCounter.
 */
package cz.briretia.don

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import cz.briretia.don.model.AppVersion
import cz.briretia.simple.R
import org.jetbrains.anko.alert
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class AppVersionChecker(val activity: AppCompatActivity) {
    fun check() {
        val storedVersion = PreferenceManager.getDefaultSharedPreferences(activity).getString(VERSION_KEY, null)
        val twoDayBefore = GregorianCalendar()
        twoDayBefore.add(Calendar.DAY_OF_MONTH, -CACHE_DAYS)

        if (storedVersion == null || lastCheckDate.before(twoDayBefore.time)) {
            VersionLoader(this, activity).execute()
        } else {
            showUpdateDialog(Gson().fromJson(storedVersion, AppVersion::class.java))
        }
    }

    /**
     * A missing or future last-check time is replaced by now and persisted, so after first use or
     * a clock change the cache counts as fresh.
     */
    private val lastCheckDate: Date
        get() {
            val storedLong = PreferenceManager.getDefaultSharedPreferences(activity).getLong(LAST_CHECK_KEY, -1L)
            val lastCheck = if (storedLong == -1L) {
                //nothing stored yet, store the current time
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(LAST_CHECK_KEY, Date().time).apply()
                Date()
            } else {
                val date = Date(storedLong)

                if (date.after(Date())) {
                    //stored time lies in the future, reset it
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(LAST_CHECK_KEY, Date().time).apply()
                    Date()
                } else {
                    Date(storedLong)
                }
            }
            return lastCheck
        }

    fun handleVersion(version: AppVersion?) {
        // With no version, the non-cancelable alert, whose only button finishes the activity,
        // appears only once the stored last-check time is more than RECHECK_DAYS old.
        if (version == null) {
            val oneMinbefore = GregorianCalendar()
            oneMinbefore.add(Calendar.DAY_OF_MONTH, -RECHECK_DAYS)

            if (lastCheckDate.before(oneMinbefore.time)) {
                activity.alert {
                    title = activity.getString(R.string.app_name)
                    message = ""
                    isCancelable = false
                    positiveButton(R.string.appversion_exit_btn) {
                        activity.finish()
                    }
                }.show()
            }

            return
        }

        try {
            showUpdateDialog(version)

            // The record and the check time are saved only after the dialog was shown without
            // throwing, so a failure leaves the old cache in place.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(VERSION_KEY, Gson().toJson(version))
                    .putLong(LAST_CHECK_KEY, Date().time).apply()
        } catch (ex: Exception) {
            Log.e("", "could not perform check, appversion $version", ex)
        }
    }

    private fun showUpdateDialog(version: AppVersion) {
        Log.d("", "appversion=$version")
        val versionRes = "2.1.0.11"

        if (isOlderThan(versionRes, version.version)) {
            // Each call for an older version decrements the shared counter, and a non-forced
            // dialog appears only once the counter is zero or below, after which it is reset to
            // MAX_DIALOG_SHOWS. Starting from 0, the first call shows the dialog, and the next one
            // comes on the tenth later call.
            PromptCounter.count--
            if (PromptCounter.count > 0 && !version.forced) {
                return
            }

            val builder = AlertDialog.Builder(activity).create()
            builder.setTitle(R.string.app_name)
            builder.setCancelable(!version.forced)
            builder.setMessage(Html.fromHtml(activity.getString(if (version.forced) R.string.appversion_newversion_forced else R.string.appversion_newversion, version.applicationUrl)))
            builder.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
                    ForcedUpdateClickListener(this, version))

            builder.show()
            (builder.findViewById(android.R.id.message) as TextView).movementMethod = LinkMovementMethod.getInstance()

            PromptCounter.count = MAX_DIALOG_SHOWS
        }
    }

    companion object {

        private fun isOlderThan(v1: String, v2StrWithBuild: String): Boolean {
            val v1p = v1.split('.')
            val v2p = v2StrWithBuild.split('.')
            Log.d("", "checking version $v1p:$v2p")
            for (i in 0 until Math.min(v1p.size, v2p.size)) {
                val vv1 = java.lang.Long.parseLong(v1p[i])
                val vv2 = java.lang.Long.parseLong(v2p[i])

                if (vv1 < vv2) {
                    return true
                } else if (vv1 > vv2) {
                    return false
                }
            }
            return false
        }

        private val VERSION_KEY = "PREFS_APP_VERSION"
        private val LAST_CHECK_KEY = "PREFS_APP_VERSION_LAST_CHECK"
        private val VERSION_URL = "https://www.donation-service.example/telemetry/ws/public/appversion/"
        private val RECHECK_DAYS = 30
        private val CACHE_DAYS = 1
        private val MAX_DIALOG_SHOWS = 10

        fun getVERSION_URL(): String {
            return VERSION_URL
        }
    }
}
