/*
 * Reads the current layout from the layout argument, falling back to kana, and marks the matching
 * row. On a pick it sends the new layout to the parent manager under request_japanese_layout. The
 * rows reuse the picker layout's cangjie and alternate views, relabelled as kana and romaji, and
 * each row tap goes to KeyboardModeClickListener with kind 0 or 1.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.LayoutPickerBinding
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyViewUtils

/**
 * Japanese keyboard layout sheet: kana or romaji, reported as request_japanese_layout; in add mode
 * (arg_mode_add) it closes after the pick, else it marks the new choice.
 */
class JapaneseLayoutPickerBottomSheet : BaseBottomSheetDialogFragment() {

    var binding: LayoutPickerBinding? = null
    var layout: String = "kana"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Read in onCreateView, before the rows are drawn; a missing argument keeps kana.
        layout = arguments?.getString("layout") ?: layout
        val b = LayoutPickerBinding.inflate(inflater, container, false)
        binding = b
        KeyViewUtils.bindKeyView(b.titleBar.root, R.string.japanese_layout_title, false, { dismiss() })
        b.cangjieLabel.setText(R.string.keyboard_layout_kana)
        b.alternateLabel.setText(R.string.keyboard_layout_romaji)
        b.cangjieRow.setOnClickListener(KeyboardModeClickListener(this, 0))
        b.alternateRow.setOnClickListener(KeyboardModeClickListener(this, 1))
        refreshSelection()
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    fun refreshSelection() {
        val b = binding ?: return
        // Any value other than romaji counts as kana, so an unknown layout marks the kana row.
        val isKana = layout != "romaji"
        b.cangjieRow.setBackgroundResource(if (isKana) R.drawable.bg_picker_row_selected else 0)
        b.alternateRow.setBackgroundResource(if (isKana) 0 else R.drawable.bg_picker_row_selected)
        // INVISIBLE keeps the check's space, so the rows do not shift when the choice moves.
        b.cangjieCheck.visibility = if (isKana) View.VISIBLE else View.INVISIBLE
        b.alternateCheck.visibility = if (isKana) View.INVISIBLE else View.VISIBLE
    }

    fun selectLayout(newLayout: String) {
        layout = newLayout
        // The result is sent before the sheet closes, in either mode.
        parentFragmentManager.setFragmentResult("request_japanese_layout", bundleOf("layout" to newLayout))
        val isAdd = arguments?.getBoolean("arg_mode_add", false) == true
        Logger.i("JapaneseLayoutPicker", "select: layout=$newLayout mode=${if (isAdd) "add" else "switch"}")
        // Dismissal allows state loss, so a pick made after the state is saved still closes the
        // sheet.
        if (isAdd) dismissAllowingStateLoss() else refreshSelection()
    }

    override fun getTheme(): Int = R.style.TransparentBottomSheetDialog
}
