/*
 * Drives the donation box: it wires the copy and close buttons, decides whether the box is
 * visible, and keeps the address list cached in default shared preferences. setup() shows cached
 * addresses at once and starts AddressFetchTask when nothing is cached, a copy was made, or the
 * last fetch is over two days old. The task's result arrives in onAddressesReceived(), which
 * caches it, clears the reload flag, stores the fetch time and displays it.
 */
package cz.briretia.don

import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import cz.briretia.don.model.CryptoAddress
import cz.briretia.simple.R
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class DonationController(
        val activity: AppCompatActivity,
        val container: ViewGroup,
        private val closeButton: Button,
        private val copyButton: Button,
        private val label: TextView,
        val addressField: EditText,
        private val showAlways: Boolean) {

    /**
     * Address currently displayed and read by CopyClickListener; null until showAddress() runs.
     */
    var address: CryptoAddress? = null
        private set

    fun setup() {
        copyButton.setOnClickListener(CopyClickListener(this))
        closeButton.setOnClickListener(CloseClickListener(this))

        // With showAlways, the close button is shrunk to zero width and height so the box cannot
        // be dismissed.
        if (showAlways) {
            closeButton.width = 0
            closeButton.height = 0
        }

        // After a close, each later setup() keeps the box hidden and counts up. On the 31st call
        // the counter exceeds 30, so the prompt is re-enabled and appears on the next setup().
        if (!DonationPrompt.enabled && !showAlways) {
            container.visibility = View.GONE
            if (++DonationPrompt.dismissCount > 30) {
                DonationPrompt.dismissCount = 0
                DonationPrompt.enabled = true
            }
            return
        }

        val value = PreferenceManager.getDefaultSharedPreferences(activity).getString(PREFS_ADDRESS_LIST_KEY, null)
        val prevAddresses: Array<CryptoAddress>? = if (value != null) Gson().fromJson<Array<CryptoAddress>>(value, AddressArrayType().type) else null



        val twoDayBefore = GregorianCalendar()
        twoDayBefore.add(Calendar.DAY_OF_MONTH, -2)

        // A pending copy flag forces a reload. Otherwise a missing or future last-check time is
        // set to now and counts as fresh, and a reload is needed only when that time is before the
        // two-day cutoff.
        val isNewLoadNeeded = if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREFS_CRYPTO_LOAD_NEW, false)) {
            true
        } else {
            val storedLong = PreferenceManager.getDefaultSharedPreferences(activity).getLong(PREFS_DON_VERSION_LAST_CHECK, -1L)
            val lastCheck = if (storedLong == -1L) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(PREFS_DON_VERSION_LAST_CHECK, Date().time).apply()
                Date()
            } else {
                val date = Date(storedLong)
                if (date.after(Date())) {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(PREFS_DON_VERSION_LAST_CHECK, Date().time).apply()
                    Date()
                } else {
                    date
                }
            }

            lastCheck.before(twoDayBefore.time)
        }

        if (prevAddresses != null && prevAddresses.isNotEmpty()) {
            container.visibility = View.VISIBLE
            showAddress(prevAddresses)
        }

        if (prevAddresses == null || prevAddresses.isEmpty() || isNewLoadNeeded) {
            // cached addresses stay shown while the refresh runs, and if it fails
            if (prevAddresses == null || prevAddresses.isEmpty()) {
                container.visibility = View.GONE
            }
            AddressFetchTask(this, activity).execute()
        }
    }

    fun onAddressesReceived(addresses: List<CryptoAddress>?) {
        // A failed or empty fetch leaves the cache and the current view untouched.
        if (addresses == null || addresses.isEmpty()) {
            return
        }

        try {
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putString(PREFS_ADDRESS_LIST_KEY, Gson().toJson(addresses.toTypedArray()))
                    .putBoolean(PREFS_CRYPTO_LOAD_NEW, false)
                    .putLong(PREFS_DON_VERSION_LAST_CHECK, Date().time)
                    .apply()


            container.visibility = View.VISIBLE
            showAddress(addresses.toTypedArray())
        } catch (ex: Exception) {
            Log.e("", "could not process result: ${ex.message}")
        }
    }

    private fun showAddress(addresses: Array<CryptoAddress>) {
        // Prefers the entry whose coin equals the literal and falls back to the first; callers
        // pass only non-empty arrays, so index 0 exists.
        address = addresses.find { it.coin == "" } ?: addresses[0]
        label.text = activity.getString(R.string.donate, address?.coin)
        addressField.setText(address?.address)
    }

    companion object {
        private const val PREFS_ADDRESS_LIST_KEY = "PREFS_ADDRESS_LIST_KEY"
        private const val PREFS_CRYPTO_LOAD_NEW = "PREFS_CRYPTO_LOAD_NEW"
        private const val PREFS_DON_VERSION_LAST_CHECK = "PREFS_DON_VERSION_LAST_CHECK"
    }
}
