/*
 * Builds the feedback form: a checkable chip for each reason, a text field with a character
 * counter, and a submit button. Chip toggles and text edits go through listener classes that
 * update the reasons set and call updateSubmitState. That method alone decides whether submit is
 * enabled, and the submitting flag also holds the button off.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.InputTextWatcher
import titlebar.IncludedLayoutBinding

/**
 * 意见反馈页：原因标签、反馈内容（最多 2048 字），提交到反馈服务。
 * Either text or at least one reason is needed; submitting blocks the page until the result comes.
 */
class FeedbackActivity : BaseActivity() {

    /** Reason tags shown as chips; [code] is what the submit sends. */
    enum class FeedbackReason(val code: String, val labelRes: Int) {
        RECOGNITION("recognition", R.string.feedback_reason_recognition),
        POLISH("polish", R.string.feedback_reason_polish),
        KEYBOARD("keyboard", R.string.feedback_reason_keyboard),
        OTHER("other", R.string.feedback_reason_other),
    }

    /**
     * Insertion-ordered, so entries keep the order they were added in and a repeated add is
     * dropped.
     */
    val reasons = linkedSetOf<String>()
    var submitting = false
    lateinit var etContent: EditText
    lateinit var tvCounter: TextView
    lateinit var btnSubmit: TextView
    lateinit var chipGroupReasons: ChipGroup

    override fun getPageName(): String = "feedback"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val titleBar = IncludedLayoutBinding.bind(findViewById(R.id.title_bar))
        titleBar.titleView.setText(R.string.feedback_title)
        titleBar.backButton.setOnClickListener(FeedbackClickListener(this, 0))
        etContent = findViewById(R.id.feedback_content)
        tvCounter = findViewById(R.id.feedback_counter)
        btnSubmit = findViewById(R.id.feedback_submit)
        chipGroupReasons = findViewById(R.id.feedback_reasons)
        val checked = ContextCompat.getColor(this, R.color.brand)
        val unchecked = ContextCompat.getColor(this, R.color.gray400)
        // Chips appear in the enum's declaration order: recognition, polish, keyboard, other.
        for (reason in FeedbackReason.entries) {
            val chip = Chip(this).apply {
                setText(reason.labelRes)
                isCheckable = true
            }
            chip.setOnCheckedChangeListener(ReasonCheckListener(this, reason, chip, checked, unchecked))
            chipGroupReasons.addView(chip)
        }
        etContent.addTextChangedListener(InputTextWatcher(3, this))
        btnSubmit.setOnClickListener(FeedbackClickListener(this, 1))
        tvCounter.text = getString(R.string.feedback_content_count, 0, 2048)
        // Called once here, so submit starts disabled: the text is empty and no reason is checked.
        updateSubmitState()
    }

    fun updateSubmitState() {
        // Whitespace-only text counts as empty, but the 2048 limit below uses the untrimmed
        // length. For example, three spaces and no reason keep submit off, and 2049 characters
        // that end in a space also keep it off.
        val length = etContent.text?.toString()?.trim()?.length ?: 0
        btnSubmit.isEnabled = !submitting && (length > 0 || reasons.isNotEmpty()) && etContent.length() <= 2048
    }
}
