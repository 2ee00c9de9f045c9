package app.tasks

import android.widget.CompoundButton
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment

/**
 * (Build copy: kind 0, the update dialog's skip-version box; the other kind, a Chip's internal
 * checked-state wiring, stays in the full file in src/pending.)
 */
class CheckedChangeListener(val kind: Int, val target: Any) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> {
                val fragment = target as AppUpdateDialogFragment
                if (isChecked) {
                    val requireContext = fragment.requireContext()
                    val version = fragment.policy.recommendUpdateBelowVersion
                    AppPreferences.getTutorialPrefs(requireContext).edit().putString("skipped_update_version", version).apply()
                } else {
                    val requireContext = fragment.requireContext()
                    AppPreferences.getTutorialPrefs(requireContext).edit().putString("skipped_update_version", "").apply()
                }
                return
            }
        }
    }
}
