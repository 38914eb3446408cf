/*
 * When the copy button is pressed, copies the shown donation address to the clipboard, confirms
 * with a toast, and flags in preferences that a new address list should be loaded.
 */
package cz.briretia.don

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.preference.PreferenceManager
import android.view.View
import android.widget.Toast
import cz.briretia.simple.R

internal class CopyClickListener(private val controller: DonationController) : View.OnClickListener {
    override fun onClick(view: View) {
        val address = controller.address
        // Nothing happens until the controller has shown an address.
        if (address != null) {
            val clipboard = controller.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("${address.coin} ${address.address}", address.address)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(controller.activity, controller.activity.getString(R.string.address_copied), Toast.LENGTH_SHORT).show()
            // Same preference key that DonationController reads, so the next setup() forces a
            // fetch.
            PreferenceManager.getDefaultSharedPreferences(controller.activity).edit().putBoolean(PREFS_CRYPTO_LOAD_NEW, true).apply()
            controller.addressField.setText(controller.activity.getString(R.string.address_copied))
        }
    }

    companion object {
        private const val PREFS_CRYPTO_LOAD_NEW = "PREFS_CRYPTO_LOAD_NEW"
    }
}
