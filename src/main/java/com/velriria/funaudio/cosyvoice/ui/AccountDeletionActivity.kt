/*
 * Builds an account-deletion screen where the user must pick exactly one reason from a fixed list
 * before the submit button can be used. onCreate inflates the layout and wires the back arrow. It
 * then turns each code/label pair into a selectable chip inside a flow layout. Tapping a chip
 * clears every other chip, stores that chip's code in selectedReason and re-runs
 * updateSubmitState. The submit button and the back-press dispatcher are given separate handler
 * objects that receive this activity.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.BackPressCallback
import com.velriria.funaudio.cosyvoice.ui.widgets.FlowLayout

class AccountDeletionActivity : BaseActivity() {

    /**
     * Each entry pairs a reason code with the string resource shown on its chip. The code is the
     * value stored in selectedReason, and list order is the chip order on screen.
     */
    private val reasonOptions = listOf(
        "NO_LONGER_NEED_SERVICE" to R.string.account_deletion_reason_no_longer_need_service,
        "PERSONAL_INFO_CHANGED" to R.string.account_deletion_reason_personal_info_changed,
        "DELETE_PERSONAL_PRIVACY_INFO" to R.string.account_deletion_reason_delete_personal_privacy_info,
        "DUPLICATE_OR_WRONG_ACCOUNT" to R.string.account_deletion_reason_duplicate_or_wrong_account,
        "PRODUCT_NOT_MEET_NEEDS" to R.string.account_deletion_reason_product_not_meet_needs,
        "LOW_TRANSCRIPTION_ACCURACY" to R.string.account_deletion_reason_low_transcription_accuracy,
        "OTHER_REASON" to R.string.account_deletion_reason_other
    )

    /**
     * Null until the first chip tap. After that it only changes to another code, never back to
     * null, so submit stays enabled once any reason has been chosen.
     */
    internal var selectedReason: String? = null
    /**
     * Holds every chip so a tap can clear their selected state, which gives single selection.
     */
    private val reasonChips = mutableListOf<TagChipLayout>()
    internal lateinit var btnSubmit: TextView
    internal lateinit var etDescription: EditText
    internal var contentFrame: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account_deletion)

        // Setup back button
        val header = findViewById<View>(R.id.header)
        header.findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            finish()
        }
        header.findViewById<TextView>(R.id.header_title).text =
            getString(R.string.account_deletion_title)

        // Setup reason chips using FlowLayout
        val flowLayout = findViewById<FlowLayout>(R.id.flow_layout_reasons)
        // Produces seven chips, one per entry. Each chip's click lambda captures its own
        // destructured code.
        reasonOptions.forEach { (code, resId) ->
            val chipText = getString(resId)
            val chip = TagChipLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                minimumHeight = resources.getDimensionPixelSize(R.dimen.tag_chip_height)
                val paddingH = resources.getDimensionPixelSize(R.dimen.tag_chip_padding_h)
                val paddingV = resources.getDimensionPixelSize(R.dimen.tag_chip_padding_v)
                setPadding(paddingH, paddingV, paddingH, paddingV)
                setBackgroundResource(R.drawable.bg_tag_chip)
                isFocusable = true
                // Screen readers announce the same text the chip displays.
                contentDescription = chipText
            }
            // Add label TextView
            val label = TextView(this).apply {
                text = chipText
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.tag_chip_text_size))
                setTextColor(ContextCompat.getColorStateList(context, R.color.tag_chip_text))
                // Lets the label mirror the chip's selected and pressed states, so the
                // tag_chip_text color state list can recolor the text when its chip is selected.
                isDuplicateParentStateEnabled = true
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            chip.addView(label)
            // Example: tapping the third chip and then the fifth leaves only the fifth selected,
            // with selectedReason equal to PRODUCT_NOT_MEET_NEEDS.
            chip.setOnClickListener {
                // Single-select: deselect all chips
                reasonChips.forEach { it.isSelected = false }
                // Select current chip
                chip.isSelected = true
                // Record selected reason
                selectedReason = code
                updateSubmitState()
            }
            reasonChips.add(chip)
            flowLayout.addView(chip, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

        // Setup input
        etDescription = findViewById(R.id.input_reason)

        // Setup submit button
        btnSubmit = findViewById(R.id.btn_submit)
        btnSubmit.setOnClickListener(AccountDeletionClickListener(this, 1))

        // Must run after btnSubmit is assigned above, because the property is lateinit and reading
        // it earlier throws. With no reason chosen yet, the button starts disabled.
        updateSubmitState()

        onBackPressedDispatcher.addCallback(
            this,
            BackPressCallback(2, this)
        )
    }

    /**
     * Derives all submit-button state from selectedReason alone. Enabled, clickable and focusable
     * always change together, and the background swaps between the enabled and disabled drawables
     * so the look matches the state.
     */
    private fun updateSubmitState() {
        val hasReason = selectedReason != null
        btnSubmit.isEnabled = hasReason
        btnSubmit.isClickable = hasReason
        btnSubmit.isFocusable = hasReason
        btnSubmit.setBackgroundResource(
            if (hasReason) R.drawable.btn_delete_confirm_enabled
            else R.drawable.btn_delete_confirm_disabled_bg2
        )
    }
}
