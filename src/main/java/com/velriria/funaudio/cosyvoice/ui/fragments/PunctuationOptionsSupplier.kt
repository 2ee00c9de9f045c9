/*
 * Supplies content for the punctuation sheet based on callbackType. Type 0 returns three
 * SheetOptions, each holding a new supplier of type 1, 2 or 3, and that supplier returns the
 * matching option's description string.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R

internal class PunctuationOptionsSupplier(
    private val owner: PunctuationSettingSheetFragment,
    private val callbackType: Int
) : ActionCallback {
    override fun invoke(): Any? {
        // Any type other than 0, 1 or 2 reaches the else branch and returns the no-end
        // description.
        return when (callbackType) {
            0 -> listOf(
                SheetOption("SMART", owner.getString(R.string.punctuation_smart), PunctuationOptionsSupplier(owner, 1)),
                SheetOption("SPACE", owner.getString(R.string.punctuation_space), PunctuationOptionsSupplier(owner, 2)),
                SheetOption("NO_END", owner.getString(R.string.punctuation_no_end), PunctuationOptionsSupplier(owner, 3))
            )
            1 -> owner.getString(R.string.punctuation_smart_desc)
            2 -> owner.getString(R.string.punctuation_space_desc)
            else -> owner.getString(R.string.punctuation_no_end_desc)
        }
    }
}
