/*
 * Handles taps on the update dialog's download controls, with kind choosing the action. Kind 0
 * aborts a running download through the shared ApkDownloadManager cancel flag and thread. It then
 * hides layout, resets the primary button and rewires that button to a fresh listener of this
 * class with kind 1. Every other kind reads the status text and progress bar from rootView and
 * hands all the controls to dialog.startDownload.
 */
package app.tasks

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment
import com.velriria.funaudio.cosyvoice.update.UpdateType

class UpdateDialogClickListener2(
    val dialog: AppUpdateDialogFragment,
    val rootView: View,
    val layout: LinearLayout,
    val primaryButton: MaterialButton,
    val secondaryButton: MaterialButton,
    val skipCheckBox: CheckBox,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            // Stop the running download and let the user start it again
            0 -> {
                // Both calls act on static state in ApkDownloadManager, so they target whatever
                // download it currently tracks; a null thread skips the interrupt.
                ApkDownloadManager.cancelled.set(true)
                ApkDownloadManager.downloadThread?.interrupt()
                layout.visibility = View.GONE
                primaryButton.text = dialog.getString(R.string.common_confirm)
                // Replacing the listener sends the next tap on this button to the else branch
                // below, which starts a new download.
                primaryButton.setOnClickListener(
                    UpdateDialogClickListener2(
                        dialog, rootView, layout, primaryButton, secondaryButton, skipCheckBox, 1
                    )
                )
                // Only RECOMMEND brings back the secondary button, and the skip box also needs the
                // policy to allow skipping.
                if (dialog.updateType == UpdateType.RECOMMEND) {
                    secondaryButton.visibility = View.VISIBLE
                    if (dialog.policy.allowSkipRecommendUpdate) {
                        skipCheckBox.visibility = View.VISIBLE
                    }
                }
                // Recomputed rather than simply set to true, so a FORCE dialog stays
                // non-dismissible after a cancel.
                dialog.isCancelable = dialog.updateType != UpdateType.FORCE
            }
            // Start the download
            else -> {
                // Looked up by id on each tap rather than held as fields, so the listener needs
                // only rootView to reach them.
                val statusText = rootView.findViewById<TextView>(R.id.statusText)
                val progressBar = rootView.findViewById<ProgressBar>(R.id.progressBar)
                dialog.startDownload(
                    rootView, layout, statusText, progressBar,
                    primaryButton, secondaryButton, skipCheckBox
                )
            }
        }
    }
}
