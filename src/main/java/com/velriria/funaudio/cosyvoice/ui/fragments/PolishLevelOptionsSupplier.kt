/*
 * Supplies content for the polish-level sheet based on callbackType. Type 0 returns three
 * SheetOptions, each holding a new supplier of type 1, 2 or 3, and that supplier returns the
 * matching level's description string.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R

internal class PolishLevelOptionsSupplier(
    private val owner: PolishLevelSettingSheetFragment,
    private val callbackType: Int
) : ActionCallback {
    override fun invoke(): Any? {
        // Any type other than 0, 1 or 2 reaches the else branch and returns the aggressive
        // description.
        return when (callbackType) {
            0 -> listOf(
                SheetOption("STANDARD", owner.getString(R.string.polish_level_standard), PolishLevelOptionsSupplier(owner, 1)),
                SheetOption("LIGHT", owner.getString(R.string.polish_level_light), PolishLevelOptionsSupplier(owner, 2)),
                SheetOption("HEAVY", owner.getString(R.string.polish_level_aggressive), PolishLevelOptionsSupplier(owner, 3))
            )
            1 -> owner.getString(R.string.polish_level_standard_full_desc)
            2 -> owner.getString(R.string.polish_level_light_desc)
            else -> owner.getString(R.string.polish_level_aggressive_desc)
        }
    }
}
