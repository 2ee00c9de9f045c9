package com.velriria.funaudio.cosyvoice.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleCloudLayout
import com.velriria.funaudio.cosyvoice.databinding.ActivityOnboardingSourceBinding

/**
 * Source-selection onboarding screen: bubble labels are placed at fixed positions and Next stays
 * disabled until a bubble is selected.
 */
class OnboardingSourceActivity : BaseActivity() {

    companion object {
        const val NO_FLAGS = 0
    }

    override fun isPermissionRequest(): Boolean = true

    lateinit var binding: ActivityOnboardingSourceBinding

    @JvmField
    var pageStartTime: Long = 0

    /**
     * Keeps the enabled flag, background and text colour in step, so the button never looks active
     * while it is disabled.
     */
    fun setNextEnabled(enabled: Boolean) {
        (binding.nextButton as TextView).isEnabled = enabled
        (binding.nextButton as TextView).setBackgroundResource(if (enabled) 2131165474 else 2131165475)
        (binding.nextButton as TextView).setTextColor(getColor(if (enabled) 2131034230 else 2131035197))
    }

    /**
     * Each item gives x, y, diameter and a label string resource, in the order the bubbles are
     * added.
     */
    @JvmField
    val bubbleItems = listOf(
        SourceItem(74f, 217f, 114f, 2131887253),
        SourceItem(245f, 180f, 106f, 2131887256),
        SourceItem(185f, 261f, 90f, 2131887255),
        SourceItem(110f, 329f, 108f, 2131887252),
        SourceItem(42f, 400f, 86f, 2131887263),
        SourceItem(220f, 342f, 116f, 2131887257),
        SourceItem(174f, 428f, 67f, 2131887254),
        SourceItem(229f, 460f, 98f, 2131887258),
        SourceItem(83f, 472f, 118f, 2131887260),
        SourceItem(177f, 550f, 110f, 2131887259)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.i("OnboardingSourceActivity", "onCreate")

        // 逐个查找必需的子 View，缺失时抛出异常
        val view = layoutInflater.inflate(2131492913, null, false)
        // missingId always holds the id being looked up, so the exception names the first missing
        // view.
        var missingId = 2131296528
        val nextButton = ViewBindings.findChildViewById<TextView>(view, 2131296528)
        if (nextButton != null) {
            missingId = 2131296530
            val skipButton = ViewBindings.findChildViewById<TextView>(view, 2131296530)
            if (skipButton != null) {
                missingId = 2131296606
                val bubbleCloud = ViewBindings.findChildViewById<BubbleCloudLayout>(view, 2131296606)
                if (bubbleCloud != null) {
                    missingId = 2131296782
                    if (ViewBindings.findChildViewById<LinearLayout>(view, 2131296782) != null) {
                        missingId = 2131297406
                        // These two TextViews are only checked for presence; they are never stored
                        // in the binding.
                        if (ViewBindings.findChildViewById<TextView>(view, 2131297406) != null) {
                            missingId = 2131297407
                            if (ViewBindings.findChildViewById<TextView>(view, 2131297407) != null) {
                                val root = view as ConstraintLayout
                                binding = ActivityOnboardingSourceBinding.bind(root)
                                setContentView(root)

                                // Bubbles must be added after setContentView, since
                                // binding.bubbleCloud is read from the freshly assigned holder.
                                for (item in bubbleItems) {
                                    val label = getString(item.labelRes)
                                    (binding.bubbleCloud as BubbleCloudLayout).addBubble(label, item.x, item.y, item.diameter)
                                }

                                (binding.bubbleCloud as BubbleCloudLayout).onBubbleSelected = UiResultCallback(this, 2)

                                // Next starts disabled; the bubble selection callback is what can
                                // enable it.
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
        // Thrown when any required child is absent, so the activity never runs with a partial
        // binding.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onPause() {
        super.onPause()
        // A zero start time means the close event was already sent for this stay.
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
        // Unlike the first onboarding screen, every resume here records a view and starts timing.
        pageStartTime = System.currentTimeMillis()
        Stat.track("page_view", 100, mapOf("page_name" to "onboarding_source"))
    }
}
