/*
 * Builds and drives the input method's function panel, which starts hidden. Its first level is a
 * grid of shortcut tiles. Its second level is either a row of three tiles or a scrollable
 * two-column grid of language styles. Taps pass through onLevel1Click, onLevel2Click and
 * onStyleItemClick, which reach the input method service by casting listener to BridgeRegistry,
 * then open activities, switch input modes, show the height overlay or apply a style. setLevel
 * stores the level and page, and updateLevelVisibility turns that state into row visibility,
 * loading custom styles for the grid when needed. A keyboard_settings preference listener,
 * registered only while attached, re-lays out level 1 and refreshes labels.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.DictationStyleItem
import com.velriria.funaudio.cosyvoice.DictationStyleManager
import com.velriria.funaudio.cosyvoice.DictationStyleResultCallback
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.MemoQuickLaunchActivity
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset
import support.BridgeRegistry
import kotlin.math.round

/**
 * Function panel with two-level navigation.
 * Level 1: main functions.
 * Level 2: the keyboard layout row and the language style grid.
 */
class FunctionPanelView(context: Context, scale: Float) : FrameLayout(context) {

    enum class Level { LEVEL1, LEVEL2 }
    /**
     * INPUT_LANGUAGE has no rows of its own in this view: on that page updateLevelVisibility hides
     * the level-2 row, the style grid and the bottom spacer alike.
     */
    enum class Level2Page { KEYBOARD_LAYOUT, INPUT_LANGUAGE, LANGUAGE_STYLE }

    /** Scale for function-panel text and icons. */
    var sizeScale: Float = scale
        private set

    private var selectedIndex = -1

    private val keyboardLayouts = listOf("qwerty", "t9", "kana")
    /**
     * languageList is private and only ever holds these three layouts, and multiLanguageEnabled is
     * fixed true, so every languageList.size > 1 guard in this class passes.
     */
    private var languageList = keyboardLayouts
    private val multiLanguageEnabled = true

    /**
     * level2Page keeps its last value while level 1 shows, and setLevel compares both fields, so a
     * call that changes only the page still counts as a change.
     */
    private var level2Page: Level2Page = Level2Page.KEYBOARD_LAYOUT
    private var level: Level = Level.LEVEL1

    /**
     * Filled by buildLayout: level1Items holds six tiles in creation order (four main functions,
     * keyboard height, more), which layoutLevel1Rows and onMeasure index by position; level2Items
     * holds the three level-2 tiles.
     */
    private val level1Items = mutableListOf<ContainerLinearLayout>()
    private val level2Items = mutableListOf<ContainerLinearLayout>()
    /**
     * level1Labels receives five labels; the more tile's label goes to moreLabel instead.
     */
    private val level1Labels = mutableListOf<TextView>()
    private val level2Labels = mutableListOf<TextView>()

    /**
     * One entry per real style-grid item, in gridItems order: labelViews holds each cell's title
     * and indicatorViews holds a checkbox or null for a locked preset, so index i of both lists
     * refers to gridItems[i].
     */
    private val indicatorViews = mutableListOf<ImageView?>()
    private val labelViews = mutableListOf<TextView>()

    /**
     * Kept in a field so the same instance is registered in onAttachedToWindow and unregistered in
     * onDetachedFromWindow.
     */
    private val preferenceListener = PreferenceChangeListener()

    /**
     * Every SkillStylePreset entry in declaration order; gridItems lists custom styles first, then
     * these presets, and is refilled by buildLevel2StyleGrid.
     */
    private val presets = SkillStylePreset.entries.toTypedArray()
    private val gridItems = mutableListOf<WidgetBase>()

    private lateinit var level1Row: LinearLayout
    private lateinit var level1Row2: LinearLayout
    private lateinit var level2Row: LinearLayout
    private lateinit var level2StyleGrid: ScrollView
    private lateinit var level2StyleGridContent: LinearLayout
    private lateinit var bottomSpacerView: View

    /**
     * Last item height pushed to the tiles by onMeasure; 0 until the first exact measure, and
     * compared so layout params change only when the height does.
     */
    private var cachedItemHeight = 0

    /** Style unlock config from EquityEngine; null when it could not be read. */
    private var styleUnlocks: HashMap<String, Boolean>? = null

    /**
     * Click handlers cast this unchecked to BridgeRegistry and its service to
     * FunAudioInputMethodService, so any other implementation throws ClassCastException on tap.
     * When null, taps that need the service do nothing.
     */
    var listener: SearchCallback? = null
    /**
     * Set in buildLayout and rewritten by the selected_languages preference handler.
     */
    private lateinit var moreLabel: TextView

    /**
     * Read back through bridge.panel in updateLevelVisibility to decide whether the style intro
     * chip shows.
     */
    val currentLevel: Level get() = level
    val currentLevel2Page: Level2Page get() = level2Page

    private val headerColor: Int
    private val textColor: Int

    private val gapDp = 16f         // Horizontal column gap
    private val rowHeightDp = 91f    // Row height
    private val iconSizeDp = 24f    // Icon size
    private val paddingDp = 16f     // Outer padding (consistent on all sides)
    private val rowGapDp = 18f      // Row gap
    /**
     * Both the level-1 rows and the level-2 row always reserve this many equal-weight columns,
     * padding with spacers.
     */
    private val columnCount = 4

    /**
     * Colors are read before buildLayout because createItem and the style grid tint icons and text
     * with textColor.
     */
    init {
        val bg = context.getColor(R.color.qwerty_time_key_bg)
        headerColor = context.getColor(R.color.qwerty_candidate_text)
        textColor = context.getColor(R.color.function_panel_text)

        setBackgroundColor(Color.TRANSPARENT)
        visibility = View.GONE

        buildLayout()
    }

    /**
     * Clears the tile lists first because onVisibilityChanged calls this again after
     * removeAllViews. The tree is one padded vertical container holding level1Row, level1Row2,
     * level2Row, level2StyleGrid and bottomSpacerView.
     */
    private fun buildLayout() {
        level1Items.clear()
        level2Items.clear()
        level1Labels.clear()
        level2Labels.clear()

        val padding = toPx(paddingDp)
        val rowGap = toPx(rowGapDp)

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Level 1 grid rows (two rows of 4 columns each)
        level1Row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.VISIBLE
        }
        container.addView(level1Row, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        level1Row2 = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.VISIBLE
        }
        container.addView(level1Row2, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = rowGap
        })

        level2Row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
        }
        container.addView(level2Row, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Level 2 style grid (single scroll view) and bottom spacer
        level2StyleGridContent = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        level2StyleGrid = ScrollView(context).apply {
            visibility = View.GONE
            isVerticalScrollBarEnabled = false
            addView(level2StyleGridContent, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        // Grid and spacer both take weight 1, and updateLevelVisibility hides the spacer whenever
        // the grid shows, so the grid gets all leftover height; on level 1 the spacer takes it and
        // keeps the rows at the top.
        container.addView(level2StyleGrid, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        bottomSpacerView = View(context).apply { }
        container.addView(bottomSpacerView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // Level 1: localized labels, single-color icons
        val mainFuncLabels = arrayOf(context.getString(R.string.mic_settings), context.getString(R.string.vault_label), context.getString(R.string.mic_language_multi), context.getString(R.string.mic_clipboard))
        val mainFuncIcons = intArrayOf(R.drawable.ic_mic_setting, R.drawable.ic_language_keyboard,
            R.drawable.ic_language_multilingual, R.drawable.ic_panel_clipboard)
        for (i in 0 until 4) {
            val item = createItem(mainFuncLabels[i], mainFuncIcons[i]) { onLevel1Click(i) }
            level1Labels.add(labelOf(item))
            level1Items.add(item)
        }
        // The height and more tiles are made separately and map to actions 4 and 5; more is the
        // sixth and last entry in level1Items.
        val heightItem = createItem(context.getString(R.string.function_panel_keyboard_height), R.drawable.ic_panel_keyboard_height) { onLevel1Click(4) }
        level1Labels.add(labelOf(heightItem))
        level1Items.add(heightItem)
        val more = createItem(context.getString(R.string.more), R.drawable.ic_background_with_plus) { onLevel1Click(5) }
        moreLabel = labelOf(more)
        level1Items.add(more)

        // Needs all six tiles to exist; runs again when selected_languages changes.
        layoutLevel1Rows()

        // Level 2 row: three items, padded with spacers up to the column count
        val level2Texts = arrayOf(
            context.getString(R.string.back),
            context.getString(R.string.skill_style_level1),
            context.getString(R.string.skill_style_group),
        )
        val level2Icons = intArrayOf(R.drawable.ic_panel_back, R.drawable.ic_panel_style_level1, R.drawable.ic_panel_edit)
        // Each tile gets the fixed row height and a column gap before all but the first; the loop
        // after adds columnCount - 3 = 1 zero-height spacer so the three tiles keep quarter-width
        // columns like level 1.
        for (i in 0 until 3) {
            val item = createItem(level2Texts[i], level2Icons[i]) { onLevel2Click(i) }
            level2Labels.add(labelOf(item))
            val lp = LinearLayout.LayoutParams(0, toPx(rowHeightDp), 1f)
            if (i > 0) lp.marginStart = toPx(gapDp)
            level2Row.addView(item, lp)
            level2Items.add(item)
        }
        for (i in 0 until (columnCount - 3)) {
            val spacer = View(context).apply { }
            val lp = LinearLayout.LayoutParams(0, 0, 1f).apply { marginStart = toPx(gapDp) }
            level2Row.addView(spacer, lp)
        }

        // The grid's sizes also come from toPx, so it is rebuilt with the tiles whenever sizeScale
        // changes.
        buildLevel2StyleGrid()
    }

    /**
     * Reconstructs the two-column grid from DictationStyleManager.styles followed by every preset,
     * reading the unlock config first so each preset cell can be drawn locked or selectable.
     */
    private fun buildLevel2StyleGrid() {
        level2StyleGridContent.removeAllViews()
        labelViews.clear()
        indicatorViews.clear()
        gridItems.clear()
        // Any failure, including non-Exception throwables, leaves styleUnlocks null, and that null
        // is still passed to isPresetLocked here and in onPresetItemClick.
        styleUnlocks = try {
            EquityEngine.getStyleUnlocksSync()
        } catch (t: Throwable) {
            Logger.e("FunAudioIME", "buildLevel2StyleGrid: getStyleUnlocksSync failed cause=${t.javaClass.simpleName}")
            null
        }

        gridItems.addAll(DictationStyleManager.styles.map { CustomStyle(it.styleId, it.name) })
        gridItems.addAll(presets.map { PresetItem(it) })

        // Two cells per row, rounded up: 3 custom styles plus 6 presets give 9 items and (9 + 1) /
        // 2 = 5 rows, the last holding one cell and one placeholder.
        val rows = (gridItems.size + 1) / 2
        for (rowIndex in 0 until rows) {
            val rowLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                if (rowIndex > 0) {
                    (layoutParams as LinearLayout.LayoutParams).topMargin = toPx(12f)
                }
            }
            level2StyleGridContent.addView(rowLayout)

            for (colIndex in 0 until 2) {
                // cellIdx is row-major, so cells follow gridItems order; placeholders can only
                // come after the last item, which keeps labelViews and indicatorViews aligned with
                // gridItems.
                val cellIdx = rowIndex * 2 + colIndex
                val lp = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                    if (colIndex > 0) marginStart = toPx(12f)
                }
                // A null item means cellIdx ran past the end; an empty View with the same weight
                // keeps the last real cell at half width.
                val item = gridItems.getOrNull(cellIdx)
                if (item == null) {
                    val placeholder = View(context).apply {
                        layoutParams = lp
                    }
                    rowLayout.addView(placeholder)
                } else {
                    val name = when (item) {
                        is PresetItem -> context.getString(item.preset.titleRes)
                        is CustomStyle -> item.name
                    }
                    // Non-null only for presets that isPresetLocked reports locked; the third
                    // argument says whether this preset equals the one returned by
                    // SkillStylePreset.getLastPreset. The same call is made again on click.
                    val presetOrNull = (gridItems.getOrNull(cellIdx) as? PresetItem)?.let {
                        if (SkillStylePreset.isPresetLocked(it.preset, styleUnlocks, it.preset == SkillStylePreset.getLastPreset(context))) it.preset else null
                    }

                    val cell = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setBackgroundResource(R.drawable.bg_panel_item)
                        setPadding(toPx(16f), toPx(12f), toPx(16f), toPx(12f))
                        layoutParams = lp
                        // The whole cell and, for locked presets, the unlock button both route to
                        // onStyleItemClick with the same index.
                        setOnClickListener { onStyleItemClick(cellIdx) }
                    }

                    val tv = TextView(context).apply {
                        text = name
                        setTextColor(textColor)
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        // Auto-size shrinks long names from 16 down to 12dp in 1dp steps within
                        // the two-line limit.
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 12, 16, 1, TypedValue.COMPLEX_UNIT_DIP)
                    }

                    if (presetOrNull != null) {
                        // Locked cells turn auto-size off and restore a fixed 16dp before the
                        // title goes into AdaptiveTextRow beside the badge.
                        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                        val lockBadge = TextView(context).apply {
                            setText(R.string.skill_style_vip_badge)
                            setTextColor(context.getColor(R.color.qwerty_ic_mic_selected))
                            setBackgroundResource(R.drawable.bg_skill_style_add)
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
                            includeFontPadding = false
                            gravity = Gravity.CENTER
                            setPadding(toPx(4f), 0, toPx(4f), 0)
                            maxLines = 1
                        }
                        val adaptiveRow = AdaptiveTextRow(context, tv, lockBadge).apply {
                            addView(tv, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                            addView(lockBadge, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, toPx(16f)))
                        }
                        cell.addView(adaptiveRow, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                        labelViews.add(tv)
                        // Locked presets have no checkbox; the null keeps the list index-aligned,
                        // and refreshStyleIcons skips it through its safe call.
                        indicatorViews.add(null)

                        val unlockButton = TextView(context).apply {
                            setText(R.string.skill_style_unlock_button)
                            setTextColor(context.getColor(R.color.qwerty_text_dark_bg))
                            setBackgroundResource(R.drawable.bg_panel_primary_dark)
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            setPadding(toPx(10f), toPx(4f), toPx(10f), toPx(4f))
                            setOnClickListener { onStyleItemClick(cellIdx) }
                        }
                        cell.addView(unlockButton, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                            marginStart = toPx(8f)
                        })
                    } else {
                        // Selectable cells start with an unchecked box; refreshStyleIcons at the
                        // end of the build marks the active one.
                        cell.addView(tv, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                        labelViews.add(tv)
                        val cb = ImageView(context).apply {
                            setImageResource(R.drawable.ic_checkbox_unselected)
                            layoutParams = LinearLayout.LayoutParams(
                                toPx(24f),
                                toPx(24f)
                            ).apply { marginStart = toPx(8f) }
                        }
                        cell.addView(cb)
                        indicatorViews.add(cb)
                    }

                    rowLayout.addView(cell)
                }
            }
        }
        refreshStyleIcons()
    }

    /**
     * PresetItem wraps a built-in preset and CustomStyle carries a user style's id and display
     * name; the sealed base lets the when over a non-null item be exhaustive.
     */
    private sealed class WidgetBase { }
    private data class PresetItem(val preset: SkillStylePreset) : WidgetBase()
    private data class CustomStyle(val styleId: String, val name: String) : WidgetBase()

    /**
     * Depends on createItem adding the icon first and the label second; changing that child order
     * breaks this cast.
     */
    private fun labelOf(item: ContainerLinearLayout): TextView {
        return item.getChildAt(1) as TextView
    }

    /** Converts dp to px, scaled by [sizeScale]. */
    private fun toPx(dp: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp * sizeScale, resources.displayMetrics
    ).toInt()

    /**
     * The icon is iconSizeDp through toPx, e.g. 24dp at scale 1.25 on a 2.0-density screen is 24 *
     * 1.25 * 2 = 60px. The label is 14 * sizeScale dp with auto-size from round(11 * sizeScale) to
     * round(14 * sizeScale), so scale 1.3 gives 14 to 18dp.
     */
    private fun createItem(label: String, iconRes: Int, onClick: () -> Unit): ContainerLinearLayout {
        return ContainerLinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_panel_btn)
            setOnClickListener { onClick() }

            val imageView = ImageView(context).apply {
                setImageResource(iconRes)
                setColorFilter(textColor)
            }
            addView(imageView, LinearLayout.LayoutParams(toPx(iconSizeDp), toPx(iconSizeDp)))

            val labelView = TextView(context).apply {
                text = label
                setTextColor(textColor)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f * sizeScale)
                typeface = Typeface.DEFAULT
                gravity = Gravity.CENTER
                setPadding(toPx(2f), toPx(8f), toPx(2f), 0)
                maxLines = 2
                val minSp = round(11f * sizeScale).toInt()
                val maxSp = round(14f * sizeScale).toInt()
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_DIP)
            }
            addView(labelView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /** Lays out [items] in one row, padding with empty cells up to [columnCount]. */
    private fun fillRow(layout: LinearLayout, items: List<View>) {
        // The same tile views move between level1Row and level1Row2 when the order changes, so
        // each is detached from its previous parent; adding a view that still has a parent throws
        // IllegalStateException.
        layout.removeAllViews()
        items.forEachIndexed { idx, item ->
            (item.parent as? ViewGroup)?.removeView(item)
            layout.addView(item, LinearLayout.LayoutParams(0, toPx(rowHeightDp), 1f).apply {
                if (idx > 0) marginStart = toPx(gapDp)
            })
        }
        // With more items than columns this is negative and no spacers are added. Example: two
        // items leave two spacers, each with a gap because items is non-empty, giving four equal
        // columns.
        val empties = columnCount - items.size
        for (j in 0 until empties) {
            val spacer = View(context).apply { }
            layout.addView(spacer, LinearLayout.LayoutParams(0, 0, 1f).apply {
                if (j > 0 || items.isNotEmpty()) marginStart = toPx(gapDp)
            })
        }
    }

    private fun layoutLevel1Rows() {
        // Returns early until all six tiles exist. The first four entries of order fill level1Row
        // and the rest fill level1Row2: with tile 2 included that is tiles 0-3, then 4 and 5 plus
        // two spacers; without it, 0, 1, 3, 4, then 5 plus three spacers.
        if (level1Items.size < 6) return
        val mic = level1Items[0]
        val settings = level1Items[1]
        val keyboard = level1Items[2]
        val layout = level1Items[3]
        val multi = level1Items[4]
        val clipboard = level1Items[5]
        val order = ArrayList<View>()
        order.add(mic)
        settings.visibility = View.VISIBLE
        order.add(settings)
        if (multiLanguageEnabled && languageList.size > 1) {
            order.add(keyboard)
        }
        order.add(layout)
        order.add(multi)
        order.add(clipboard)
        fillRow(level1Row, order.take(columnCount))
        fillRow(level1Row2, order.drop(columnCount))
    }

    /**
     * Dispatches by the index wired in buildLayout, not by position in the rows, so reordering in
     * layoutLevel1Rows does not change which action a tile runs.
     */
    private fun onLevel1Click(index: Int) {
        when (index) {
            0 -> {
                listener?.let {
                    // Closes the panel before launching; FLAG_ACTIVITY_NEW_TASK is needed because
                    // the start comes from a service context, not an activity.
                    val service = (it as BridgeRegistry).service as FunAudioInputMethodService
                    FunAudioInputMethodService.closeFunctionPanelIfOpen(service)
                    val intent = Intent(service, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    service.startActivity(intent)
                }
            }
            1 -> {
                // Memo management: open MemoQuickLaunchActivity with page_source
                listener?.let {
                    val service = (it as BridgeRegistry).service as FunAudioInputMethodService
                    FunAudioInputMethodService.closeFunctionPanelIfOpen(service)
                    Logger.i("FunAudioIME", "onFunctionPanelMemoClick: route to MemoQuickLaunchActivity, source=function_panel")
                    val intent = Intent(service, MemoQuickLaunchActivity::class.java).apply {
                        putExtra("page_source", "function_panel")
                    }
                    // When AppSupportUtils reports a current activity, the intent is started from
                    // it without NEW_TASK, and the return leaves onLevel1Click because let is
                    // inline; otherwise the service starts it with NEW_TASK.
                    val activity: Activity? = AppSupportUtils.currentActivity()
                    if (activity != null) {
                        activity.startActivity(intent)
                        return
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    service.startActivity(intent)
                }
            }
            2 -> {
                // Always passes with this class's fixed languageList; setLevel repeats the same
                // check.
                if (multiLanguageEnabled && languageList.size > 1) {
                    setLevel(Level.LEVEL2, Level2Page.KEYBOARD_LAYOUT)
                }
            }
            3 -> {
                // Clipboard item: switch to the clipboard panel.
                listener?.let {
                    val service = (it as BridgeRegistry).service as FunAudioInputMethodService
                    // Unlike the other launches, closeFunctionPanelIfOpen is not called here; the
                    // service switches straight to CLIPBOARD_PANEL without announcing the change.
                    FunAudioInputMethodService.trackClickPosition("keyboard_function_panel_clipboard")
                    service.switchMode(InputMode.CLIPBOARD_PANEL, announceChanges = false)
                }
            }
            4 -> {
                listener?.let {
                    val service = (it as BridgeRegistry).service as FunAudioInputMethodService
                    // Height adjustment closes the panel, then needs the voice panel, a ViewGroup
                    // parent and a height manager; a missing voice panel or manager ends the
                    // handler with only the panel closed.
                    FunAudioInputMethodService.closeFunctionPanelIfOpen(service)
                    val vp = service.voicePanel ?: return
                    (vp.parent as? ViewGroup)?.let { parent ->
                        (parent as? FloatingPanelContainer)?.let { }
                        val hm = vp.heightManager ?: return
                        vp.navCompensationCached = true
                        Logger.i("FunAudioIME", "heightAdjust: enter B=${hm.currentHeight} G=${hm.bottomGapPx} W=${hm.currentHeight + hm.bottomGapPx + vp.getKeyboardContentHeight() + vp.getNavBottomCompensation()}")
                        val overlay = vp.popupPanel
                        // Setup runs only when the overlay is not already showing, so a second tap
                        // does not reset its height, insets or texts. Strings come from a
                        // LocaleManager-applied context, and the overlay is added to the voice
                        // panel's parent only once, then reused.
                        if (overlay.visibility != View.VISIBLE) {
                            val localized = LocaleManager.applyLocale(overlay.context)
                            overlay.titleView?.text = localized.getString(R.string.keyboard_reset)
                            overlay.hintView?.text = localized.getString(R.string.keyboard_save)
                            overlay.heightManager = hm
                            overlay.refreshHandleAlpha()
                            overlay.lastAppliedHeight = hm.currentHeight
                            overlay.leftInset = hm.leftInsetPx
                            overlay.rightInset = hm.rightInsetPx
                            if (overlay.parent == null) {
                                parent.addView(overlay, FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                ))
                            }
                            // Content height is the last applied height minus dragOffset, e.g. 600
                            // - 40 = 560px.
                            overlay.applyContentHeight(overlay.lastAppliedHeight - overlay.dragOffset)
                            overlay.applyWidthInsets(overlay.leftInset, overlay.rightInset)
                            overlay.visibility = View.VISIBLE
                            Logger.i("KeyboardHeightAdjustOverlay", "show: B=${overlay.lastAppliedHeight} G=${hm.bottomGapPx}")
                        }
                        // updateLayoutHeights runs now; the drag overlay update is posted to a
                        // later turn of the UI thread's message queue instead of running inside
                        // this click.
                        vp.updateLayoutHeights()
                        vp.post {
                            vp.updateDragOverlayWithinKeyboard(hm, parent)
                        }
                    }
                }
            }
            5 -> {
                // The event is tracked only with a listener, but the level change happens either
                // way.
                if (listener != null) {
                    FunAudioInputMethodService.trackClickEvent("keyboard_language_style_entry", hashMapOf())
                }
                setLevel(Level.LEVEL2, Level2Page.LANGUAGE_STYLE)
            }
        }
    }

    /**
     * Every level-2 tap needs a listener; without one nothing happens, Back included. Index 0
     * returns to level 1 and resets the page to KEYBOARD_LAYOUT.
     */
    private fun onLevel2Click(index: Int) {
        listener?.let {
            when (index) {
                0 -> setLevel(Level.LEVEL1, Level2Page.KEYBOARD_LAYOUT)
                1 -> {
                    FunAudioInputMethodService.trackClickEvent("keyboard_language_style_entry", hashMapOf())
                    setLevel(Level.LEVEL2, Level2Page.LANGUAGE_STYLE)
                }
                2 -> {
                    FunAudioInputMethodService.trackClickPosition("keyboard_function_panel_input_language")
                    setLevel(Level.LEVEL2, Level2Page.INPUT_LANGUAGE)
                }
            }
        }
    }

    /**
     * index is the cell index captured when the grid was built; getOrNull drops a tap whose index
     * no longer exists after a rebuild with fewer items.
     */
    private fun onStyleItemClick(index: Int) {
        val item = gridItems.getOrNull(index) ?: return
        when (item) {
            is PresetItem -> onPresetItemClick(item)
            is CustomStyle -> onCustomStyleItemClick(item)
        }
    }

    private fun onPresetItemClick(item: PresetItem) {
        val preset = item.preset
        // Locked presets never get selected here. Instead, the panel closes and the unlock screen
        // opens with the preset's id.
        if (SkillStylePreset.isPresetLocked(preset, styleUnlocks, preset == SkillStylePreset.getLastPreset(context))) {
            Logger.i("FunAudioIME", "FunctionPanel language style unlock clicked: preset=${preset.id}")
            // Without a listener a locked tap does nothing, yet still returns before any
            // selection.
            listener?.let {
                val service = (it as BridgeRegistry).service as FunAudioInputMethodService
                FunAudioInputMethodService.closeFunctionPanelIfOpen(service)
                FunAudioInputMethodService.trackClickEvent(
                    "keyboard_language_style_unlock",
                    hashMapOf("style_id" to preset.id),
                )
                val intent = Intent(service, MainActivity::class.java).apply {
                    putExtra("navigate_to", "skill_style")
                    putExtra("unlock_style_id", preset.id)
                }
                service.routeDeeplink(intent)
            }
            return
        }
        refreshStyleIcons()
        Logger.i("FunAudioIME", "FunctionPanel language style preset selected: preset=${preset.id}")
        listener?.let {
            val service = (it as BridgeRegistry).service as FunAudioInputMethodService
            // Re-tapping the current preset skips tracking and applySkillStylePreset but still
            // closes the panel.
            if (preset != SkillStylePreset.getLastPreset(service)) {
                FunAudioInputMethodService.trackClickEvent(
                    "keyboard_language_style_select_${preset.id}",
                    hashMapOf("selected_preset" to preset.id),
                )
                service.engineListener.applySkillStylePreset(preset)
            }
            FunAudioInputMethodService.closeFunctionPanelIfOpen(service)
        }
    }

    /**
     * Custom styles have no lock and no same-selection check: each tap with a listener tracks,
     * applies the style by id and closes the panel.
     */
    private fun onCustomStyleItemClick(item: CustomStyle) {
        refreshStyleIcons()
        Logger.i("FunAudioIME", "FunctionPanel language style custom selected: styleId=${item.styleId}")
        listener?.let {
            val service = (it as BridgeRegistry).service as FunAudioInputMethodService
            FunAudioInputMethodService.trackClickEvent(
                "keyboard_language_style_select_custom",
                hashMapOf("style_id" to item.styleId),
            )
            service.engineListener.applyPolishStyle(item.styleId)
            FunAudioInputMethodService.closeFunctionPanelIfOpen(service)
        }
    }

    /**
     * Refuses the keyboard-layout page when multi-language is off or at most one layout exists,
     * and ignores calls that change neither level nor page; otherwise it stores both and pushes
     * the shortcut-bar update.
     */
    fun setLevel(newLevel: Level, newPage: Level2Page) {
        if (newLevel == Level.LEVEL2 && newPage == Level2Page.KEYBOARD_LAYOUT && (!multiLanguageEnabled || languageList.size <= 1)) return
        if (level == newLevel && level2Page == newPage) return
        val oldLevel = level
        level = newLevel
        level2Page = newPage
        updateLevelVisibility(updateShortcut = true)
        Logger.i("FunAudioIME", "FunctionPanel level changed: cause=user_tap from=$oldLevel to=$newLevel page=$newPage")
    }

    /** Shows the rows of the current level/page; on the style page, loads custom styles if none are cached yet. */
    private fun updateLevelVisibility(updateShortcut: Boolean) {
        // Level 1 shows both level-1 rows; level 2 shows level2Row for KEYBOARD_LAYOUT and the
        // style grid for LANGUAGE_STYLE.
        val showLevel1 = level == Level.LEVEL1
        level1Row.visibility = if (showLevel1) View.VISIBLE else View.GONE
        level1Row2.visibility = if (showLevel1) View.VISIBLE else View.GONE
        level2Row.visibility = if (!showLevel1 && level2Page == Level2Page.KEYBOARD_LAYOUT) View.VISIBLE else View.GONE
        level2StyleGrid.visibility = if (!showLevel1 && level2Page == Level2Page.LANGUAGE_STYLE) View.VISIBLE else View.GONE
        val isSubPage = !showLevel1 && level2Page == Level2Page.INPUT_LANGUAGE
        if (!showLevel1 && level2Page == Level2Page.LANGUAGE_STYLE) {
            // The callback rebuilds the grid when the number of custom styles changed, and
            // otherwise refreshes from labelViews and gridItems as they stand.
            val cb: (List<DictationStyleItem>) -> Unit = { styles ->
                if (styles.size != gridItems.count { it is CustomStyle }) {
                    buildLevel2StyleGrid()
                } else {
                    refreshPresetLabels()
                    refreshStyleIcons()
                }
            }
            // Cached styles run the callback at once. A logged-out user gets an empty list, which
            // rebuilds only if the grid still holds custom styles, e.g. 0 != 2 rebuilds with
            // presets only. Otherwise the callback joins styleListeners, and a fetch starts only
            // when styleLoading shows none in flight; the flag is set before the request.
            val cached = DictationStyleManager.styles
            if (cached.isNotEmpty()) {
                cb(cached)
            } else if (!CoCreationManager.isLoggedIn()) {
                cb(emptyList())
            } else {
                DictationStyleManager.styleListeners.add(cb)
                if (!DictationStyleManager.styleLoading) {
                    DictationStyleManager.styleLoading = true
                    VoiceInputManager.getDictationStylesAsync(1, 20, DictationStyleResultCallback(context, 1))
                }
            }
        }
        // On the style page, hiding the spacer leaves the weighted grid all remaining height; on
        // INPUT_LANGUAGE it is hidden too.
        bottomSpacerView.visibility = if (isSubPage || (!showLevel1 && level2Page == Level2Page.LANGUAGE_STYLE)) View.GONE else View.VISIBLE
        // Put the shortcut bar into back mode; show the style intro chip only on the language style page
        if (updateShortcut) listener?.let {
            val bridge = it as BridgeRegistry
            val service = bridge.service as FunAudioInputMethodService
            val shortcutBar = service.voicePanel?.shortcutBar
            if (shortcutBar != null) {
                shortcutBar.setBackMode(true)
                // The chip test reads the level through bridge.panel rather than this view, so it
                // follows whichever panel the bridge holds.
                val panel = bridge.panel as FunctionPanelView
                shortcutBar.setStyleIntroChipVisible(
                    panel.currentLevel == Level.LEVEL2 && panel.currentLevel2Page == Level2Page.LANGUAGE_STYLE
                )
            }
        }
    }

    /**
     * Relies on labelViews[i] belonging to gridItems[i]; custom-style entries are skipped, so only
     * preset titles are reloaded from their string resources.
     */
    private fun refreshPresetLabels() {
        for (i in labelViews.indices) {
            val item = gridItems.getOrNull(i) as? PresetItem ?: continue
            labelViews[i].text = context.getString(item.preset.titleRes)
        }
    }

    /** Rebuilds the panel when the size scale changed since it was built. */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (changedView === this && visibility == View.VISIBLE) {
            // isLandscapeScale supplies the current scale; only a difference above 0.001 counts,
            // so float noise does not trigger a rebuild. removeAllViews must come first because
            // buildLayout adds a fresh container.
            val latest = AppSupportUtils.isLandscapeScale(context)
            if (kotlin.math.abs(latest - sizeScale) > 0.001f) {
                sizeScale = latest
                removeAllViews()
                buildLayout()
            }
        }
    }

    /**
     * A preset is checked when it equals the stored last preset; a custom style only when output
     * mode is STYLE and its id equals the stored polish style, so in other modes no custom style
     * is checked.
     */
    private fun refreshStyleIcons() {
        val lastPreset = SkillStylePreset.getLastPreset(context)
        val activeStyleId = if (AppPreferences.getOutputMode(context) == AppPreferences.OutputMode.STYLE)
            AppPreferences.getPolishStyle(context) else null
        for (i in indicatorViews.indices) {
            val item = gridItems.getOrNull(i)
            val isActive = when (item) {
                is PresetItem -> item.preset == lastPreset
                is CustomStyle -> item.styleId == activeStyleId
                else -> false
            }
            indicatorViews[i]?.setImageResource(
                if (isActive) R.drawable.ic_checkbox_selected else R.drawable.ic_checkbox_unselected
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is tied to window attachment; register and unregister use the same
        // keyboard_settings file and the same listener instance.
        context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDetachedFromWindow() {
        context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDetachedFromWindow()
    }

    /**
     * Only an exact, positive height resizes tiles. At scale 1 and density 2, padding is 32,
     * rowGap 36, fixed 182 and the minimum 80px: h = 400 gives (400 - 64 - 36) / 2 = 150, h = 200
     * gives 50, raised to 80, and h = 600 gives 250, capped at 182. Params are written before
     * super.onMeasure so this pass uses them.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        if (mode == MeasureSpec.EXACTLY && h > 0) {
            val padding = toPx(paddingDp)
            val rowGap = toPx(rowGapDp)
            val fixedRowHeight = toPx(rowHeightDp)
            // Fit two rows into the available height, at least 40dp each
            val maxItemHeight = ((h - 2 * padding - rowGap) / 2).coerceAtLeast(toPx(40f))
            val itemHeight = minOf(maxItemHeight, fixedRowHeight)
            if (itemHeight != cachedItemHeight) {
                cachedItemHeight = itemHeight
                // Only level-1 and level-2 tiles are resized; spacers and style-grid cells keep
                // their own heights.
                for (item in level1Items) { item.layoutParams?.height = itemHeight }
                for (item in level2Items) { item.layoutParams?.height = itemHeight }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private inner class PreferenceChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
            when (key) {
                "selected_languages" -> {
                    // Re-runs the level-1 layout and, when multi-language layouts exist, sets the
                    // more tile's label; from level 2 it falls back to level 1 if layouts drop to
                    // one, keeping the page so setLevel sees a level change.
                    layoutLevel1Rows()
                    if (::moreLabel.isInitialized) {
                        if (multiLanguageEnabled && languageList.size > 1) {
                            moreLabel.text = context.getString(R.string.mic_language_multi)
                        }
                    }
                    if (level == Level.LEVEL2) {
                        if (!multiLanguageEnabled || languageList.size <= 1) {
                            setLevel(Level.LEVEL1, level2Page)
                        }
                    }
                }
                "inactive_style_sort" -> {
                    // Only reloads preset titles, and only while the style grid is on screen;
                    // cells are neither rebuilt nor reordered.
                    if (level == Level.LEVEL2 && level2Page == Level2Page.LANGUAGE_STYLE) {
                        refreshPresetLabels()
                    }
                }
            }
        }
    }
}
