/*
 * Builds a privacy policy dialog that back presses and outside touches cannot dismiss. HTML policy
 * text fills a scrolling TextView, and its links are replaced with ClickSpan. Three buttons are
 * wired to PrivacyPolicyClickListener: code 0 for agree, 1 for protocol and 2 for close. The
 * window is sized to 294dp, capped by the screen width minus 24dp per side, and dims what is
 * behind it.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.ClickSpan
import com.velriria.funaudio.cosyvoice.R
import formatting.TimeFormatter
import runnable.DelayedRunnable

class PrivacyPolicyDialogFragment : DialogFragment() {

    /**
     * Starts null; code in this class neither reads nor assigns it.
     */
    @JvmField
    var policyListener: SettingsActionFunction? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false // Prevent closing via outside touch
        // Inflated without a parent, so the window's setLayout below, not the root's layout
        // params, decides the dialog width.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_privacy_policy, null)
        
        val tvTitle = view.findViewById<TextView>(R.id.title)
        val tvContent = view.findViewById<TextView>(R.id.policy_content)
        val scrollView = view.findViewById<ScrollView>(R.id.policy_scroll_view)
        val btnProtocol = view.findViewById<Button>(R.id.btn_protocol)
        val btnAgree = view.findViewById<Button>(R.id.btn_agree)
        val btnClose = view.findViewById<ImageView>(R.id.close_button)
        
        // 300dp 换算为像素后交给 ScrollView
        val heightInDp = 300f
        // At density 2.0, 300dp becomes 600px. View.post runs DelayedRunnable later on the main
        // thread, not during dialog creation.
        val heightInPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            heightInDp,
            resources.displayMetrics
        ).toInt()
        scrollView.post(DelayedRunnable(scrollView, heightInPx, 5))
        
        tvTitle.text = getString(R.string.privacy_policy_dialog_title)
        
        val htmlContent = getString(R.string.privacy_policy_content)
        val spanned = Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_COMPACT)
        tvContent.text = spanned
        // Without LinkMovementMethod, taps would never reach the clickable spans on this text.
        tvContent.movementMethod = LinkMovementMethod.getInstance()

        // 用自定义点击 span 替换原始 URLSpan
        val urlSpans = spanned.getSpans(0, spanned.length, URLSpan::class.java)
        // Positions are read from the fromHtml result, while the SpannableString copy holds the
        // same text and can be edited, so offsets match one to one.
        val spannable = SpannableString(spanned)
        for (span in urlSpans) {
            val start = spanned.getSpanStart(span)
            val end = spanned.getSpanEnd(span)
            val flags = spanned.getSpanFlags(span)

            // The ClickSpan takes the URLSpan's range and flags. Removing the URLSpan afterwards
            // leaves the ClickSpan as the only clickable span on that range.
            val clickable = ClickSpan(1, span, this)
            spannable.setSpan(clickable, start, end, flags)
            spannable.removeSpan(span)
        }
        // This replaces the unmodified text set just above, so the rewritten links are what the
        // user sees.
        tvContent.text = spannable

        TimeFormatter.setLineHeight(tvContent, TypedValue.COMPLEX_UNIT_DIP, 20f)
        btnProtocol.setOnClickListener(PrivacyPolicyClickListener(this, 1))
        
        btnAgree.setOnClickListener(PrivacyPolicyClickListener(this, 0))
        
        btnClose.setOnClickListener(PrivacyPolicyClickListener(this, 2) )
        
        val dialog = Dialog(requireContext())
        dialog.setContentView(view)
        // The fragment and the dialog are both set non-cancelable, so neither back nor outside
        // touch closes the dialog.
        dialog.setCancelable(false)

        dialog.window?.apply {
            // 设置窗口背景为透明
            setBackgroundDrawableResource(android.R.color.transparent)
            // 设置背景变暗效果
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.4f) // 40%不透明度
            
            val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                294f,
                resources.displayMetrics
            ).toInt()
            
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24f,
                resources.displayMetrics
            ).toInt() * 2 // 左右各24dp
            
            // Example at density 3.0 on a 1080px-wide screen: width 882, margin 144, maxWidth 936,
            // so 882 is used. On a 720px screen, maxWidth is 576 and wins.
            val maxWidth = resources.displayMetrics.widthPixels - margin
            val finalWidth = minOf(width, maxWidth)

            setLayout(finalWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        return dialog
    }
}
