/*
 * Dispatches a click by kind to one of four targets. Kind 0 opens the keyboard picker on the
 * input-method setup screen at step 1. Kind 1 cancels a bottom sheet when it is tapped outside.
 * Kind 2 starts a storage permission request from a web view's menu. Any other kind sends an alert
 * dialog's messages. target is cast to the type each kind expects, so a mismatched pair throws
 * ClassCastException.
 */
package com.velriria.funaudio.cosyvoice.ui

import alert.AlertDialogController
import android.Manifest
import android.content.Context
import android.os.Message
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import dialog.BottomSheetDialogImpl
import app.hybrid.ActionRunnable
import app.hybrid.ExtendedWebView
import permissions.FeedbackSettings

class MultiActionClickListener(
    val action: Int,
    val target: Any
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val setup = target as InputMethodSetupActivity
                if (setup.step == 1) {
                    val imm = setup.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    if (imm != null) {
                        imm.showInputMethodPicker()
                        val text = setup.getString(R.string.settings_input_method_setup_step2, setup.getString(R.string.settings_input_method_setup_enable))
                        ToastUtils.showMessage(setup, text)
                    }
                }
            }
            1 -> {
                val dialog = target as BottomSheetDialogImpl
                if (dialog.cancelEnabled && dialog.isShowing) {
                    // The theme's windowCloseOnTouchOutside value (default true) is read only on
                    // the first click and cached on the dialog; the TypedArray is recycled right
                    // after reading.
                    if (!dialog.closeOnTouchOutsideResolved) {
                        val closeOnTouchOutside = dialog.context.obtainStyledAttributes(intArrayOf(android.R.attr.windowCloseOnTouchOutside))
                        dialog.closeOnTouchOutside = closeOnTouchOutside.getBoolean(0, true)
                        closeOnTouchOutside.recycle()
                        dialog.closeOnTouchOutsideResolved = true
                    }
                    if (dialog.closeOnTouchOutside) dialog.cancel()
                }
            }
            2 -> {
                val webView = target as ExtendedWebView
                val tags = webView.tags
                // Only a view whose tag equals the first entry of the web view's tags starts the
                // request; any exception from it is caught, and the long-press menu is dismissed
                // in every case.
                if (tags != null && tags.size > 0 && tags[0] == v.tag) {
                    try {
                        val request = FeedbackSettings.request(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), webView.activity)
                        // The request's fourth and first callbacks wrap this listener in
                        // ActionRunnable with indices 1 and 0.
                        request.fourth = ActionRunnable(this, 1)
                        request.first = ActionRunnable(this, 0)
                        request.requestPermissions()
                    } catch (ignored: Exception) {
                    }
                }
                webView.longPressMenu?.dismiss()
            }
            else -> {
                val builder = target as AlertDialogController
                val message = builder.positiveMessage
                // Sends a copy of positiveMessage, so the stored template can be reused on later
                // clicks; other buttons send nothing here. Message 1 carrying the dialog is then
                // sent on every click.
                val messageToSend = if (v === builder.positiveButton && message != null) Message.obtain(message) else null
                messageToSend?.sendToTarget()
                builder.handler.obtainMessage(1, builder.dialog).sendToTarget()
            }
        }
    }
}
