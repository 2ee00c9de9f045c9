/*
 * Builds in code a clipboard view for the keyboard area with three stacked layers: a prompt to
 * turn on clipboard sync, the history list with its empty state, and a dimmed delete-confirmation
 * overlay drawn on top. refresh() is the entry point. It relocalizes every label, hides the
 * overlay, and then shows either the prompt or the history, depending on ClipboardHistoryManager's
 * sync flag. refreshHistory() reloads the history into ClipboardHistoryAdapter and picks the list
 * or the empty state. On each pass the listener is told whether a delete control should show. The
 * panel itself starts GONE, and the methods here only toggle its inner layers.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.ClipboardHistoryManager
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.ScrollListener

/**
 * 剪贴板历史面板。
 *
 * 内容：
 * - 未开启剪贴板同步：确认面板（标题 + 说明 + 两个按钮）。
 * - 已开启：历史列表（RecyclerView）；列表为空时显示空态（插图 + tip_no_clipboard_history）。
 * - 删除确认遮罩。
 */
class ClipboardHistoryPanel(context: Context) : FrameLayout(context) {

    // ==================== 颜色 ====================

    val textColor = context.getColor(R.color.function_panel_text)
    /**
     * Like textColor, these colors are resolved once at construction. refresh() re-reads only
     * strings, so a theme change reaches this panel only when a new panel is built.
     */
    val neutralButtonColor = context.getColor(R.color.keyboard_panel_button)
    /**
     * Pressed fill of non-secondary buttons in createButton.
     */
    val neutralFillColor = context.getColor(R.color.keyboard_panel_button_pressed)
    /**
     * Default fill of secondary buttons, which also get white text.
     */
    val accentColor = context.getColor(R.color.keyboard_panel_accent)
    val itemPrimaryColor = context.getColor(R.color.clipboard_item_background)
    val itemSecondaryColor = context.getColor(R.color.clipboard_item_icon)
    val itemTertiaryColor = context.getColor(R.color.clipboard_item_tertiary)

    // ==================== 内部 View ====================

    val confirmPanel = LinearLayout(context)
    /**
     * These four and the four overlay views below are assigned once in init. refresh() later only
     * swaps their text for the current locale.
     */
    val titleView: TextView
    val messageView: TextView
    val primaryButton: Button
    val secondaryButton: Button

    val historyPanel = LinearLayout(context)
    val historyList = RecyclerView(context)
    val emptyPanel = LinearLayout(context)
    val emptyText = TextView(context)
    /**
     * Its items are replaced wholesale by refreshHistory and are never edited in place here.
     */
    val historyAdapter = ClipboardHistoryAdapter(this)

    /**
     * Added last in init, so as the top child of this FrameLayout it draws over both other layers
     * when visible.
     */
    val overlayPanel = FrameLayout(context)
    val overlayTitleView: TextView
    val overlayMessageView: TextView
    val overlayPrimaryButton: Button
    val overlaySecondaryButton: Button

    /**
     * refresh and refreshHistory call it with false when sync is off or history is empty, and with
     * true otherwise. While null, no one is told.
     */
    var listener: WidgetMarker? = null

    /** 待处理项，刷新历史时清空 */
    var pendingTask: Runnable? = null

    /** The row swiped open to show its delete button; one at a time. */
    @JvmField
    var openPanel: ExpandablePanel? = null

    // ==================== 构造器 ====================

    init {
        // panelColor is shared by the confirm card and the overlay card. messageColor below keeps
        // textColor's RGB and replaces its alpha with 0x99, so 0xFF202020 becomes 0x99202020,
        // which is alpha 153 of 255.
        val panelColor = context.getColor(R.color.keyboard_panel_background)
        // 说明文字：主文字颜色 60% 不透明度
        val messageColor = (textColor and 0xFFFFFF) or 0x99000000.toInt()

        setBackgroundColor(Color.TRANSPARENT)
        visibility = GONE

        // 确认面板
        confirmPanel.orientation = LinearLayout.VERTICAL
        confirmPanel.background = GradientDrawable().apply {
            setCornerRadius(dpToPx(24f).toFloat())
            setColor(panelColor)
        }
        confirmPanel.setPadding(
            dpToPx(20f), dpToPx(20f),
            dpToPx(20f), dpToPx(20f)
        )
        // Stays hidden until refresh() finds sync off.
        confirmPanel.visibility = GONE

        titleView = TextView(context).apply {
            text = context.getString(R.string.clipboard_panel_title)
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        confirmPanel.addView(
            titleView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        messageView = TextView(context).apply {
            text = context.getString(R.string.clipboard_panel_message)
            setTextColor(messageColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        confirmPanel.addView(
            messageView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(12f) }
        )

        val buttonRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Enable switches straight to the history. Later hides every layer through switchToRetry
        // and leaves the sync flag unchanged.
        primaryButton = createButton(context.getString(R.string.enable), false, null) { enableClipboardSync() }
        secondaryButton = createButton(context.getString(R.string.clipboard_panel_later), true, null) { switchToRetry() }
        // Zero width with weight 1 splits the row evenly between both buttons, and the second one
        // gets a 12dp start margin as a gap.
        buttonRow.addView(
            primaryButton,
            LinearLayout.LayoutParams(0, dpToPx(44f), 1f)
        )
        buttonRow.addView(
            secondaryButton,
            LinearLayout.LayoutParams(0, dpToPx(44f), 1f).apply { marginStart = dpToPx(12f) }
        )
        confirmPanel.addView(
            buttonRow,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(16f) }
        )
        // The horizontal margins keep the rounded card off the edges, and Gravity.CENTER centers
        // it vertically in this panel.
        addView(confirmPanel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            leftMargin = dpToPx(16f)
            rightMargin = dpToPx(16f)
        })

        // ==================== 历史面板 ====================
        historyPanel.orientation = LinearLayout.VERTICAL
        // Stays hidden until sync is found on.
        historyPanel.visibility = GONE
        historyPanel.setPadding(0, dpToPx(8f), 0, 0)

        // 空态面板：插图 + tip_no_clipboard_history（上下居中）
        emptyPanel.apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = GONE
            setPadding(dpToPx(16f), 0, dpToPx(16f), 0)
        }
        // 空态插图
        val emptyIcon = ImageView(context).apply {
            setImageResource(R.drawable.ic_empty_clipboard)
        }
        emptyPanel.addView(
            emptyIcon,
            LinearLayout.LayoutParams(dpToPx(120f), dpToPx(120f))
        )
        emptyText.apply {
            text = context.getString(R.string.tip_no_clipboard_history)
            setTextColor(context.getColor(R.color.keyboard_icon_btn_border))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
        }
        emptyPanel.addView(
            emptyText,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        // emptyPanel and historyList both take height 0 with weight 1. refreshHistory makes one of
        // them visible and the other GONE, and a GONE child takes no space, so the visible one
        // fills the panel.
        historyPanel.addView(
            emptyPanel,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        )

        // 历史列表
        historyList.layoutManager = LinearLayoutManager(context)
        historyList.adapter = historyAdapter
        historyList.addOnScrollListener(
            ScrollListener(
                5, this
            )
        )

        historyPanel.addView(
            historyList,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        )

        addView(historyPanel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // ==================== 删除确认遮罩 ====================
        overlayPanel.visibility = GONE
        // An alpha of 0x66 is 102 of 255, which gives a black scrim of about 40% over the list.
        overlayPanel.setBackgroundColor(0x66000000)

        // Same corner radius, color and padding as the confirm card, so both dialogs look alike.
        val overlayContent = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setCornerRadius(dpToPx(24f).toFloat())
                setColor(panelColor)
            }
            setPadding(
                dpToPx(20f), dpToPx(20f),
                dpToPx(20f), dpToPx(20f)
            )
        }

        overlayTitleView = TextView(context).apply {
            text = context.getString(R.string.delete_confirm_title)
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        overlayContent.addView(
            overlayTitleView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        overlayMessageView = TextView(context).apply {
            text = context.getString(R.string.delete_confirm_message)
            setTextColor(messageColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
        }
        overlayContent.addView(
            overlayMessageView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(12f) }
        )

        val overlayButtonRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        overlayPrimaryButton = createButton(context.getString(R.string.delete), false, null) {
            ClipboardPanelActions(this, 3)()
        }
        // Cancel passes an explicit fill. It keeps the secondary white text, but this color
        // replaces accentColor, and its pressed fill is this color darkened.
        overlaySecondaryButton = createButton(
            context.getString(R.string.cancel),
            true,
            context.getColor(R.color.keyboard_key_glass_border)
        ) { hideDeleteOverlay() }
        overlayButtonRow.addView(
            overlayPrimaryButton,
            LinearLayout.LayoutParams(0, dpToPx(44f), 1f)
        )
        overlayButtonRow.addView(
            overlaySecondaryButton,
            LinearLayout.LayoutParams(0, dpToPx(44f), 1f).apply { marginStart = dpToPx(12f) }
        )
        overlayContent.addView(
            overlayButtonRow,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(16f) }
        )

        overlayPanel.addView(
            overlayContent,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                leftMargin = dpToPx(16f)
                rightMargin = dpToPx(16f)
            }
        )
        // Full size lets the scrim cover the whole panel while the card inside stays centered.
        addView(overlayPanel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    // ==================== 刷新 ====================

    fun refresh() {
        // Strings come from a locale-applied context, so a language change reaches the existing
        // views without rebuilding them.
        val ctx = LocaleManager.applyLocale(context)
        titleView?.text = ctx.getString(R.string.clipboard_panel_title)
        messageView?.text = ctx.getString(R.string.clipboard_panel_message)
        primaryButton?.text = ctx.getString(R.string.enable)
        secondaryButton?.text = ctx.getString(R.string.clipboard_panel_later)
        overlayTitleView?.text = ctx.getString(R.string.delete_confirm_title)
        overlayMessageView?.text = ctx.getString(R.string.delete_confirm_message)
        overlayPrimaryButton?.text = ctx.getString(R.string.delete)
        overlaySecondaryButton?.text = ctx.getString(R.string.cancel)
        // 空态文案跟随（不看 syncEnabled）
        emptyText.text = ctx.getString(R.string.tip_no_clipboard_history)

        // 强制隐藏删除确认遮罩
        overlayPanel.visibility = GONE

        // Capture runs on every refresh before the sync check, including when sync turns out to be
        // off.
        ClipboardHistoryManager.captureClipboard(context)
        val syncEnabled = ClipboardHistoryManager.isSyncEnabled(context)
        // The two layers are always set opposite each other, so exactly one of confirm and history
        // shows.
        confirmPanel.visibility = if (syncEnabled) GONE else VISIBLE
        historyPanel.visibility = if (syncEnabled) VISIBLE else GONE
        if (syncEnabled) {
            refreshHistory()
        } else {
            // With sync off no list is shown, so the delete control is hidden.
            listener?.updateClipboardDeleteVisible(false)
        }
    }

    fun refreshHistory() {
        // Reset before the reload, so a task stored before this call is not kept past it.
        pendingTask = null
        val items = ArrayList(ClipboardHistoryManager.listHistory(context))
        // The copy is a new list, so the adapter never holds the list that listHistory returned.
        historyAdapter.items = items
        // The whole list was swapped, so every row is rebound.
        historyAdapter.notifyDataSetChanged()
        // 列表为空时显示空态面板，否则显示 RecyclerView。
        val isEmpty: Boolean = historyAdapter.items.isEmpty()
        // With 0 items the empty panel shows, the list hides, and the listener gets false. With 3
        // items it is the reverse, and the listener gets true.
        emptyPanel.visibility = if (isEmpty) VISIBLE else GONE
        historyList.visibility = if (isEmpty) GONE else VISIBLE
        listener?.updateClipboardDeleteVisible(!isEmpty)
    }

    // ==================== 动作 ====================

    private fun enableClipboardSync() {
        // Sync is switched on before captureClipboard is called.
        ClipboardHistoryManager.setSyncEnabled(context, "user_toggle_ime_panel", true)
        ClipboardHistoryManager.captureClipboard(context)
        // refreshHistory only toggles list versus empty state, so the outer layers are set here
        // explicitly.
        confirmPanel.visibility = GONE
        historyPanel.visibility = VISIBLE
        overlayPanel.visibility = GONE
        // refreshHistory 内部会同步 adapter 与可见性
        refreshHistory()
    }

    private fun switchToRetry() {
        // Hides all three layers and leaves the panel blank until the next refresh(). The sync
        // flag stays as it was.
        confirmPanel.visibility = GONE
        historyPanel.visibility = GONE
        overlayPanel.visibility = GONE
    }

    private fun hideDeleteOverlay() {
        // Only the scrim is hidden; the list below keeps its state.
        overlayPanel.visibility = GONE
    }

    // ==================== 按钮构造 ====================

    fun createButton(text: String, secondary: Boolean, fillColor: Int?, action: () -> Unit): Button {
        // defStyleAttr 0 passes no default button style, so the padding, minimum sizes, text
        // styling and background set below define the look.
        val raw = Button(context, null, 0)
        raw.text = text
        raw.isAllCaps = false
        raw.gravity = Gravity.CENTER
        raw.setPadding(0, 0, 0, 0)
        // Both the TextView minimums and the View minimums are zeroed, so neither can hold the
        // button larger than its 44dp row slot.
        raw.minWidth = 0
        raw.minHeight = 0
        raw.minimumWidth = 0
        raw.minimumHeight = 0
        raw.includeFontPadding = false
        raw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        // Single line plus uniform autosize from 12sp to 15sp in 1sp steps makes long labels
        // shrink instead of wrapping.
        raw.maxLines = 1
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            raw,
            12,
            15,
            1,
            TypedValue.COMPLEX_UNIT_SP
        )
        raw.typeface = Typeface.DEFAULT_BOLD
        raw.setTextColor(if (secondary) Color.WHITE else textColor)
        // An explicit fillColor wins. Otherwise secondary buttons get accentColor and the rest get
        // the neutral button color.
        val bg = fillColor ?: if (secondary) accentColor else neutralButtonColor
        // dpToPx truncates toward zero, so 22dp at density 2.75 is 60.5px and becomes 60.
        val cornerRadius = dpToPx(22f).toFloat()
        // 按下态：强调色按钮叠加 30% 黑色
        val pressFill = if (secondary) {
            // compositeColors scales each channel of an opaque bg by 178/255, so a channel value
            // of 128 becomes 89.
            ColorUtils.compositeColors(0x4D000000, bg)
        } else {
            neutralFillColor
        }
        // The pressed entry is added first because a StateListDrawable uses the first matching
        // entry, and the empty state array matches every state. In the other order the pressed
        // color would never show.
        raw.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setCornerRadius(cornerRadius); setColor(pressFill)
            })
            addState(intArrayOf(), GradientDrawable().apply {
                setCornerRadius(cornerRadius); setColor(bg)
            })
        }
        raw.setOnClickListener { action() }
        return raw
    }


    // ==================== 工具 ====================

    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
}
