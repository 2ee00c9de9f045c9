/*
 * Shows a bottom sheet for choosing the Chinese keyboard layout from the stored preference and
 * highlights the row that is active now. onCreateView builds the view, attaches one
 * LayoutPickerClickListener to each option row and paints the current state. selectLayout writes
 * the choice and posts an empty result under "request_chinese_layout". The "arg_mode_add" argument
 * decides whether a choice closes the sheet or only redraws it. Every view access goes through
 * binding, which exists only between onCreateView and onDestroyView.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.FragmentChineseKeyboardLayoutPickerBinding
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyViewUtils

/**
 * 中文键盘布局选择 Bottom Sheet。
 */
class ChineseLayoutPickerBottomSheet : BaseBottomSheetDialogFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; calls that use binding!! throw outside
     * that window, so only updateLayoutState tolerates a destroyed view.
     */
    var binding: FragmentChineseKeyboardLayoutPickerBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentChineseKeyboardLayoutPickerBinding.inflate(inflater, container, false)
        // Binds the shared key-row widget with its title text and a callback that dismisses this
        // sheet.
        KeyViewUtils.bindKeyView(
            binding!!.keyboardLayoutBottomSheetHuwenSwitchContainer.root,
            R.string.huwen_switch_title,
            false,
            { dismiss() },
        )
        // Must run after binding is assigned, because applyRippleToCards reads binding!!.
        applyRippleToCards()

        // The rows pick the 26-key (qwerty) or 9-key (t9) layout, the two the keyboard reads; the
        // cards under 9 keys open the pinyin and number sidebars' symbols.
        binding!!.optionCangjie9.setOnClickListener(LayoutPickerClickListener(this, 2))
        binding!!.optionCangjie26.setOnClickListener(LayoutPickerClickListener(this, 3))
        binding!!.optionPinyinZhengma.setOnClickListener(LayoutPickerClickListener(this, 1))
        binding!!.optionPinyin.setOnClickListener(LayoutPickerClickListener(this, 0))

        // Paints the highlight from the stored preference before the view is returned, so the
        // sheet opens already showing the current choice.
        updateLayoutState()

        // 记录发起模式:add 为添加布局模式,其他为切换
        val isAddMode = arguments?.getBoolean("arg_mode_add", false) == true
        // When no arguments are set, the flag falls back to false and the sheet runs in switch
        // mode.
        Logger.i("ChineseLayoutPicker", "onCreateView: mode=${if (isAddMode) "add" else "switch"}")

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** 卡片用 ripple 前景,按压有 ripple 动画 */
    private fun applyRippleToCards() {
        val rippleTheme = android.util.TypedValue()
        // Foregrounds are replaced only when the theme resolves this attribute to a real resource
        // id; otherwise both cards keep their default foreground.
        if (requireContext().theme.resolveAttribute(2130904015, rippleTheme, true)
            && rippleTheme.resourceId != 0) {
            binding!!.optionCangjie9.foreground = ContextCompat.getDrawable(requireContext(), rippleTheme.resourceId)
            binding!!.optionCangjie26.foreground = ContextCompat.getDrawable(requireContext(), rippleTheme.resourceId)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setDimAmount(0.30f)
        // Opens fully expanded rather than at peek height, while dragging stays on so the sheet
        // can still be swiped away; this is skipped if the sheet view is not found.
        dialog?.findViewById<android.view.View>(com.google.android.material.R.id.design_bottom_sheet)?.let {
            val behavior = BottomSheetBehavior.from(it)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isDraggable = true
        }
    }

    fun updateLayoutState() {
        // Returns quietly after the view has been destroyed. It reads the preference on every
        // call, so it always reflects the latest write.
        val b = binding ?: return
        val current = AppPreferences.getChineseKeyboardLayout(requireContext())
        // This is a binary check: "qwerty" selects the pinyin row; t9 highlights the 9-key row
        // (pinyin_zhengma) and checks its box (cangjie26).
        val isQwerty = current == "qwerty"

        // 选中 option 加背景
        b.optionPinyin.setBackgroundResource(if (isQwerty) R.drawable.bg_picker_row_selected else 0)
        b.optionPinyinZhengma.setBackgroundResource(if (isQwerty) 0 else R.drawable.bg_picker_row_selected)

        // 选中 option 加勾
        b.checkboxPinyin.visibility = if (isQwerty) android.view.View.VISIBLE else android.view.View.INVISIBLE
        b.checkboxCangjie26.visibility = if (isQwerty) android.view.View.INVISIBLE else android.view.View.VISIBLE

        // 拼音布局时隐藏专属卡片
        b.cangjieOptionsContainer.visibility = if (isQwerty) android.view.View.GONE else android.view.View.VISIBLE
    }

    /**
     * Example: if the stored value is "qwerty" and layout is "t9", the new value is written, the
     * result is posted, and in switch mode the 9-key row becomes highlighted. The result is posted
     * even when nothing changed.
     */
    fun selectLayout(layout: String) {
        val current = AppPreferences.getChineseKeyboardLayout(requireContext())
        val changed = (current != layout)
        if (changed) AppPreferences.setKeyboardLayout(requireContext(), layout)

        parentFragmentManager.setFragmentResult(
            "request_chinese_layout",
            Bundle.EMPTY
        )
        // changed=true 表示用户实际切换了布局(非仅打开 sheet)
        val isAddMode = arguments?.getBoolean("arg_mode_add", false) == true
        Logger.i("ChineseLayoutPicker", "select: layout=$layout changed=$changed mode=${if (isAddMode) "add" else "switch"}")
        if (isAddMode) {
            // 添加模式:选完立即关闭
            dismissAllowingStateLoss()
        } else {
            // 切换模式:刷新选中状态
            updateLayoutState()
        }
    }

    /**
     * Gives the dialog the app's bottom-sheet theme overlay.
     */
    override fun getTheme(): Int = com.velriria.funaudio.cosyvoice.R.style.ReimagineThemeOverlay_BottomSheetDialog
}
