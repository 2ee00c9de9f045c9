/*
 * Keeps the feedback screen's reason list in step with one chip. Checking the chip adds the
 * reason's code to activity.reasons and unchecking removes it. The chip's stroke and selected
 * state are then updated, and the submit button state is recomputed.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.res.ColorStateList
import android.widget.CompoundButton
import com.google.android.material.chip.Chip

class ReasonCheckListener(
    val activity: FeedbackActivity,
    val reason: FeedbackActivity.FeedbackReason,
    val chip: Chip,
    val checkedColor: Int,
    val uncheckedColor: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val code = reason.code
        if (isChecked) activity.reasons.add(code) else activity.reasons.remove(code)
        val color = ColorStateList.valueOf(if (isChecked) checkedColor else uncheckedColor)
        chip.chipStrokeColor = color
        chip.isSelected = isChecked
        activity.updateSubmitState()
    }
}
