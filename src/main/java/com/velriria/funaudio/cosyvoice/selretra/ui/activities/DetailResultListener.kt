/*
 * Routes dialog results for the detail screen by the kind fixed at construction. Kind 1 reacts to
 * the equity dialog's result_action, and any other kind treats a confirm as approval to delete.
 * Each path updates the activity's flags or views first, then launches the suspending work in the
 * activity's lifecycleScope, which is cancelled when the activity is destroyed.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.launch

/**
 * [SelreTraDetailActivity] 的 FragmentResult 监听：
 * - kind=0 删除确认结果
 * - kind=1 权益弹窗操作结果（查看、邀请、关闭）
 * (Build copy: the equity dialog's invite action is in the full file in src/pending.)
 */
class DetailResultListener : FragmentResultListener {

    val kind: Int
    val activity: SelreTraDetailActivity

    constructor(activity: SelreTraDetailActivity, kind: Int) {
        this.kind = kind
        this.activity = activity
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        when (kind) {
            1 -> {
                when (result.getString("result_action")) {
                    "confirm" -> {
                        activity.trackUnlockClick("view_now")
                        // The flag is checked and set before the coroutine is launched, so a
                        // repeated confirm cannot start a second unlock. This class never clears
                        // the flag, so later confirms do nothing until something else resets it.
                        if (!activity.unlockInProgress) {
                            activity.unlockInProgress = true
                            activity.lifecycleScope.launch { performEquityUnlock(activity) }
                        }
                    }
                    "cancel" -> {
                        activity.trackUnlockClick("close")
                        Logger.i("SelreTraDetailActivity", "onEquityDialogAction: dialog closed by cancel, mask kept")
                    }
                }
            }
            else -> {
                // A missing key gives null, which matches no action, so only an explicit confirm
                // deletes.
                val action = result.getString("result_action")
                if (action == "confirm") {
                    // The mask is shown and the button disabled before the launch, so a second
                    // delete cannot start while performDelete runs.
                    activity.binding.loadingMask.visibility = View.VISIBLE
                    activity.binding.deleteButton.isEnabled = false
                    activity.lifecycleScope.launch { performDelete(activity) }
                }
            }
        }
    }
}
