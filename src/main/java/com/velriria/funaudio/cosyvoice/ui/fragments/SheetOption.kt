/*
 * Describes and binds the rows of an option sheet. A SheetOption carries an id, a title and an
 * optional subtitle callback, and ChoiceItem builds the same object. SheetOptionBinder sets a
 * row's check icon and its enabled look from the sheet's current value and its per-option enabled
 * test.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import callbacks.ActionCallback

/** One row of an [OptionListSheetFragment]; [subtitle] yields the row's second line when it is built. */
class SheetOption(val optionId: String, val optionTitle: String, val subtitle: ActionCallback?)

/** The same option under the names the option suppliers use. */
fun ChoiceItem(id: String, title: String, subtitle: ActionCallback?) = SheetOption(id, title, subtitle)

/** Binds one option row: the check shows on the stored value; a disabled option is dimmed. */
class SheetOptionBinder(
    val option: SheetOption,
    val sheet: OptionListSheetFragment,
    val row: View,
    val iconView: ImageView,
    val subtitleView: TextView?,
) : () -> Unit {

    fun bind() {
        // The check is made INVISIBLE rather than GONE, so the row keeps the icon's space and
        // titles line up whether or not they are checked.
        iconView.visibility = if (option.optionId == sheet.getCurrentValue()) View.VISIBLE else View.INVISIBLE
        val enabled = sheet.isOptionEnabled(option)
        row.isEnabled = enabled
        row.alpha = if (enabled) 1f else 0.4f
    }

    /**
     * Because the binder is a () -> Unit, it can be passed wherever a plain callback is wanted;
     * invoking it rebinds the row.
     */
    override fun invoke() = bind()
}
