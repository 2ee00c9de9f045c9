/*
 * Styles a bottom sheet dialog when it is shown and opens it at full height, already expanded.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velriria.funaudio.cosyvoice.R

/**
 * 配置底部抽屉样式并展开
 */
class BottomSheetShowListener(
    val dialog: BottomSheetDialog,
    val peekHeight: Int,
    val fragment: HistoryDetailDialogFragment
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        // Returns early if the dialog has no Material bottom sheet container, so nothing is
        // styled.
        val bottomSheet = (dialogInterface as BottomSheetDialog).findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet
        ) ?: return

        bottomSheet.setBackgroundResource(R.drawable.input_method_setting_bottom_sheet_background)
        // Clipping to the outline keeps the sheet's content inside the outline of the background
        // drawable.
        bottomSheet.clipToOutline = true

        dialog.window?.setNavigationBarColor(fragment.requireContext().getColor(R.color.home_bottom_screen_background_color))
        val behavior = BottomSheetBehavior.from(bottomSheet)

        // 高度铺满并直接展开
        bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        behavior.peekHeight = peekHeight
        // Turning off fit-to-contents lets the MATCH_PARENT height apply, and skipCollapsed
        // together with isHideable makes a drag down hide the sheet instead of stopping at peek
        // height.
        behavior.isFitToContents = false
        behavior.skipCollapsed = true
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isHideable = true

        bottomSheet.requestLayout()
        dialog.window?.decorView?.requestLayout()
    }
}
