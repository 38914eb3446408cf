/*
 * Fetches this app's version record over HTTP on a background thread. It hands the result, or null
 * on failure, to AppVersionChecker.handleVersion on the main thread.
 */
package cz.briretia.don

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.google.gson.Gson
import cz.briretia.don.model.AppVersion
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal class VersionLoader(private val updater: AppVersionChecker, private val context: Context) : AsyncTask<Any, Any, Any?>() {

    override fun doInBackground(vararg objects: Any): Any? {
        return fetchVersion()
    }

    override fun onPostExecute(o: Any?) {
        // Null arrives here when the response is not 200, or when the request or JSON parsing
        // throws.
        updater.handleVersion(o as AppVersion?)
    }

    private fun fetchVersion(): AppVersion? {
        var urlCon: HttpURLConnection? = null
        var result: AppVersion?
        val url = URL(AppVersionChecker.getVERSION_URL() + "?id=" + context.applicationContext.packageName)
        try {
            urlCon = url.openConnection() as HttpURLConnection
            urlCon!!.connectTimeout = 5000
            urlCon.readTimeout = 10000
            result = null
            if (urlCon.responseCode == HttpURLConnection.HTTP_OK) {
                // Gson creates AppVersion through its no-argument constructor, then fills
                // properties whose names match the JSON keys.
                urlCon.inputStream.use { stream -> InputStreamReader(stream).use { reader -> result = Gson().fromJson(reader, AppVersion::class.java) } }
            }
        } catch (ex: Exception) {
            result = null
            Log.e("AppFun", "could not load version", ex)
        } finally {
            if (urlCon != null) {
                urlCon.disconnect()
            }
        }
        return result
    }
}
