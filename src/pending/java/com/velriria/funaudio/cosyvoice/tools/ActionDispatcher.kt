package com.velriria.funaudio.cosyvoice.tools

import android.app.ProgressDialog
import android.os.Handler
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.AboutActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.ImeEventHandler
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import com.velriria.funaudio.cosyvoice.update.UpdateType
import dialogs.UpdateDialogs
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Behaviour is chosen by kind; the four untyped fields are cast to different types per branch, so
 * they must match the kind passed in.
 */
class ActionDispatcher(
    private val owner: Any?,
    private val widget: Any?,
    private val state: Any?,
    private val holder: Any?,
    private val kind: Int
) : (Any?, Any?) -> Unit {

    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            0 -> NavigationBarUtils.updateKeyboardCompensation(
                owner as FunAudioInputMethodService,
                widget as VoiceInputPanelView,
                state as IntRef,
                holder as ImeEventHandler
            )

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
                    UpdateDialogs.showUpdateDialog(fragmentManager, updateType, policy)
                } else {
                    ToastUtils.showResourceText(activity, R.string.check_update_no_new)
                }
            }
        }
    }
}
