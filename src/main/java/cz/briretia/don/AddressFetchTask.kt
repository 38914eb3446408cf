/*
 * Downloads the donation address list off the main thread and hands it to the controller on the UI
 * thread. doInBackground runs the HTTP request, and onPostExecute passes the result, which may be
 * null or empty, to DonationController.onAddressesReceived.
 */
package cz.briretia.don

import android.content.Context
import android.os.AsyncTask
import com.google.gson.Gson
import cz.briretia.don.model.CryptoAddress
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class AddressFetchTask(private val controller: DonationController, private val context: Context) : AsyncTask<Void, Void, List<CryptoAddress>?>() {
    override fun doInBackground(vararg params: Void?): List<CryptoAddress>? {
        return fetchAddresses()
    }

    override fun onPostExecute(result: List<CryptoAddress>?) {
        controller.onAddressesReceived(result)
    }

    /**
     * Returns an empty list when the server answers with any status other than 200, and null when
     * connecting, reading or parsing throws; the connection is disconnected in every case.
     */
    private fun fetchAddresses(): List<CryptoAddress>? {
        var result: List<CryptoAddress> = ArrayList()
        val url = URL("https://www.donation-service.example/telemetry/ws/public/address/")
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 5000
            urlConnection.readTimeout = 10000

            val responseCode = urlConnection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return result
            }

            urlConnection.inputStream.use { inputStream ->
                InputStreamReader(inputStream).use { reader ->
                    result = Gson().fromJson<List<CryptoAddress>>(reader, AddressListType().type)
                }
            }
        } catch (t: Exception) {
            return null
        } finally {
            urlConnection?.disconnect()
        }

        return result
    }
}
