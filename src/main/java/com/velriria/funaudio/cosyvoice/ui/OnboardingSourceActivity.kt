/*
 * Asks the user how they found the app by laying out one selectable bubble per entry in
 * bubbleItems, and keeps Next disabled until setNextEnabled turns it on. onCreate checks the
 * required views, binds them, fills the BubbleCloudLayout and hands bubble selection to
 * UiResultCallback with code 2. Next and Skip taps go to OnboardingSourceClickListener with codes
 * 0 and 1. Every resume starts a timed page_view that the next pause closes with page_close.
 */
package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.R
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleCloudLayout
import com.velriria.funaudio.cosyvoice.databinding.ActivityOnboardingSourceBinding

class OnboardingSourceActivity : BaseActivity() {

    companion object {
        const val NO_FLAGS = 0
    }

    override fun isPermissionRequest(): Boolean = true

    lateinit var binding: ActivityOnboardingSourceBinding

    @JvmField
    var pageStartTime: Long = 0

    /**
     * Enabled state, background and text colour change together, so the button never looks active
     * while ignoring taps, or the reverse.
     */
    fun setNextEnabled(enabled: Boolean) {
        (binding.nextButton as TextView).isEnabled = enabled
        (binding.nextButton as TextView).setBackgroundResource(if (enabled) R.drawable.bg_onboarding_button else R.drawable.bg_onboarding_button_disabled)
        (binding.nextButton as TextView).setTextColor(getColor(if (enabled) R.color.brand_button_text else R.color.onboarding_button_text_disabled))
    }

    /**
     * Ten fixed entries, each holding a label string resource plus the x, y and diameter passed to
     * addBubble. The labels stay resource ids here and are turned into text with getString in
     * onCreate.
     */
    @JvmField
    val bubbleItems = listOf(
        SourceItem(74f, 217f, 114f, R.string.onboarding_source_app_store),
        SourceItem(245f, 180f, 106f, R.string.onboarding_source_video),
        SourceItem(185f, 261f, 90f, R.string.onboarding_source_social),
        SourceItem(110f, 329f, 108f, R.string.onboarding_source_friends),
        SourceItem(42f, 400f, 86f, R.string.onboarding_source_other),
        SourceItem(220f, 342f, 116f, R.string.onboarding_source_news),
        SourceItem(174f, 428f, 67f, R.string.onboarding_source_search),
        SourceItem(229f, 460f, 98f, R.string.onboarding_source_ads),
        SourceItem(83f, 472f, 118f, R.string.onboarding_source_forum),
        SourceItem(177f, 550f, 110f, R.string.onboarding_source_colleague)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.i("OnboardingSourceActivity", "onCreate")

        // 逐个查找必需的子 View，缺失时抛出异常
        val view = layoutInflater.inflate(R.layout.activity_onboarding_source, null, false)
        // Six views are checked in order: next_button, skip_button, bubble_cloud, header_layout,
        // title_view, subtitle_view. missingId always holds the one being looked up, so the
        // exception names the first view that is absent.
        var missingId = R.id.next_button
        val nextButton = ViewBindings.findChildViewById<TextView>(view, R.id.next_button)
        if (nextButton != null) {
            missingId = R.id.skip_button
            val skipButton = ViewBindings.findChildViewById<TextView>(view, R.id.skip_button)
            if (skipButton != null) {
                missingId = R.id.bubble_cloud
                val bubbleCloud = ViewBindings.findChildViewById<BubbleCloudLayout>(view, R.id.bubble_cloud)
                if (bubbleCloud != null) {
                    missingId = R.id.header_layout
                    if (ViewBindings.findChildViewById<LinearLayout>(view, R.id.header_layout) != null) {
                        missingId = R.id.title_view
                        if (ViewBindings.findChildViewById<TextView>(view, R.id.title_view) != null) {
                            missingId = R.id.subtitle_view
                            if (ViewBindings.findChildViewById<TextView>(view, R.id.subtitle_view) != null) {
                                // The inflated root must be a ConstraintLayout, or this cast
                                // throws.
                                val root = view as ConstraintLayout
                                binding = ActivityOnboardingSourceBinding.bind(root)
                                setContentView(root)

                                // Bubbles are added in bubbleItems order, each with its text
                                // resolved for the current locale.
                                for (item in bubbleItems) {
                                    val label = getString(item.labelRes)
                                    (binding.bubbleCloud as BubbleCloudLayout).addBubble(label, item.x, item.y, item.diameter)
                                }

                                (binding.bubbleCloud as BubbleCloudLayout).onBubbleSelected = UiResultCallback(this, 2)

                                // Next starts disabled on each creation, whatever was chosen
                                // before.
                                setNextEnabled(false)

                                (binding.nextButton as TextView).setOnClickListener(OnboardingSourceClickListener(this, 0))

                                // Skip 按钮点击
                                (binding.skipButton as TextView).setOnClickListener(OnboardingSourceClickListener(this, 1))
                                return
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onPause() {
        super.onPause()
        // Zero means no visit is open, and resetting it to 0 stops a repeated pause from reporting
        // twice. For example, a resume at 20000 ms and a pause at 26250 ms send duration_ms
        // "6250".
        if (pageStartTime > 0) {
            val duration = System.currentTimeMillis() - pageStartTime
            Stat.track("page_close", 101, mapOf(
                "page_name" to "onboarding_source",
                "duration_ms" to duration.toString()
            ))
            pageStartTime = 0
        }
    }

    override fun onResume() {
        super.onResume()
        // Unlike OnboardingActivity, timing is not gated here. Every resume records a fresh start
        // time, overwriting any earlier value.
        pageStartTime = System.currentTimeMillis()
        Stat.track("page_view", 100, mapOf("page_name" to "onboarding_source"))
    }
}
