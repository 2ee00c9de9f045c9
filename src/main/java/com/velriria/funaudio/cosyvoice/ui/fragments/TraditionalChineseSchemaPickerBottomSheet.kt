/*
 * A bottom sheet lets the user choose between two traditional-Chinese input schemas, the cangjie
 * row and an alternate row, and posts the choice to the parent fragment manager under
 * request_traditional_chinese_schema with the value in KEY_SCHEMA. The starting schema is read
 * from ARG_SELECTED_SCHEMA in onCreate, defaulting to "cangjie". SchemaPickerClickListener is
 * attached to the rows with codes 0 and 1. selectSchema stores the value, posts the result, and
 * then either dismisses the sheet in add mode or redraws the highlight. The binding lives only
 * between onCreateView and onDestroyView, and refreshSelection does nothing outside that window.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.databinding.LayoutPickerBinding
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyViewUtils

/**
 * 繁体中文输入方案选择弹窗
 *
 * arg_mode_add=true 时选中后回调并关闭；否则回调后仅刷新选中状态。
 */
class TraditionalChineseSchemaPickerBottomSheet : BaseBottomSheetDialogFragment() {

    var binding: LayoutPickerBinding? = null
    /**
     * Any value other than "cangjie" counts as the alternate schema in refreshSelection, so an
     * unknown string highlights the alternate row.
     */
    var schema: String = "cangjie"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 参数在构造之后才可用
        schema = arguments?.getString(ARG_SELECTED_SCHEMA) ?: schema
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_picker, container, false)
        binding = LayoutPickerBinding.bind(view)
        val base = binding!!
        KeyViewUtils.bindKeyView(base.titleBar.root, R.string.tongyitainhua_ome_edit_collapsing_dialog_title, false,
            FragmentActionTask(12, this))

        val tv = android.util.TypedValue()
        // Both rows get the theme's ripple only when the attribute resolves to a real resource. It
        // is set as the foreground, which leaves the background free for the selected-state
        // drawable.
        if (requireContext().theme.resolveAttribute(R.attr.selectableItemBackground, tv, true) && tv.resourceId != 0) {
            base.cangjieRow.foreground = androidx.core.content.ContextCompat.getDrawable(requireContext(), tv.resourceId)
            base.alternateRow.foreground = androidx.core.content.ContextCompat.getDrawable(requireContext(), tv.resourceId)
        }
        base.cangjieRow.setOnClickListener(SchemaPickerClickListener(this, 0))
        base.alternateRow.setOnClickListener(SchemaPickerClickListener(this, 1))

        // Draws the initial highlight for the schema taken from the arguments before any click
        // happens.
        refreshSelection()
        Logger.i(TAG, "onCreateView: mode=${if (arguments?.getBoolean(ARG_MODE_ADD, false) == true) "add" else "switch"}")
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views. refreshSelection returns early while binding is null.
        binding = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setDimAmount(0.3f)
        // If the design_bottom_sheet container isn't found, the dim still applies but the sheet
        // state is left unchanged.
        val sheet = dialog?.findViewById<View>(R.id.design_bottom_sheet) ?: return
        val behavior = BottomSheetBehavior.from(sheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isDraggable = true
    }

    fun refreshSelection() {
        val base = binding ?: return
        val isCangjie = schema == "cangjie"
        // Passing 0 clears the background, so only one row carries the selected drawable. The
        // checks use INVISIBLE rather than GONE so both rows keep the same layout.
        base.cangjieRow.setBackgroundResource(if (isCangjie) R.drawable.bg_picker_row_selected else 0)
        base.alternateRow.setBackgroundResource(if (isCangjie) 0 else R.drawable.bg_picker_row_selected)
        base.cangjieCheck.visibility = if (isCangjie) View.VISIBLE else View.INVISIBLE
        base.alternateCheck.visibility = if (isCangjie) View.INVISIBLE else View.VISIBLE
    }

    fun selectSchema(newSchema: String) {
        schema = newSchema
        // The result is posted before any dismiss, in both modes. A missing ARG_MODE_ADD counts as
        // switch mode.
        parentFragmentManager.setFragmentResult("request_traditional_chinese_schema",
            bundleOf(KEY_SCHEMA to newSchema))
        val isAdd = arguments?.getBoolean(ARG_MODE_ADD, false) == true
        Logger.i(TAG, "select: schema=$newSchema mode=${if (isAdd) "add" else "switch"}")
        if (isAdd) {
            // Dismissing with state loss allowed avoids an exception if the host state is already
            // saved.
            dismissAllowingStateLoss()
        } else {
            refreshSelection()
        }
    }

    override fun getTheme(): Int {
        return R.style.TransparentBottomSheetDialog
    }

    companion object {
        private const val TAG = "TraditionalChineseSchemaPicker"
        const val KEY_SCHEMA = "schema"
        const val ARG_SELECTED_SCHEMA = "arg_selected_schema"
        const val ARG_MODE_ADD = "arg_mode_add"
    }
}
