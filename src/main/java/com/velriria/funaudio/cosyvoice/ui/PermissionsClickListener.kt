/*
 * Handles the permissions screen's buttons. Kind 0 closes the screen, and any other kind logs a
 * click and opens the system's application details page for this app.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import com.velriria.funaudio.cosyvoice.Stat

class PermissionsClickListener(private val activity: AppPermissionsActivity, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        val b = activity

        when (kind) {
            0 -> {
                b.finish()
            }

            else -> {
                // Open this app's page in the system settings
                Stat.track("click", 110, mapOf("position" to "about_permissions_go_settings"))
                // The package: scheme plus this app's package name tells the settings screen which
                // app to show.
                val packageUri = Uri.parse("package:" + b.packageName)
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                intent.data = packageUri
                b.startActivity(intent)
            }
        }
    }
}
