/*
 * Relays download progress, failure and the finished file to the update dialog, and also holds the
 * views of a style editor. Which constructor built the object decides which members work.
 * onDownloadFailed casts dialog to AppUpdateDialogFragment, so it throws ClassCastException on an
 * object built with the editor's FrameLayout. root is set only by the editor constructor. A failed
 * download turns the confirm button into a retry button wired to a new UpdateDialogClickListener.
 */
package app.tasks

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment
import com.velriria.funaudio.cosyvoice.update.UpdateType
import java.io.File

/**
 * The update dialog's download callback: progress, failure and the finished file, on the main thread.
 * Also the style editor's view binding (root and its views).
 * (Build copy: the update-dialog and style-editor constructors; the others and the fastjson2 reader
 * stay in the full file in src/pending.)
 */
class UpdateDownloadCallback {
    @JvmField val dialog: Any
    @JvmField val progressBar: Any
    @JvmField val statusText: TextView
    @JvmField val aliases: Any?
    @JvmField val confirmButton: TextView
    @JvmField val skipButton: Any
    @JvmField val contentView: Any
    @JvmField val actionLayout: View
    @JvmField val skipCheckBox: TextView
    /**
     * Lateinit and assigned only by the first constructor; reading it on an object built by the
     * dialog constructor throws UninitializedPropertyAccessException.
     */
    lateinit var root: LinearLayout

    /**
     * Style-editor form: the parameter names follow the dialog slots, not the views passed in, so
     * progressBar holds an EditText and skipButton an included layout binding here.
     */
    constructor(
        layout: LinearLayout, dialog: FrameLayout, statusText: TextView,
        progressBar: EditText, aliases: EditText, confirmButton: TextView,
        skipButton: layouts.IncludedLayoutBinding, contentView: TextView,
        actionLayout: TextView, skipCheckBox: TextView
    ) {
        this.root = layout
        this.dialog = dialog
        this.statusText = statusText
        this.progressBar = progressBar
        this.aliases = aliases
        this.confirmButton = confirmButton
        this.skipButton = skipButton
        this.contentView = contentView
        this.actionLayout = actionLayout
        this.skipCheckBox = skipCheckBox
    }

    /**
     * Update-dialog form, the one onDownloadFailed requires, since it casts dialog, statusText,
     * the buttons and the layouts back to exactly these types; root stays uninitialised.
     */
    constructor(
        dialog: AppUpdateDialogFragment, progressBar: ProgressBar,
        statusText: TextView, aliases: Context, confirmButton: MaterialButton,
        contentView: View, actionLayout: LinearLayout,
        skipButton: MaterialButton, skipCheckBox: CheckBox
    ) {
        this.dialog = dialog
        this.progressBar = progressBar
        this.statusText = statusText
        this.aliases = aliases
        this.confirmButton = confirmButton
        this.contentView = contentView
        this.actionLayout = actionLayout
        this.skipButton = skipButton
        this.skipCheckBox = skipCheckBox
    }

    fun onProgress(progress: Int) {
        // Hands this object and the value to a DownloadProgressTask of kind 2 and invokes it at
        // once, on the calling thread.
        DownloadProgressTask(this, progress, 2).invoke()
    }

    /**
     * Errors and failures share one path, so an error message of exactly "cancelled" is likewise
     * only logged.
     */
    fun onError(message: String) = onDownloadFailed(message)

    fun onComplete(file: File) {
        // Same pattern as onProgress: a CallbackTask of kind 5 gets this object and the file and
        // is invoked immediately.
        CallbackTask(5, this, file).invoke()
    }

    fun onDownloadFailed(message: String) {
        val fragment = dialog as AppUpdateDialogFragment
        // Fragment.getString needs a host, so a detached dialog is left untouched instead of
        // throwing below.
        if (!fragment.isAdded) return

        // Exact, case-sensitive match: a user cancel changes no view and writes only an info log.
        if (message == "cancelled") {
            Logger.i("AppUpdateDialog", "Download cancelled")
            return
        }

        Logger.e("AppUpdateDialog", "Download failed: $message")
        (statusText as TextView).text = fragment.getString(R.string.update_dialog_download_failed)
        val confirmBtn = confirmButton as MaterialButton
        confirmBtn.text = fragment.getString(R.string.update_dialog_btn_retry)
        // A view holds one click listener, so this replaces the button's previous action; the new
        // listener gets kind 1 and the same dialog views.
        confirmBtn.setOnClickListener(
            UpdateDialogClickListener(
                fragment, contentView as View, actionLayout as LinearLayout,
                statusText as TextView, progressBar as ProgressBar, confirmBtn,
                skipButton as MaterialButton, skipCheckBox as CheckBox, 1
            )
        )
        // For FORCE the cancelable flag is left as it was; every other type becomes dismissible so
        // the user can leave after a failure.
        if (fragment.updateType != UpdateType.FORCE) {
            fragment.isCancelable = true
        }
    }
}
