package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.widget.TextView

/**
 * The text a selection menu's "Copy paragraph" copies. Kind 0: the whole text of the row's view.
 */
class SelectionTextProvider(
    private val kind: Int,
    private val target: Any,
) : () -> CharSequence? {
    override fun invoke(): CharSequence? = when (kind) {
        else -> (target as TextView).text
    }
}
