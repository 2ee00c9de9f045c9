/*
 * Shows every active attention entry as a timeline grouped by day, with each entry in a
 * swipe-to-delete row that can switch into an inline editor. onCreate builds a view binding by
 * hand, adds a bottom overlay and subscribes a listener to DailyReviewApi's shared list. onResume
 * calls refreshData, which re-queries, groups entries by date key and rebuilds the whole container
 * from scratch. HistoryDetailBinding takes two shapes: one for the page (root, list container,
 * scroll view, header binding, subtitle) and one per row (entry, display row, edit row, input,
 * counter). The activity closes itself when no entries remain.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.tasks.SortComparator
import com.velriria.funaudio.cosyvoice.AttentionRow
import com.velriria.funaudio.cosyvoice.CompositeComparator
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout
import bindings.HistoryDetailBinding
import titlebar.IncludedLayoutBinding
import sorting.ComparableOrder
import app.tasks.UpdateResultTask
import androidx.viewbinding.ViewBindings
import java.util.Locale
import java.util.TreeMap

class AttentionListActivity : BaseActivity() {

    override fun getPageName(): String = "attention_list"

    override fun getEdgeToEdgeMode(): EdgeToEdge.Mode = EdgeToEdge.Mode.COMPAT_PADDING_IMMERSE_BOTTOM

    /** Shared mutable state — accessed across multiple handler objects */
    private lateinit var binding: HistoryDetailBinding
    /**
     * Holds a swiped row or null. refreshData clears it because every row it could point to is
     * discarded on rebuild.
     */
    var expandedRow: SwipeRevealLayout? = null
    /**
     * The row currently in edit mode, or null; closeEditor and refreshData both reset it.
     */
    var editingItem: HistoryDetailBinding? = null
    /**
     * One instance per activity, so onDestroy removes exactly the object that onCreate added.
     */
    private val listener = AttentionListRefreshListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent. Each required child is then looked up by id, and a missing
        // one stops onCreate with a NullPointerException naming that id's resource.
        val root = getLayoutInflater().inflate(R.layout.activity_attention_list, null, false)
        val listContainer = ViewBindings.findChildViewById<LinearLayout>(root, R.id.ll_container)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.ll_container))
        val scrollView = ViewBindings.findChildViewById<ScrollView>(root, R.id.scroll_view)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.scroll_view))
        val header = ViewBindings.findChildViewById<View>(root, R.id.header)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.header))
        val headerBinding = IncludedLayoutBinding.bind(header)
        val subtitle = ViewBindings.findChildViewById<TextView>(root, R.id.tv_subtitle)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.tv_subtitle))
        // The cast assumes the layout root is a FrameLayout. The overlay added below depends on
        // FrameLayout gravity to sit at the bottom.
        val rootFrame = root as FrameLayout
        binding = HistoryDetailBinding(rootFrame, listContainer, scrollView, headerBinding, subtitle)
        setContentView(rootFrame)
        (binding.fourth as IncludedLayoutBinding).backButton.setOnClickListener(AttentionEditClickListener(this, 0))
        (binding.fourth as IncludedLayoutBinding).titleView.text = getString(R.string.attention_list_title)

        // Pads the scroll view for the system bars, matching the edge-to-edge mode this page
        // reports.
        EdgeToEdgeHelper.addSystemBarsPadding(binding.third as ScrollView)

        // Bottom overlay view
        val dashedLine = DashedLineView(this, 0)
        // 210dp tall and pinned to the bottom. At density 2.75, dpToPx(210) gives 577 px.
        val lineParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dpToPx(210)
        )
        lineParams.gravity = Gravity.BOTTOM
        (binding.first as FrameLayout).addView(dashedLine, lineParams)

        // Register for attention list changes
        synchronized(DailyReviewApi.listeners) {
            // The add runs while holding the shared list's monitor, the same lock onDestroy takes
            // to remove. Neither change interleaves with other code that locks that list.
            DailyReviewApi.listeners.add(listener)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-query on every resume
        refreshData()
    }

    override fun onDestroy() {
        synchronized(DailyReviewApi.listeners) {
            DailyReviewApi.listeners.remove(listener)
        }
        super.onDestroy()
    }

    /**
     * Snapshot from the latest refreshData call, replaced as a whole on each query.
     */
    private var items: List<AttentionRow> = emptyList()

    /**
     * Leaves edit mode for a row: hides the keyboard, optionally restores the
     * original text and switches back to the display row.
     */
    fun closeEditor(row: HistoryDetailBinding, restoreText: Boolean) {
        // The keyboard is hidden using the input's window token. If the service lookup yields no
        // InputMethodManager, that step is skipped.
        val et = row.fourth as EditText
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(et.windowToken, 0)
        // When restoreText is true, the input is reset to the entry's stored content and typed
        // text is discarded. When false, the typed text stays in the field.
        if (restoreText) {
            (row.fourth as EditText).setText((row.first as AttentionRow).content)
        }
        (row.third as View).visibility = View.GONE
        (row.second as View).visibility = View.VISIBLE
        // Identity check: closing a row that is not the current editor leaves editingItem pointing
        // at the other row.
        if (editingItem === row) {
            editingItem = null
        }
    }

    /**
     * Re-query active attentions and rebuild the entire list.
     * If nothing remains, close this page.
     */
    fun refreshData() {
        // Get all active attentions
        items = DailyReviewApi.queryActiveAttentions()

        // An empty result ends the page before any view is touched, so the subtitle and list keep
        // their last contents until the page closes.
        if (items.isEmpty()) {
            Logger.i("AttentionListActivity", "refreshData: attention list empty, close page")
            finish()
            return
        }

        // Subtitle
        (binding.fifth as TextView).text = getString(R.string.attention_list_subtitle, items.size)

        // List
        val container = binding.second as LinearLayout

        // Hide keyboard if a row was being edited
        editingItem?.let { row ->
            val et = row.fourth as EditText
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(et.windowToken, 0)
        }

        // Order matters here. The keyboard is hidden above while the edited input is still in the
        // view tree. Removing all views first would detach it and drop its window token.
        container.removeAllViews()
        // Both references point into rows that were just removed, so they are cleared before new
        // rows are built.
        expandedRow = null
        editingItem = null

        // Group by date
        val grouped = TreeMap<String, MutableList<AttentionRow>>(ComparableOrder.DATE_KEY_ORDER)
        // Entries sharing a date key land in one list through getOrPut. The TreeMap orders the
        // groups by ComparableOrder.DATE_KEY_ORDER, and that is the on-screen order of the day
        // groups.
        for (item in items) {
            grouped.getOrPut(DailyReviewApi.dateKeyOf(item)) { ArrayList() }.add(item)
        }
        // Sort items within each date by selection time descending (newest first)
        grouped.values.forEach { dayItems -> dayItems.sortWith(CompositeComparator(0, SortComparator(12))) }

        // Computed once, so every group in this rebuild is compared against the same day.
        val todayKey = DateKeyUtils.todayKey()
        var dateIndex = 0
        grouped.forEach { (dateKey, dateItems) ->
            // Timeline wrapper: dot + dashed line | content
            val timelineWrapper = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dpToPx(10), 0, 0)
            }
            // Dot
            val dot = View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ContextCompat.getColor(this@AttentionListActivity, R.color.color_F1D46E))
                }
            }
            timelineWrapper.addView(dot, LinearLayout.LayoutParams(dpToPx(6), dpToPx(6)))
            // Dashed line (filled via weight to parent bottom)
            val divider = DashedLineView(this, 1)
            // Zero height plus weight 1 gives the line all the space left under the dot and its
            // 8dp top margin.
            val dividerParams = LinearLayout.LayoutParams(dpToPx(2), 0)
            dividerParams.weight = 1f
            dividerParams.topMargin = dpToPx(8)
            timelineWrapper.addView(divider, dividerParams)

            val dateLabel = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(2), 0, 0, 0)
            }
            val dateTv = TextView(this).apply {
                // Friendly date: "Today" / "Yesterday" / "MMM d" (cross-year "MMM d, yyyy")
                text = when (dateKey) {
                    // Branches are tried in order against the string key. Only keys other than
                    // today, one day back and two days back reach the formatted branch.
                    todayKey -> getString(R.string.date_today)
                    DateKeyUtils.addDays(-1, todayKey) -> getString(R.string.date_yesterday)
                    DateKeyUtils.addDays(-2, todayKey) -> getString(R.string.date_day_before_yesterday)
                    else -> {
                        // Maps the saved language code to a Locale. zh_CN and zh_TW map to the
                        // platform's Chinese constants; anything else becomes a language tag, so
                        // en_US becomes en-US.
                        val locale = LocaleManager.getSavedLanguage(context).let {
                            when (it) {
                                "zh_CN" -> Locale.SIMPLIFIED_CHINESE
                                "zh_TW" -> Locale.TRADITIONAL_CHINESE
                                else -> Locale.forLanguageTag(it.replace('_', '-'))
                            }
                        }
                        // Both Chinese variants share the same patterns, because only the language
                        // part is checked.
                        val isZh = locale.language == "zh"
                        // The year is printed only when the key's year differs from today's,
                        // whether it is earlier or later.
                        val pattern = if (DateKeyUtils.yearOf(dateKey) != DateKeyUtils.yearOf(todayKey)) {
                            if (isZh) "yyyy年M月d日" else "MMM d, yyyy"
                        } else {
                            if (isZh) "M月d日" else "MMM d"
                        }
                        DateKeyUtils.formatDayKey(dateKey, pattern, locale)
                    }
                }
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@AttentionListActivity, R.color.color_3A4D53))
            }
            dateLabel.addView(dateTv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            // Card wrapper (background + padding)
            val cardWrapper = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_note_card)
                setPadding(dpToPx(16), 0, dpToPx(16), 0)
            }

            // Within a day group, only rows after the first get an 8dp top gap, and isLast
            // suppresses the 1px divider under the final row. Three entries get gaps before rows
            // two and three, plus two dividers.
            dateItems.forEachIndexed { index, item ->
                val rowParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                if (index > 0) rowParams.topMargin = dpToPx(8)

                val isLast = index == dateItems.size - 1

                // ---- SwipeRevealLayout (card content + slide-out delete button) ----
                val swipeRow = SwipeRevealLayout(this, 12f, null, UiResultCallback(this, 0))

                // Card content
                val view: View = LayoutInflater.from(this).inflate(R.layout.attention_list_item, swipeRow, false)
                val llTags = view.findViewById<LinearLayout>(R.id.ll_tags)

                // Source type 2 shows a single gesture tag. Any other type shows at most the first
                // three entries of tagSub, so five tags display as three and an empty list shows
                // none.
                if (item.sourceType == 2) {
                    llTags.addView(createTagView(R.drawable.bg_tag_gesture, R.color.color_F1D46E, getString(R.string.attention_source_gesture)))
                } else {
                    item.tagSub.take(3).forEach { tag ->
                        llTags.addView(createTagView(R.drawable.bg_tag, R.color.color_8090A1, tag))
                    }
                }

                view.findViewById<TextView>(R.id.tv_content).text = item.content

                // btn_edit
                view.findViewById<View>(R.id.btn_edit).setOnClickListener(MultiActionClickListener2(0, this, item))

                // Per-row binding in the slots closeEditor reads: second is the display row, third
                // the edit row, fourth the input and fifth the counter.
                val editRow = HistoryDetailBinding(
                    item,
                    view.findViewById<View>(R.id.row_display),
                    view.findViewById<View>(R.id.row_edit),
                    view.findViewById<EditText>(R.id.et_input),
                    view.findViewById<TextView>(R.id.tv_counter)
                )
                val input = editRow.fourth as EditText
                // Caps the input at 100 characters. Typed or pasted text beyond that is cut by the
                // filter before it reaches the field.
                input.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(100)))
                // The watcher receives the counter view and the input directly, not the row
                // binding.
                input.addTextChangedListener(CharCounterWatcher(this, editRow.fifth as TextView, input, 0))
                // Save and cancel each receive only the activity and a variant number, not this
                // row's binding.
                view.findViewById<View>(R.id.btn_save).setOnClickListener(AttentionEditClickListener(this, 1))
                view.findViewById<View>(R.id.btn_cancel).setOnClickListener(AttentionEditClickListener(this, 2))

                val cardContentContainer = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(view, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ))
                    if (!isLast) {
                        val divider = View(this@AttentionListActivity)
                        divider.setBackgroundColor(ContextCompat.getColor(this@AttentionListActivity, R.color.color_D9DCE1))
                        addView(divider, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1
                        ))
                    }
                }
                swipeRow.setContentView(cardContentContainer)

                // Swipe-reveal delete button
                val actionDispatcher = UpdateResultTask(2, this@AttentionListActivity, editRow, swipeRow)
                // A 52dp rounded square. Its click handler gets the swipe row and a task that
                // holds both this row's binding and the swipe row.
                val deleteBtn = FrameLayout(this).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = dpToPx(16).toFloat()
                        setColor(ContextCompat.getColor(this@AttentionListActivity, R.color.color_FF3B30))
                    }
                    layoutParams = FrameLayout.LayoutParams(dpToPx(52), dpToPx(52))
                    contentDescription = getString(R.string.attention_delete)
                    setOnClickListener(MultiActionClickListener2(1, swipeRow, actionDispatcher))
                }
                deleteBtn.addView(ImageView(this).apply {
                    setImageResource(R.drawable.trash_white)
                }, FrameLayout.LayoutParams(
                    dpToPx(20),
                    dpToPx(20),
                    Gravity.CENTER
                ))
                swipeRow.setMenuView(deleteBtn)
                // ---- End SwipeRevealLayout ----

                cardWrapper.addView(swipeRow, rowParams)
            }

            // Right column: date label + card
            val rightColumn = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(dateLabel, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(24)
                ))
                addView(cardWrapper, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dpToPx(12) })
            }

            // Outer wrapper: timeline column (narrow) + right column (weighted)
            val groupWrapper = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(timelineWrapper, LinearLayout.LayoutParams(
                    dpToPx(10),
                    LinearLayout.LayoutParams.MATCH_PARENT
                ))
                // The timeline column keeps a fixed 10dp width. The right column takes the
                // remaining width through zero width and weight 1, inset 8dp from the timeline.
                addView(rightColumn, LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginStart = dpToPx(8) })
            }

            val groupParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Only groups after the first get a 12dp top gap. dateIndex counts groups in TreeMap
            // order.
            if (dateIndex > 0) groupParams.topMargin = dpToPx(12)
            dateIndex++
            container.addView(groupWrapper, groupParams)
        }
    }

    /**
     * Builds one 16dp-tall tag pill. The caller picks the background and text color, and each tag
     * carries a 4dp end margin from the next one.
     */
    private fun createTagView(bgDrawable: Int, textColorRes: Int, text: String): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 11f
            setTextColor(ContextCompat.getColor(this@AttentionListActivity, textColorRes))
            setBackgroundResource(bgDrawable)
            gravity = Gravity.CENTER
            setPadding(dpToPx(4), 0, dpToPx(4), 0)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(16)
            ).also { it.marginEnd = dpToPx(4) }
        }
    }

    /**
     * Truncates rather than rounds. At density 2.75, 6dp gives 16.5 and becomes 16 px; at density
     * 1 the value is unchanged.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
