package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.R
import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.ui.PrivacyPolicyDialogFragment
import com.velriria.funaudio.cosyvoice.ui.WebViewActivity

/**
 * Clickable span with two behaviours selected by [kind]:
 * 0 passes [extra] (the clicked text) to the result listener of the [SentenceAdapter] in [target];
 * any other value treats [target] as a [URLSpan] and [extra] as a [PrivacyPolicyDialogFragment]
 * and opens the user agreement or privacy policy page.
 */
class ClickSpan(
    val kind: Int,
    val target: Any,
    val extra: Any
) : ClickableSpan() {

    /**
     * The casts are unchecked. A target or extra of the wrong type for kind throws
     * ClassCastException on click.
     */
    override fun onClick(widget: View) {
        when (kind) {
            0 -> {
                (target as SentenceAdapter).rowsListener?.invoke(extra as String)
            }
            else -> {
                val span = target as URLSpan
                val url = span.url
                val fragment = extra as PrivacyPolicyDialogFragment
                // The two known keys map to string resources. Any other url passes through
                // unchanged with an empty title.
                val pageUrl = when (url) {
                    "user_agreement" -> fragment.getString(R.string.privacy_user_agreement_url)
                    "privacy_policy" -> fragment.getString(R.string.privacy_policy_url)
                    else -> span.url
                }
                val title = when (span.url) {
                    "user_agreement" -> fragment.getString(R.string.privacy_user_agreement_title)
                    "privacy_policy" -> fragment.getString(R.string.privacy_policy_title)
                    else -> ""
                }
                // requireContext throws IllegalStateException if the fragment is detached at click
                // time.
                val intent = Intent(fragment.requireContext(), WebViewActivity::class.java)
                intent.putExtra("extra_url", pageUrl)
                intent.putExtra("extra_title", title)
                fragment.startActivity(intent)
            }
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        when (kind) {
            // kind 0 skips super, so the text keeps its own colour and gets no link underline.
            0 -> {
            }
            else -> {
                // super runs first so the colour and underline set below override its defaults.
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor((extra as PrivacyPolicyDialogFragment).requireContext(), R.color.login_cancel_button_text)
                ds.isUnderlineText = true
            }
        }
    }
}
