package app.tasks

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment

class UpdateDialogClickListener(
    val fragment: AppUpdateDialogFragment,
    val rootView: View,
    val progressLayout: LinearLayout,
    val progressText: TextView,
    val progressBar: ProgressBar,
    val primaryButton: MaterialButton,
    val secondaryButton: MaterialButton,
    val skipCheckBox: CheckBox,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                fragment.startDownload(rootView, progressLayout, progressText, progressBar, primaryButton, secondaryButton, skipCheckBox)
                return
            }
            else -> {
                fragment.startDownload(rootView, progressLayout, progressText, progressBar, primaryButton, secondaryButton, skipCheckBox)
                return
            }
        }
    }
}
