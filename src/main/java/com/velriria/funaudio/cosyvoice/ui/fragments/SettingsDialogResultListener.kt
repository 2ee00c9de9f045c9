/*
 * Runs the settings action chosen by id once a dialog returns its result. Ids 0 to 3 act only when
 * result_action is confirm, id 4 always refreshes the input mode row, and other ids do nothing.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.AccountLogoutCoordinator
import com.velriria.funaudio.cosyvoice.ClipboardHistoryManager
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class SettingsDialogResultListener(val fragment: SettingsFragment, val id: Int) : FragmentResultListener {

    override fun onFragmentResult(key: String, bundle: Bundle) {
        val f = fragment
        when (id) {
            0 -> {
                if (bundle.getString("result_action") != "confirm") return
                // Captured before launching, because requireContext inside the coroutine would
                // throw once the fragment is detached.
                val appContext = f.requireContext().applicationContext
                f.viewLifecycleOwner.lifecycleScope.launch {
                    onClearUserDictClickedTask(appContext)
                }
            }
            1 -> {
                if (bundle.getString("result_action") != "confirm") return
                // Sync is turned off before the history is cleared, and the row is then redrawn to
                // show the new state.
                ClipboardHistoryManager.setSyncEnabled(f.requireContext(), "user_toggle_settings", false)
                ClipboardHistoryManager.clearHistory(f.requireContext())
                f.refreshClipboardHistoryItem()
            }
            2 -> {
                if (bundle.getString("result_action") != "confirm") return
                // Sync is enabled before ensureInitialized runs, and the row is refreshed
                // afterwards.
                ClipboardHistoryManager.setSyncEnabled(f.requireContext(), "user_toggle_settings", true)
                ClipboardHistoryManager.ensureInitialized(f.requireContext())
                f.refreshClipboardHistoryItem()
            }
            3 -> {
                if (bundle.getString("result_action") != "confirm") return
                // The coordinator gets only a weak reference, so the pending logout does not keep
                // the activity alive.
                var activityWeakReference = WeakReference(f.requireActivity())
                AccountLogoutCoordinator.logout(
                    f.requireContext().applicationContext,
                    FragmentFunction(2, activityWeakReference)
                )
            }
            4 -> f.refreshInputModeItem()
        }
    }
}
