/*
 * Hides the donation box and turns the prompt off, restarting the dismiss count that setup() uses
 * to re-enable it.
 */
package cz.briretia.don

import android.view.View

internal class CloseClickListener(private val controller: DonationController) : View.OnClickListener {
    override fun onClick(view: View) {
        DonationPrompt.enabled = false
        DonationPrompt.dismissCount = 0
        controller.container.visibility = View.GONE
    }
}
