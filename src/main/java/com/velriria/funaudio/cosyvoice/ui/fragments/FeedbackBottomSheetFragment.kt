/*
 * Shows a full-screen bottom sheet that quotes some content, lets the user toggle reason chips
 * laid out two per row and type a comment, then sends the joined reason values and the trimmed
 * comment off the main thread. The chip click listeners, the comment TextWatcher and the submit
 * flow all go through updateSubmitState. That method reads the shared selectedReasons set, the
 * comment field and the submitting flag to decide whether submit is enabled. A return code of 0
 * dismisses the sheet, while any other code shows an error toast and re-enables the button so the
 * user can retry.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import android.util.TypedValue
import androidx.core.widget.TextViewCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.velriria.funaudio.cosyvoice.HistoryManager
import com.velriria.funaudio.cosyvoice.MultiModeTouchListener
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet where the user picks reason tags and/or writes a comment about a result, then
 * reports it through SelreTraEngine or HistoryManager depending on the "mode" argument.
 */
class FeedbackBottomSheetFragment : BaseBottomSheetDialogFragment() {

    /**
     * The order of this list is the grid order, read in pairs from left to right. Each value
     * string is what appears in the comma-joined report.
     */
    companion object {
        private val feedbackReasons = listOf(
            FeedbackTag("inaccurate", R.string.pref_diary_feedback_tag_inaccurate),
            FeedbackTag("minor_language_issue", R.string.pref_diary_feedback_tag_minor_language),
            FeedbackTag("hotword_issue", R.string.pref_diary_feedback_tag_hotword),
            FeedbackTag("wrong_command", R.string.pref_diary_feedback_tag_wrong_command),
            FeedbackTag("wrong_punctuation", R.string.pref_diary_feedback_tag_wrong_punctuation),
            FeedbackTag("dialect_issue", R.string.pref_diary_feedback_tag_dialect),
            FeedbackTag("noise_issue", R.string.pref_diary_feedback_tag_noise),
            FeedbackTag("slow_response", R.string.pref_diary_feedback_tag_slow_response),
            FeedbackTag("other", R.string.pref_diary_feedback_tag_other)
        )
    }

    /**
     * LinkedHashSet keeps tags in the order they were tapped, so the reported string follows that
     * order, and a tag is held at most once.
     */
    private val selectedReasons = LinkedHashSet<FeedbackTag>()

    /**
     * These references are kept so updateSubmitState can reach the views from listeners. They are
     * cleared in onDestroyView so the fragment does not hold the view hierarchy after it is torn
     * down.
     */
    private var commentInput: EditText? = null
    private var submitButton: TextView? = null
    /**
     * This flag is true while a report is in flight. It keeps the submit button disabled so a
     * second tap cannot start a duplicate request.
     */
    private var submitting = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_feedback, container, false)

    override fun onDestroyView() {
        commentInput = null
        submitButton = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog ?: return
        // The keyboard is forced open and the window resizes around it, so the comment field stays
        // above the keyboard.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(R.drawable.dialog_rounded_bg)
            // This crops the sheet's content to the outline of the rounded background.
            bottomSheet.clipToOutline = true
            // 使用屏幕像素高度
            val screenHeight = resources.displayMetrics.heightPixels
            val layoutParams = bottomSheet.layoutParams
            // A MATCH_PARENT height plus a peek height equal to the screen height makes the sheet
            // fill the screen. skipCollapsed means a downward drag hides the sheet instead of
            // stopping at a collapsed height.
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
            bottomSheet.layoutParams = layoutParams
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.peekHeight = screenHeight
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
        }
    }

    @android.annotation.SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument shows empty quote text instead of failing.
        val quoteContent = arguments?.getString("quote_content") ?: ""
        Logger.d("FeedbackSheet", "onViewCreated: quoteContent length=${quoteContent.length}")

        val quoteView = view.findViewById<TextView>(R.id.quote_view)
        val reasonContainer = view.findViewById<LinearLayout>(R.id.feedback_reason_container)
        // This local val shadows the field. The field copy exists so updateSubmitState can read
        // the input outside this method.
        val commentInput = view.findViewById<EditText>(R.id.feedback_comment_input).also {
            this.commentInput = it
        }
        submitButton = view.findViewById(R.id.submit_button)

        quoteView.text = quoteContent

        // Wire the close button to dismiss the sheet.
        val closeButton = view.findViewById<View>(R.id.close_button)
        KeyViewUtils.bindKeyView(closeButton, R.string.app_close, false, {
            dismissAllowingStateLoss()
        })

        // Multi-select grid: 2 columns, selectable tags
        val spacing8 = (8 * resources.displayMetrics.density).toInt()
        val rowHeight = (42 * resources.displayMetrics.density).toInt()
        // chunked(2) splits the nine tags into four pairs and one single, giving five rows. Only
        // the last row gets no bottom margin.
        val rows = feedbackReasons.chunked(2)
        rows.forEachIndexed { rowIdx, pair ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    if (rowIdx < rows.size - 1) bottomMargin = spacing8
                }
            }
            for (tag in pair) {
                val chip = TextView(requireContext()).apply {
                    text = getString(tag.labelResId)
                    textSize = 14f
                    setTextColor(resources.getColor(R.color.feedback_tag_text, null))
                    gravity = Gravity.CENTER
                    setBackgroundResource(R.drawable.bg_tag)
                    setPadding(spacing8, 0, spacing8, 0)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    // Long labels shrink from 14sp toward 10sp in 2sp steps (14, 12, 10) before
                    // the single-line ellipsis applies.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 10, 14, 2, TypedValue.COMPLEX_UNIT_SP)
                    isSelected = false
                    // Each tap flips the chip's isSelected and its membership in selectedReasons
                    // together, so the two always agree.
                    setOnClickListener {
                        if (this.isSelected) {
                            this.isSelected = false
                            selectedReasons.remove(tag)
                        } else {
                            this.isSelected = true
                            selectedReasons.add(tag)
                        }
                        updateSubmitState()
                    }
                }
                // A width of 0 with weight 1 splits each row equally between its two chips. The
                // lone chip in the last row takes the whole row width.
                val params = LinearLayout.LayoutParams(
                    0,
                    rowHeight,
                    1f
                ).apply {
                    // Every chip, including the right-hand one, gets the end margin.
                    marginEnd = spacing8
                }
                row.addView(chip, params)
            }
            reasonContainer.addView(row)
        }

        // This sets the initial state: with no tag selected, the button is enabled only if the
        // field already holds non-blank text.
        updateSubmitState()

        // Enable submit button when comment has text
        commentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateSubmitState()
            }
        })

        commentInput.setOnTouchListener(MultiModeTouchListener(2))

        // Submit
        submitButton?.setOnClickListener {
            // Arguments are read when the button is tapped. A missing mode becomes 0, which takes
            // the HistoryManager branch, and a missing session_id becomes an empty string.
            // Trimming here matches the blank check in updateSubmitState.
            submitFeedback(
                type = arguments?.getInt("mode") ?: 0,
                featureId = arguments?.getString("session_id") ?: "",
                comment = commentInput.text.toString().trim()
            )
        }

        // Focus comment input
        commentInput.requestFocus()

        // Scroll so the comment input is visible
        val scrollView = view.findViewById<android.widget.ScrollView>(R.id.feedback_scroll)
        // post defers the scroll until after layout, so commentInput.bottom holds its measured
        // position instead of 0.
        scrollView.post {
            scrollView.smoothScrollTo(0, commentInput.bottom)
        }
    }

    /**
     * Submit is enabled when the trimmed comment is non-empty or at least one tag is selected. For
     * example, a comment of "  " with no tags leaves the button disabled.
     */
    private fun updateSubmitState() {
        if (submitting) {
            submitButton?.isEnabled = false
            return
        }
        val text = commentInput?.text?.toString()?.trim()
        val commentEmpty = text.isNullOrEmpty()
        submitButton?.isEnabled = !commentEmpty || !selectedReasons.isEmpty()
    }

    private fun submitFeedback(type: Int, featureId: String, comment: String) {
        // For example, tapping "inaccurate" and then "noise_issue" gives "inaccurate,noise_issue".
        // With no tags selected the result is an empty string.
        val reasonStr = selectedReasons.joinToString(",") { it.value }
        submitting = true
        updateSubmitState()

        // The report runs on Dispatchers.IO, and its result is handled back on the main thread
        // within the fragment's lifecycle scope.
        lifecycleScope.launch {
            val rc = withContext(Dispatchers.IO) {
                when (type) {
                    // 1: SelreTra record
                    1 -> SelreTraEngine.reportRecordFeedback(featureId, reasonStr, comment)
                    else -> HistoryManager.feedback(featureId, reasonStr, comment)
                }
            }

            // The fragment may have been detached by the time the report returns. In that case
            // context is null and the toast is skipped.
            val ctx = context
            if (rc == 0) {
                Logger.i("FeedbackSheet", "submit: success")
                if (ctx != null) {
                    ToastUtils.showResourceText(ctx, R.string.pref_diary_feedback_success, view,
                        ToastUtils.Style.SUCCESS)
                }
                dismissAllowingStateLoss()
            } else {
                Logger.w("FeedbackSheet", "submit: failed rc=$rc")
                if (ctx != null) {
                    ToastUtils.showResourceText(ctx, R.string.pref_diary_feedback_failed, view,
                        ToastUtils.Style.ERROR)
                }
                // Clearing the flag and recomputing re-enables the button according to the current
                // tags and comment.
                submitting = false
                updateSubmitState()
            }
        }
    }

    override fun getTheme() = R.style.TransparentBottomSheetDialogTheme
}
