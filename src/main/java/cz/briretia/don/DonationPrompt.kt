/*
 * Entry point that finds the donation views in the activity layout and hands them to a new
 * DonationController. It also holds process-wide state shared by every controller.
 */
package cz.briretia.don

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cz.briretia.simple.R

object DonationPrompt {

    @JvmStatic @JvmOverloads
    fun show(activity: AppCompatActivity, showAlways: Boolean = false) {
        val container = activity.findViewById(R.id.donation) as ViewGroup
        val closeButton = container.findViewById<View>(R.id.button_close) as Button
        val copyButton = container.findViewById<View>(R.id.button_copy) as Button
        val label = container.findViewById<View>(R.id.cryptoLabel) as TextView
        val addressField = container.findViewById<View>(R.id.cryptoAddress) as EditText

        DonationController(activity, container, closeButton, copyButton, label, addressField, showAlways).setup()
    }

    /**
     * Cleared by the close button; while false, setup() hides the box unless showAlways is set.
     */
    var enabled = true

    var dismissCount = 0
}
