/*
 * Serves four dialog-style bridge actions chosen by the action number: a toast, showing and hiding
 * a loading overlay, and a modal dialog. The overlay is tracked in host.loadingOverlay, so show
 * and hide calls, in any order, act on the one current overlay. The toast and overlay actions
 * complete the callback at once. The modal completes it later, from its button or dismiss
 * listener.
 */
package app.bridge

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.bridge.core.BridgeHandler
import app.bridge.core.CallContext
import app.bridge.core.Invocation
import app.bridge.core.WebContainerView
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException
import app.bridge.args.BridgeRequest
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DialogHandler(private val host: DialogModule, private val action: Int) : BridgeHandler {

    override fun handle(request: BridgeRequest, invocation: Invocation, callback: CallContext) {
        when (action) {
            0 /* showToast */ -> {
        val text = request.requireString("text")
        // A missing duration defaults to 3000 and takes the short path; only values above it, such
        // as 3500, use showLong.
        val durationMs = request.optDouble("durationMs") ?: 3000.0
        if (durationMs > 3000.0) {
            ToastUtils.showLong(host.container.context, text)
        } else {
            ToastUtils.showMessage(host.container.context, text, null)
        }
        callback.complete(Result.success(JSONObject()))
    }
            1 /* showLoading */ -> {
        val text = request.optString("text")
        val container = host.container
        // Removes any earlier overlay first, so repeated showLoading calls never stack overlays or
        // leave one untracked.
        host.loadingOverlay?.let { container.removeView(it) }
        host.loadingOverlay = null
        val context = container.context
        val overlay = FrameLayout(context).apply {
            setBackgroundColor(Color.argb(20, 0, 0, 0))
            // A clickable full-size overlay takes touches, so the web content beneath cannot be
            // tapped while loading shows.
            isClickable = true
        }
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 40, 48, 40)
            setBackgroundColor(Color.argb(191, 0, 0, 0))
            addView(ProgressBar(context))
            if (!text.isNullOrEmpty()) {
                addView(TextView(context).apply {
                    this.text = text
                    setTextColor(Color.WHITE)
                    textSize = 14f
                    gravity = Gravity.CENTER
                })
            }
        }
        overlay.addView(box, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        container.addView(overlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        host.loadingOverlay = overlay
        callback.complete(Result.success(JSONObject()))
    }
            2 /* hideLoading */ -> {
        host.loadingOverlay?.let { host.container.removeView(it) }
        host.loadingOverlay = null
        callback.complete(Result.success(JSONObject()))
    }
            else /* showModal */ -> {
        val message = request.requireString("message")
        // Fractions are truncated, so 2.7 becomes 2 and passes; a missing value means two buttons.
        val buttonsIn = request.optDouble("buttons")?.toInt() ?: 2
        if (buttonsIn != 1 && buttonsIn != 2) {
            callback.complete(Result.failure(BridgeException.invalidParams("`buttons` must be 1 or 2")))
            return
        }
        // One flag is shared by both button listeners and the dismiss listener, so a button press
        // followed by the dialog's dismissal completes the callback only once.
        val handled = Ref.BooleanRef()
        val container = host.container
        // A single-button dialog is not cancelable, so a back press or an outside tap cannot close
        // it.
        val builder = AlertDialog.Builder(container.context)
            .setMessage(message)
            .setCancelable(buttonsIn == 2)
            .setPositiveButton(
                request.optString("confirmText") ?: container.context.getString(android.R.string.ok),
                DialogClickListener(handled = handled, res = callback, action = 0),
            )
        request.optString("title")?.let { builder.setTitle(it) }
        if (buttonsIn == 2) {
            builder.setNegativeButton(
                request.optString("cancelText")
                    ?: container.context.getString(android.R.string.cancel),
                DialogClickListener(handled = handled, res = callback, action = 1),
            )
        }
        // Covers closing without a button, such as back or an outside tap when cancelable, by
        // reporting confirmed false.
        builder.setOnDismissListener(DialogDismissListener(handled = handled, callback = callback))
        builder.show()
    }
        }
    }
}
