/*
 * Routes the result of a dialog to one of two handlers, chosen by the constructor's registry
 * value. Registry 0 handles the invite-redeem dialog: it checks the "result_action" extra against
 * the code waiting in InviteRedeemer.pendingFetch. Any other registry handles the co-creation
 * guide dialog: it either submits agreement through CoCreationManager or records a decline.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.equity.InviteRedeemer
import com.velriria.funaudio.cosyvoice.tools.Logger

/** 邀请兑换弹窗与共创引导弹窗的结果回调。 */
internal class CoCreationResultListener(
    private val activity: MainActivity,
    private val registry: Int,
) : FragmentResultListener {
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        when (registry) {
            0 -> {
            val action = result.getString("result_action")
                val pending = InviteRedeemer.pendingFetch

                // The code is verified only if the user confirmed and a pending fetch still
                // exists. A confirm with no pending fetch is handled like a cancel: the dialog
                // flag is cleared and pendingFetch is reset to null.
                if (action == "confirm" && pending != null) {
                    activity.verifyInviteCodeAndFeedback(pending.inviteCode)
                } else {
                    activity.inviteDialogShowing = false
                    Logger.i("MainActivity", "invite redeem cancelled")
                    InviteRedeemer.pendingFetch = null
                }
            }

            else -> {
            val action = result.getString("result_action")
                if (action == "confirm") {
                    Logger.i("MainActivity", "guide agreed")
                    MainActivity.trackEvent(110, "co_creation_guide_agree")
                    Logger.i("MainActivity", "submitCoCreationAgree: update(true, true, popup)")
                    // The update result goes to an ActivityResultDispatcher with registry 1, so
                    // the outcome is handled later by that dispatcher and not here.
                    CoCreationManager.update(true, true, "popup",
                        ActivityResultDispatcher(activity, 1))
                } else {
                    Logger.i("MainActivity", "guide declined")
                    CoCreationManager.noteGuideShown(activity)
                    MainActivity.trackEvent(110, "co_creation_guide_decline")
                }
            }
        }
    }
}
