/*
 * A bottom sheet for bilingual shorthand-note settings builds one row for each source recognition
 * language and one for each translation language, all from the same item layout, in two scrollable
 * containers. It highlights the current choice in each list. Starting values come from
 * AppPreferences in onViewCreated. Row clicks go to ControlClickListener with codes 7 and 8 and
 * carry their option; the close button goes to FragmentActionTask(13) and the done button to
 * DialogActionListener(2). The two update methods index the row lists by the same option order
 * used to build them, so each build order and its update order must stay identical.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.MultiModeTouchListener
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SourceLanguageOption
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyViewUtils

/**
 * 速记双语设置弹窗
 *
 * 布局：
 * - 标题栏
 * - 原识别语言选项（Scroller1）
 * - 翻译语言选项（Scroller2）
 * - 底部完成按钮
 */
class TranslationLanguagePickerBottomSheet : BaseBottomSheetDialogFragment() {

    /**
     * Overwritten from preferences in onViewCreated; the update methods compare each row's option
     * against these fields.
     */
    var sourceOption: SourceLanguageOption = SourceLanguageOption.DEFAULT
    var translationOption: TranslationLanguageOption = TranslationLanguageOption.DEFAULT

    /**
     * Filled in onViewCreated in build order, so index i holds the row for the i-th option of the
     * matching order list.
     */
    val sourceOptionViews: MutableList<View> = mutableListOf()
    val translationOptionViews: MutableList<View> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_llm_prompt_picker_easynote_lang, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setDimAmount(0.3f)
        val sheet = dialog?.findViewById<android.view.View>(R.id.design_bottom_sheet) ?: return
        val behavior = BottomSheetBehavior.from(sheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed, dragging the sheet down hides it instead of stopping at a collapsed
        // height.
        behavior.skipCollapsed = true
    }

    override fun getTheme(): Int {
        return R.style.TransparentBottomSheetDialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()

        // 读取保存的语言选项
        sourceOption = AppPreferences.getEasynoteSourceLanguage(ctx)
        translationOption = AppPreferences.getEasynoteDestLanguage(ctx)

        val inflater = LayoutInflater.from(ctx)

        // ScrollView 触摸传递
        val outerScrollTouchListener = MultiModeTouchListener(3)
        // Both scroll views share one instance of the outer listener, and every option row shares
        // this nested one.
        val nestedTouchListener = MultiModeTouchListener(4)
        val scroller1 = view.findViewById<androidx.core.widget.NestedScrollView>(R.id.source_language_scroll_view)
        val scroller2 = view.findViewById<androidx.core.widget.NestedScrollView>(R.id.translation_language_scroll_view)
        scroller1.setOnTouchListener(outerScrollTouchListener)
        scroller2.setOnTouchListener(outerScrollTouchListener)

        // 原识别语言选项 (Scroller1)
        val sourceContainer = view.findViewById<LinearLayout>(R.id.source_language_container)
        // Cleared before filling so a recreated view doesn't keep stale rows ahead of the new
        // ones, which would break the index alignment.
        sourceOptionViews.clear()
        SourceLanguageOption.DISPLAY_ORDER.forEach { option ->
            val optionView = inflater.inflate(R.layout.picker_item_translation_lang, sourceContainer, false)
            val nameTv = optionView.findViewById<TextView>(R.id.option_name)
            val descTv = optionView.findViewById<TextView>(R.id.option_desc)

            nameTv.text = ctx.getString(option.nameRes)
            // descRes is nullable on source options. The !! means every option in DISPLAY_ORDER
            // needs a description, or building the sheet throws.
            descTv.text = ctx.getString(option.descRes!!)
            descTv.visibility = View.VISIBLE

            optionView.setOnClickListener(ControlClickListener(7, this, option))
            optionView.setOnTouchListener(nestedTouchListener)
            sourceOptionViews.add(optionView)
            sourceContainer.addView(optionView)
        }

        // 翻译语言选项 (Scroller2)
        val translationContainer = view.findViewById<LinearLayout>(R.id.translation_language_container)
        translationOptionViews.clear()
        // This list must match the one in updateTranslationSelection item for item. A different
        // order highlights the wrong row, and a longer list there would index past the end of the
        // row list.
        val ordered = listOf(
            TranslationLanguageOption.NONE,
            TranslationLanguageOption.CHINESE, TranslationLanguageOption.TC_CHINESE,
            TranslationLanguageOption.ENGLISH, TranslationLanguageOption.JAPANESE, TranslationLanguageOption.KOREAN,
            TranslationLanguageOption.FRENCH, TranslationLanguageOption.SPANISH, TranslationLanguageOption.GERMAN
        )
        ordered.forEach { option ->
            val optionView = inflater.inflate(R.layout.picker_item_translation_lang, translationContainer, false)
            val nameTv = optionView.findViewById<TextView>(R.id.option_name)
            val descTv = optionView.findViewById<TextView>(R.id.option_desc)

            nameTv.text = ctx.getString(option.labelRes)
            descTv.text = ctx.getString(option.descRes)

            optionView.setOnClickListener(ControlClickListener(8, this, option))
            optionView.setOnTouchListener(nestedTouchListener)
            translationOptionViews.add(optionView)
            translationContainer.addView(optionView)
        }

        // 初始化选中状态
        updateSourceSelection()
        // Both update methods run only after both lists are built, because they index into the
        // filled row lists.
        updateTranslationSelection()

        // 标题栏
        KeyViewUtils.bindKeyView(view.findViewById<View>(R.id.close_button),
            R.string.tongyitainhua_ome_edit_collapsing_dialog_cancel, false, FragmentActionTask(13, this))

        // 完成按钮
        view.findViewById<TextView>(R.id.done_button).setOnClickListener(DialogActionListener(2, this))
    }

    fun updateSourceSelection() {
        // For example, if DISPLAY_ORDER is [A, B, C] and sourceOption is B, row 1 is highlighted
        // and rows 0 and 2 are reset.
        SourceLanguageOption.DISPLAY_ORDER.forEachIndexed { index, option ->
            setOptionHighlighted(sourceOptionViews[index], option == sourceOption)
        }
    }

    fun updateTranslationSelection() {
        val ordered = listOf(
            TranslationLanguageOption.NONE,
            TranslationLanguageOption.CHINESE, TranslationLanguageOption.TC_CHINESE,
            TranslationLanguageOption.ENGLISH, TranslationLanguageOption.JAPANESE, TranslationLanguageOption.KOREAN,
            TranslationLanguageOption.FRENCH, TranslationLanguageOption.SPANISH, TranslationLanguageOption.GERMAN
        )
        ordered.forEachIndexed { index, option ->
            setOptionHighlighted(translationOptionViews[index], option == translationOption)
        }
    }

    companion object {
        /**
         * A selected row gets the border drawable and the brand text colour. An unselected row
         * gets a null background and the secondary colour, so calling this on every row also
         * clears any earlier highlight.
         */
        fun setOptionHighlighted(optionView: View, highlighted: Boolean) {
            val ctx = optionView.context
            optionView.background = if (highlighted)
                ContextCompat.getDrawable(ctx, R.drawable.picker_item_selected_border) else null
            optionView.findViewById<TextView>(R.id.option_name).setTextColor(
                ContextCompat.getColor(ctx, if (highlighted) R.color.color_semantic_content_brand else R.color.color_semantic_content_secondary)
            )
        }
    }
}
