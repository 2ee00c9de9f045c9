package com.velriria.funaudio.cosyvoice.tools

import android.app.ProgressDialog
import android.os.Handler
import app.sdk.MtopHelper
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.AboutActivity
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import com.velriria.funaudio.cosyvoice.update.UpdateType
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Behaviour is chosen by kind; the four untyped fields are cast to different types per branch, so
 * they must match the kind passed in.
 * (Build copy: only the update-check result of the About screen; kind 0, the keyboard's
 * navigation-bar compensation, stays in the full file in src/pending.)
 */
class ActionDispatcher(
    private val owner: Any?,
    private val widget: Any?,
    private val state: Any?,
    private val holder: Any?,
    private val kind: Int
) : callbacks.BiCallback {

    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            else -> {
                // For the update branch, first must be an UpdateType and second a nullable
                // UpdatePolicy, or the casts throw.
                val updateType = first as UpdateType
                val policy = second as UpdatePolicy?
                val loader = owner as Handler
                val runnable = widget as Runnable
                val activity = state as AboutActivity
                // Cancels the pending runnable first so it cannot fire after this result has been
                // handled.
                loader.removeCallbacks(runnable)
                activity.debugFlag = false
                // Stops before dismissing or showing anything once the activity is finishing,
                // avoiding UI work on a dying window.
                if (activity.isFinishing) return
                (holder as ObjectRef<ProgressDialog?>).element?.dismiss()
                // A dialog needs both a real update type and a policy; otherwise the user is told
                // there is no new version.
                if (updateType != UpdateType.NONE && policy != null) {
                    val fragmentManager = activity.supportFragmentManager
                    MtopHelper.showUpdateDialog(fragmentManager, updateType, policy)
                } else {
                    ToastUtils.showResourceText(activity, R.string.check_update_no_new)
                }
            }
        }
    }
}
