package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset

/**
 * Callbacks for the built-in skill style presets and the custom styles; kind selects the behaviour.
 */
class HotWordsStyleAction(
    private val fragment: HotWordsFragment,
    private val kind: Int
) : (Any?) -> Any?{
    /**
     * kind selects the branch: 0 applies a built-in preset, 1 computes the preset's display state,
     * 2 forwards an unlock click, any other value applies a custom style; p1 must match the type
     * each branch casts to.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {

            // Build copy: applying a preset (kind 0) and a custom style (kind 3) stay in
            // src/pending; they need the polish-style settings not yet in AppPreferences.
            0 -> return Unit

            /* ─── 分支 1: 结合选中与解锁状态交给 c_2.f ─── */
            1 -> {
                val preset = p1 as SkillStylePreset
                val pos = preset === fragment.getSelectedPreset()
                // Selection is again identity against currentStylePreset, combined with
                // styleUnlocks.
                return SkillStylePreset.isPresetLocked(preset, fragment.styleUnlocks, pos)
            }

            /* ─── 分支 2: 转交 onStyleUnlockClicked ─── */
            2 -> {
                p1 as SkillStylePreset
                fragment.onStyleUnlockClicked(p1)
                return Unit
            }

            else -> return Unit
        }
    }
}
