/*
 * Base bottom sheet that builds an option list entirely in code: a title bar, one row per option
 * with a title, an optional subtitle and a check icon, then a spacer view that subclasses may
 * replace. Subclasses supply titleResId, options, getCurrentValue and onOptionSelected. Each row
 * gets a click listener built from this fragment and its option, plus a SheetOptionBinder that is
 * bound at creation and kept in rows. onStart opens the sheet expanded with the collapsed state
 * skipped. onDestroyView removes the pending runnable from the main-thread handler and drops the
 * binders.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyViewUtils

/**
 * 通用选项列表底部弹出卡片。
 *
 * 子类只需提供标题、选项列表、当前值以及选择回调，
 * 卡片 UI 与各选项行由本基类统一构建。
 */
abstract class OptionListSheetFragment : BaseBottomSheetDialogFragment() {

    abstract val titleResId: Int
    abstract val options: List<SheetOption>

    /**
     * 当前选中值字符串，语义由子类定义。
     */
    abstract fun getCurrentValue(): String

    abstract fun onOptionSelected(option: SheetOption)

    /**
     * Holds one binder per row of the current view tree. It is cleared at the start of
     * onCreateView and in onDestroyView, so it never holds binders from an earlier view.
     */
    val rows = mutableListOf<SheetOptionBinder>()
    /**
     * The Dp values below are multiplied by the display density and truncated to int. For example,
     * 20dp at density 2.75 gives 55px, and 12dp gives 33px.
     */
    val horizontalPaddingDp = 20
    val bottomPaddingDp = 48
    val titleTextSize = 14f
    val subtitleTextSize = 12f
    val itemPaddingDp = 12
    val iconSizeDp = 16
    /**
     * Applied in onStart as the window dim amount behind the sheet.
     */
    val dimAmount = 0.3f

    val delayMillis = 150L

    /**
     * Its callbacks are removed from handler in onDestroyView, so a delayed task queued on the
     * main looper does not run after the view is gone.
     */
    var pendingRunnable: FragmentDispatchRunnable? = null
    val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        val density = resources.displayMetrics.density
        rows.clear()
        val horizontalPadding = (horizontalPaddingDp * density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            background = ContextCompat.getDrawable(context, R.drawable.shape_sheet_option_container)
            setPadding(
                horizontalPadding,
                0,
                horizontalPadding,
                (bottomPaddingDp * density).toInt()
            )
            // Turning off clipping lets children draw into the padding area, which the title's
            // negative margins rely on.
            setClipToPadding(false)
        }
        // 标题栏向两侧外扩，抵消容器的水平内边距
        val titleView = KeyViewUtils.inflateKeyView(root, titleResId, FragmentActionTask(9, this))
        val titleLayoutParams = titleView.layoutParams as LinearLayout.LayoutParams
        // The negative margins equal the container padding, so the title spans the full sheet
        // width. For example, 20dp padding at density 3 gives margins of -60px on both sides.
        val extraHorizontalInset = -horizontalPadding
        titleLayoutParams.marginStart = extraHorizontalInset
        titleLayoutParams.marginEnd = extraHorizontalInset
        root.addView(titleView)
        options.forEach { option ->
            val iconView = ImageView(context).apply {
                setImageResource(R.drawable.ic_sheet_option_check)
                imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.keyboard_key_text))
                val iconSize = (iconSizeDp * density).toInt()
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            }
            val titleTextView = TextView(context).apply {
                text = option.optionTitle
                textSize = titleTextSize
                setTextColor(ContextCompat.getColor(context, R.color.keyboard_key_text))
                setIncludeFontPadding(false)
            }
            val subtitle = option.subtitle
            // The subtitle supplier is invoked once, at view creation. Its result is cast to
            // CharSequence?, so a supplier returning another type throws ClassCastException.
            val subtitleView = subtitle?.let { supplier ->
                TextView(context).apply {
                    textSize = subtitleTextSize
                    setTextColor(ContextCompat.getColor(context, R.color.keyboard_key_text_secondary))
                    setIncludeFontPadding(false)
                    text = supplier.invoke() as CharSequence?
                }
            }
            // The leading view gets width 0 and weight 1 in both cases, whether it is the title
            // alone or a title-and-subtitle column. It therefore takes all space left after the
            // fixed-size icon, which stays at the row's end.
            val leadingContent = if (subtitleView != null) {
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(titleTextView)
                    addView(subtitleView)
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                }
            } else {
                titleTextView.apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                }
            }
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val padding = (itemPaddingDp * density).toInt()
                setPadding(padding, padding, padding, padding)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                addView(leadingContent)
                addView(iconView)
                isClickable = true
                isFocusable = true
                val value = TypedValue()
                // The row's foreground comes from a theme attribute. If the theme does not resolve
                // it, or resolves it to resource id 0, the row gets no foreground.
                if (context.theme.resolveAttribute(2130904015, value, true) && value.resourceId != 0) {
                    setForeground(ContextCompat.getDrawable(context, value.resourceId))
                }
            }
            row.setOnClickListener(ControlClickListener(3, this@OptionListSheetFragment, option))
            // The listener and the binder receive the same option instance.
            val binder = SheetOptionBinder(option, this@OptionListSheetFragment, row, iconView, subtitleView)
            binder.bind()
            rows.add(binder)
            root.addView(row)
        }
        // Added after all rows, so the spacer sits at the bottom. The default spacer has zero
        // height; a subclass can replace it, for example with createLabelView.
        root.addView(createSpacerView(context, density))
        return root
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setDimAmount(dimAmount)
        val bottomSheet = dialog?.findViewById<View>(R.id.design_bottom_sheet)
        bottomSheet?.let {
            // Does nothing if the dialog has no design_bottom_sheet view. With skipCollapsed,
            // dragging the expanded sheet down hides it instead of stopping at a peek height.
            val behavior = BottomSheetBehavior.from(it)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
        }
    }

    /**
     * Defaults to every option being enabled; subclasses may override it per option.
     */
    open fun isOptionEnabled(option: SheetOption): Boolean = true
    open fun createSpacerView(context: Context, density: Float): View {
        return View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
            )
        }
    }

    override fun getTheme(): Int = R.style.Theme_Cosyvoice_BottomSheetDialog

    override fun onDestroyView() {
        super.onDestroyView()
        // Callbacks are removed before the reference is dropped; otherwise the queued task could
        // no longer be cancelled.
        pendingRunnable?.let { handler.removeCallbacks(it) }
        pendingRunnable = null
        rows.clear()
    }

    companion object {
        @JvmStatic
        fun createLabelView(
            context: Context,
            density: Float,
            text: String
        ): TextView {
            // Unlike the row text, this label sets its size explicitly in sp (12sp). It also gets
            // 12dp start padding and a 4dp top margin, converted with the density passed in.
            return TextView(context).apply {
                setText(text)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(ContextCompat.getColor(context, R.color.keyboard_key_text_secondary))
                gravity = Gravity.CENTER_VERTICAL
                setPadding((12 * density).toInt(), 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = (4 * density).toInt()
                }
            }
        }
    }
}
