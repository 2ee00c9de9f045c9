/*
 * Builds a community page: a header with a back button, a styled about line, two contact rows and,
 * on Android Q and later, a long-press handler on the logo. onCreate looks up every required view
 * and throws with the resource name if one is absent. It then fills an r1_2 holder field by field
 * and sets the content view. Only then does it wire the header, the text and the listeners.
 * Tapping a contact row copies a fixed id string to the clipboard and shows a success toast.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.r1_2
import androidx.viewbinding.ViewBindings
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import app.brabetix.StringFormatter
import header.HeaderBinding

class CommunityActivity : BaseActivity() {
    lateinit var binding: r1_2
    /** Set once the QR image is saved, so a second long press adds no copy. */
    var qrSaved = false

    override fun getPageName(): String {
        return "community"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_community, null, false)
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // The background and banner are looked up only so that a missing view fails here; neither
        // is kept.
        ViewBindings.findChildViewById<ImageView>(view, R.id.image_background)
            ?: throw missingView(R.id.image_background)
        ViewBindings.findChildViewById<ImageView>(view, R.id.image_banner)
            ?: throw missingView(R.id.image_banner)
        val logo = ViewBindings.findChildViewById<ImageView>(view, R.id.logo)
            ?: throw missingView(R.id.logo)
        val firstRow = ViewBindings.findChildViewById<LinearLayout>(view, R.id.first_row)
            ?: throw missingView(R.id.first_row)
        val secondRow = ViewBindings.findChildViewById<LinearLayout>(view, R.id.second_row)
            ?: throw missingView(R.id.second_row)
        val headerView = ViewBindings.findChildViewById<View>(view, R.id.header)
            ?: throw missingView(R.id.header)
        val header = HeaderBinding.bind(headerView)
        val content = ViewBindings.findChildViewById<TextView>(view, R.id.content)
            ?: throw missingView(R.id.content)
        val firstContact = ViewBindings.findChildViewById<TextView>(view, R.id.first_contact)
            ?: throw missingView(R.id.first_contact)
        val secondContact = ViewBindings.findChildViewById<TextView>(view, R.id.second_contact)
            ?: throw missingView(R.id.second_contact)
        val root = view as ScrollView
        // Fields are filled from the lookups: a gets the logo, b the first row, c the content
        // text, d the second row, e the header, and f and g the two contact texts.
        val communityBinding = r1_2()
        communityBinding.a = logo
        communityBinding.b = firstRow
        communityBinding.d = secondRow
        communityBinding.e = header
        communityBinding.c = content
        communityBinding.f = firstContact
        communityBinding.g = secondContact
        binding = communityBinding
        setContentView(root)
        (binding.e as HeaderBinding).back.setOnClickListener { finish() }
        (binding.e as HeaderBinding).title.text = getString(R.string.community_page_title)

        val firstWord = getString(R.string.community_about_first_word)
        val highlightWord = getString(R.string.community_about_highlight_word)
        val lastWord = getString(R.string.community_about_last_word)
        // The color resource named community_about_highlight_color is applied over the whole
        // string. The one named community_about_first_word_color is applied again over just the
        // middle word.
        val baseTextColor =
            getColor(R.color.community_about_highlight_color)
        val firstWordTextColor = getColor(R.color.community_about_first_word_color)
        val builder = SpannableStringBuilder()
        builder.append(firstWord)
        builder.append(highlightWord)
        builder.append(lastWord)
        val coloredTitleSpan = ForegroundColorSpan(baseTextColor)
        builder.setSpan(coloredTitleSpan, 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Span bounds come from the word lengths. For example, a 3-character first word and a
        // 5-character highlight word give the range [3, 8) for the typeface and second color.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from joining the span.
        val firstEnd = firstWord.length
        val secondEnd = firstEnd + highlightWord.length
        val highlightSpan = TypefaceSpan("sans-serif-medium")
        builder.setSpan(highlightSpan, firstEnd, secondEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val highlightColorSpan = ForegroundColorSpan(firstWordTextColor)
        builder.setSpan(
            highlightColorSpan,
            firstEnd,
            secondEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (binding.c as TextView).setText(builder)

        // Each contact label is combined with the same id string that its row's click copies, so
        // the shown text and the copied text stay in step.
        val firstText = StringFormatter.combine(getString(R.string.community_about_first_contact), "100000000001")
        (binding.f as TextView).text = firstText

        val secondText = StringFormatter.combine(
            getString(R.string.community_about_second_contact),
            "100000000002"
        )
        (binding.g as TextView).text = secondText

        (binding.b as LinearLayout).setOnClickListener {
            // Both rows use the clip label "group_id"; only the copied text differs.
            copyToClipboard("group_id", "100000000001")
        }
        (binding.d as LinearLayout).setOnClickListener {
            copyToClipboard("group_id", "100000000002")
        }
        // The long-press handler is attached only on API 29 and above; on older versions the logo
        // has no long-press behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (binding.a as ImageView).setOnLongClickListener(AboutLongClickListener(this, 1))
        }
    }

    /**
     * Replaces the primary clip with a plain-text clip and then always shows the success toast;
     * the clipboard result is not checked.
     */
    fun copyToClipboard(label: String, text: String) {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText(label, text)
        clipboardManager.setPrimaryClip(clipData)
        ToastUtils.showResourceText(
            this,
            R.string.common_copy_success,
            null,
            style = ToastUtils.Style.SUCCESS
        )
    }
}
