/*
 * Handles the update dialog's button: if the version is forced, it finishes the checker's
 * activity. In every case it dismisses the dialog.
 */
package cz.briretia.don

import android.content.DialogInterface
import cz.briretia.don.model.AppVersion

internal class ForcedUpdateClickListener constructor(private val updater: AppVersionChecker, private val version: AppVersion) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (version.forced) {
            updater.activity.finish()
        }
        dialog.dismiss()
    }
}
