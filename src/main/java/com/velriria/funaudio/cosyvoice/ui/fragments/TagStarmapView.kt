/*
 * Shows review key points under a tag bar. Taps on the tag bar go to StarmapCallback kind 0.
 * refresh fetches either the selected tag's details or, when no tag is selected, every tag's
 * details merged by collectEntries; renderDetails then rebuilds the list. Each key point is a
 * SwipeRevealLayout whose content is an inflated card with display and edit parts, a star button
 * and an input capped at 100 characters, and whose menu is an Edit button. The callbacks read and
 * write items, selectedTag and expandedCard as shared state.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.text.InputFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TagCount
import com.velriria.funaudio.cosyvoice.TagDetailGroup
import com.velriria.funaudio.cosyvoice.TagDetailItem
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.CharCounterWatcher
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout

/**
 * The History tab's tag starmap module (logged as TagStarmapModuleView): the generated reviews'
 * tags on the 3-D tag bar over the key points of the selected tag, or of every tag, by day. A key
 * point's star follows or unfollows it (ControlClickListener 5); its swiped Edit button edits it in
 * place (ControlClickListener 6, InlineEditAction, InlineEditClickListener). HistoryFragment fills
 * the tag bar.
 */
class TagStarmapView(context: Context) : LinearLayout(context) {
    var items: List<TagCount> = emptyList()
    var selectedTag: String? = null
    /** The detail card swiped open, closed when another one opens (StarmapCallback kind 1). */
    var expandedCard: SwipeRevealLayout? = null
    /**
     * The widget is written with its full name because the simple name TagStarmapView means this
     * class inside this file.
     */
    val tagBar = com.velriria.funaudio.cosyvoice.ui.widgets.TagStarmapView(context)
    private val detailList = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * A ScrollView takes a single child, so all rows go into detailList and it is detailList that
     * scrolls.
     */
    val detailContainer = ScrollView(context).apply { addView(detailList) }

    init {
        orientation = VERTICAL
        tagBar.onTagClickListener = StarmapCallback(this, 0)
        addView(tagBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 gives the details all of the height left after the tag bar.
        addView(detailContainer, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Rounds to the nearest pixel: with density 2.75, 16 dp is 44.0 + 0.5 = 44.5, which truncates
     * to 44.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /** Lists the groups' key points under their dates. */
    fun renderDetails(groups: List<TagDetailGroup>) {
        detailList.removeAllViews()
        // The old rows are gone, so a reference to a card that was swiped open would point at a
        // detached view.
        expandedCard = null
        // An empty list shows one message row; the loop below then adds nothing.
        if (groups.isEmpty()) {
            detailList.addView(TextView(context).apply {
                setText(R.string.starmap_empty)
                setPadding(dp(16), dp(16), dp(16), dp(16))
            })
        }
        for (group in groups) {
            detailList.addView(TextView(context).apply {
                text = group.date
                setPadding(dp(16), dp(12), dp(16), dp(4))
            })
            for (item in group.items) detailList.addView(detailRow(item))
        }
    }

    private fun detailRow(item: TagDetailItem): View {
        // Each row reports to StarmapCallback kind 1, so opening one card can close the one held
        // in expandedCard.
        val row = SwipeRevealLayout(context, 12f, null, StarmapCallback(this, 1))
        val card = LayoutInflater.from(context).inflate(R.layout.item_starmap_detail, row, false)
        val display = card.findViewById<View>(R.id.row_display)
        val edit = card.findViewById<View>(R.id.row_edit)
        val input = card.findViewById<EditText>(R.id.et_input)
        val counter = card.findViewById<TextView>(R.id.tv_counter)
        card.findViewById<TextView>(R.id.tv_content).text = item.content
        val star = card.findViewById<TextView>(R.id.btn_star)
        star.setText(if (item.starred) R.string.day_detail_starred else R.string.day_detail_star)
        star.setOnClickListener(ControlClickListener(5, this, item))
        // The input is capped at 100 characters, and the watcher updates the counter as the text
        // changes.
        input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(100))
        input.addTextChangedListener(CharCounterWatcher(this, counter, input, 1))
        // Save and cancel share one listener class and differ only in the last argument, 0 for
        // save and 1 for cancel.
        card.findViewById<View>(R.id.btn_save).setOnClickListener(InlineEditClickListener(this, item, input, display, edit, 0))
        card.findViewById<View>(R.id.btn_cancel).setOnClickListener(InlineEditClickListener(this, item, input, display, edit, 1))
        row.setContentView(card)
        val editButton = TextView(context).apply {
            setText(R.string.starmap_edit)
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.tag_text_selected))
            setBackgroundColor(ContextCompat.getColor(context, R.color.starmap_edit_button))
            setPadding(dp(16), dp(12), dp(16), dp(12))
            // The Edit button carries its row and an InlineEditAction that holds the display and
            // edit parts, the input and the counter it switches between.
            setOnClickListener(ControlClickListener(6, row, InlineEditAction(this@TagStarmapView, item, row, display, edit, input, counter)))
        }
        row.setMenuView(FrameLayout(context).apply { addView(editButton) })
        return row
    }

    /** Lists the selected tag's key points again, or every tag's. */
    fun refresh(reason: String) {
        Logger.i("TagStarmapModuleView", "refresh reason=$reason tag=$selectedTag")
        // With no tag selected, the list holds every tag's key points from collectEntries.
        renderDetails(selectedTag?.let { DailyReviewApi.queryTagDetails(it) } ?: collectEntries())
    }

    /**
     * collectEntries fetches details for each tag in the cloud, groups them by date string and
     * merges each day's items. A key point listed under several tags appears once per tag, so
     * distinctBy keeps only the first item with a given summaryId. For example, if tags A and B
     * both list summary 7 on the same date, that day shows it once. Days are then ordered by
     * comparing the date strings in descending order.
     */
    companion object {
        /** Every tag's key points by day, newest first, each key point once. */
        @JvmStatic
        fun collectEntries(): List<TagDetailGroup> =
            DailyReviewApi.queryTagCloud().flatMap { DailyReviewApi.queryTagDetails(it.tag) }
                .groupBy { it.date }
                .map { (date, groups) -> TagDetailGroup(date, groups.flatMap { it.items }.distinctBy { it.summaryId }) }
                .sortedByDescending { it.date }
    }
}
