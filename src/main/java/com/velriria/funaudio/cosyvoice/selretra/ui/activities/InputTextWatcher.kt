/*
 * Updates the owning screen after each edit in several input fields. All the work happens in
 * afterTextChanged, and the other two callbacks do nothing. actionId picks the branch and target
 * is cast to that screen; any id other than 0, 2, 3 and 4 falls to the VoiceInputDemoFragment
 * branch. Each branch recomputes its UI from the whole current text, so the outcome does not
 * depend on which edit came before.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraSummaryFragment
import com.velriria.funaudio.cosyvoice.ui.FeedbackActivity
import com.velriria.funaudio.cosyvoice.ui.InviteEquityActivity
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputDemoFragment
import spans.ParagraphSpacingSpan

/**
 * One watcher class covers several fields. actionId fixes the target type, and a mismatched target
 * throws ClassCastException on the cast.
 * (Build copy: actions 1 and 5-7, for screens not in the build, are left out; the full file is in src/pending.)
 */
class InputTextWatcher(
    val actionId: Int,
    val target: Any
) : TextWatcher {

    /**
     * The only branch is else, so this returns Unit for every actionId.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = when (actionId) {
        else -> Unit
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        when (actionId) {
            0 -> {
                // A null Editable counts as an empty keyword, which hides the clear button.
                val kw = s?.toString() ?: ""
                val e = target as SelreTraDetailActivity
                e.binding.clearSearchButton.visibility = if (kw.isNotEmpty()) View.VISIBLE else View.GONE
                e.searchKeyword = kw
                // Matching runs only when a search fragment exists, and the count label is
                // refreshed afterwards either way.
                e.getSearchFragment()?.findMatch(kw)
                e.updateCountLabel()
            }
            2 -> {
                val fragment = target as SelreTraSummaryFragment
                // hasSummary is set before the null check, so it flips even for a null Editable
                // unless suppressTextWatch is true.
                if (!fragment.suppressTextWatch) fragment.hasSummary = true
                if (s == null) return
                val context = fragment.requireContext()
                // Every earlier ParagraphSpacingSpan is removed first, so non-empty text ends up
                // with exactly one, spanning its full current length.
                for (span in s.getSpans(0, s.length, ParagraphSpacingSpan::class.java)) {
                    s.removeSpan(span)
                }
                // Empty text is left with no spacing span at all.
                if (s.isEmpty()) return
                val topGap = context.resources.getDimensionPixelSize(R.dimen.selretra_summary_title_paragraph_spacing)
                // Exclusive-exclusive span with priority 1
                s.setSpan(
                    ParagraphSpacingSpan(topGap),
                    0,
                    s.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE or (1 shl Spanned.SPAN_PRIORITY_SHIFT)
                )
            }
            3 -> {
                val len = s?.length ?: 0
                val e = target as FeedbackActivity
                e.tvCounter.text = e.getString(R.string.feedback_content_count, len, 2048)
                // The 2048 limit is shown but not enforced here: at 2049 characters the counter
                // turns red, and at exactly 2048 it stays gray.
                if (len > 2048) {
                    e.tvCounter.setTextColor(e.getColor(R.color.red9))
                } else {
                    e.tvCounter.setTextColor(e.getColor(R.color.gray400))
                }
                e.updateSubmitState()
            }
            4 -> {
                val e = target as InviteEquityActivity
                // isNullOrBlank treats whitespace-only input, such as three spaces, as empty and
                // hides the confirm button.
                e.confirmButton.visibility = if (!s.isNullOrBlank()) View.VISIBLE else View.GONE
                // The focused background is set on every change, including one that empties the
                // field.
                e.inputContainer.setBackgroundResource(R.drawable.bg_input_focused)
            }
            else -> {
                val e = target as VoiceInputDemoFragment
                // The text is read through the binding rather than from s, and _binding!! throws
                // NullPointerException once the binding is null.
                val isEmpty = (e._binding!!.inputField as EditText).text.isNullOrBlank()
                (e._binding!!.demoLayout as LinearLayout).visibility = if (isEmpty) android.view.View.GONE else android.view.View.VISIBLE
                (e._binding!!.hintView as TextView).visibility = if (isEmpty) android.view.View.VISIBLE else android.view.View.GONE
                // The submit state is refreshed after the demo and hint visibility have been
                // swapped.
                e.updateSubmitState()
            }
        }
    }
}
