/*
 * Drives a pill that is normally 40 dp wide with its short entry label. Expanding swaps in the
 * guide text, measures the width it needs and posts the show step. dismiss cancels any posted step
 * and any running animation, then restores the short label and the collapsed width. The runnables
 * and animators are kept in fields so that dismiss can stop whatever is in flight.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R

/**
 * The voice panel's Q&A entry: a round pill that a tap opens the voice Q&A with. Once, as a guide,
 * it widens to show its label, then folds back three seconds later.
 */
class QaSearchEntryGuidePillView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val density = resources.displayMetrics.density
    val labelView = TextView(context)
    val collapsedWidth = (40 * density).toInt()
    /**
     * This equals collapsedWidth until updateLabelWidth measures a label.
     */
    var expandedWidth = collapsedWidth
    /** The width the shown label needs. */
    val currentWidth get() = expandedWidth
    var isExpanded = false
        private set
    var onTap: (() -> Any?)? = null
    var onExpandStart: (() -> Any?)? = null
    var pendingShowRunnable: Runnable? = null
    var pendingHideRunnable: Runnable? = null
    var widthAnimator: ValueAnimator? = null
    var fadeAnimator: ValueAnimator? = null

    init {
        setBackgroundResource(R.drawable.bg_qa_search_pill)
        contentDescription = context.getString(R.string.qa_search_entry)
        labelView.setText(R.string.qa_search_entry)
        labelView.setTextColor(context.getColor(R.color.search_action_btn_text))
        labelView.gravity = Gravity.CENTER
        labelView.maxLines = 1
        addView(labelView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener(ClickAction(3, this))
    }

    fun updateLabelWidth() {
        val padding = (16 * density).toInt()
        // The width is the label plus 16 dp on each side, never below collapsed; at density 2 a
        // 120 px label gives 184 and a 10 px one gives 80.
        expandedWidth = maxOf(collapsedWidth, labelView.paint.measureText(labelView.text.toString()).toInt() + padding * 2)
    }

    /** Expanding shows the guide's label (posted, so the pill is laid out first); false folds the pill at once. */
    fun setExpanded(expanded: Boolean) {
        if (!expanded) {
            dismiss(false)
            return
        }
        // Repeated expands are ignored, so the show step is posted only once.
        if (isExpanded) return
        isExpanded = true
        labelView.text = context.getString(R.string.guide_pill_qa_search)
        // The label starts hidden so the guide text is not drawn in the narrow pill at once.
        labelView.alpha = 0f
        // This must come after the text change because it measures the label's current text.
        updateLabelWidth()
        val show = GuidePillRunnable(this, GuidePillRunnable.ACTION_SHOW)
        pendingShowRunnable = show
        post(show)
    }

    /** Folds the pill back to its short label; [animate] is taken as given, the fold is immediate. */
    fun dismiss(animate: Boolean) {
        // Removing the posted steps first keeps a late show from reopening the pill after it has
        // folded.
        pendingShowRunnable?.let { removeCallbacks(it) }
        pendingHideRunnable?.let { removeCallbacks(it) }
        pendingShowRunnable = null
        pendingHideRunnable = null
        widthAnimator?.cancel()
        fadeAnimator?.cancel()
        isExpanded = false
        labelView.setText(R.string.qa_search_entry)
        labelView.alpha = 1f
        // The layout params are null before the pill has a parent; reassigning them requests a
        // layout at the collapsed width.
        layoutParams?.let {
            it.width = collapsedWidth
            layoutParams = it
        }
    }
}
