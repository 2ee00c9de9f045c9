package app.tasks

import D1.v_2
import android.widget.CompoundButton
import com.google.android.material.chip.Chip
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment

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
            else -> {
                val chip = target as Chip
                val internalListener = chip.j
                if (internalListener != null) {
                    val group = (internalListener as v_2).a as v1.b_2
                    if (if (isChecked) group.a(chip) else group.g(chip, group.b)) {
                        group.e()
                    }
                }
                val userListener = chip.i
                if (userListener != null) {
                    userListener.onCheckedChanged(compoundButton, isChecked)
                    return
                }
                return
            }
        }
    }
}
