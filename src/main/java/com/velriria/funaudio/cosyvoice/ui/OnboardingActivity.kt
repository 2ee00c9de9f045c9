/*
 * Hosts onboarding pages in a ViewPager2 whose Next button stays disabled until execute() is
 * called back, and reports page_view and page_close events with time on screen. onCreate must
 * finish binding before execute() runs, because binding is lateinit. Taps go to
 * OnboardingClickListener with code 0 for Next and 1 for Skip, and page changes go to
 * OnboardingPageChangeListener. Swiping is switched off. pageStartTime and trackingEnabled
 * together decide whether a visit is timed.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.PageAdapter
import com.velriria.funaudio.cosyvoice.Action
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.ActivityOnboardingBinding

class OnboardingActivity : BaseActivity(), Action {

    companion object {
        const val NO_FLAGS = 0
    }

  override fun isPermissionRequest(): Boolean = true

  lateinit var binding: ActivityOnboardingBinding

  // Track page stay time
  @JvmField
  var pageStartTime: Long = 0
  /**
   * Gates timing in onResume. It starts false and this class never sets it, so while it stays
   * false pageStartTime remains 0 and onPause sends nothing.
   */
  @JvmField
  var trackingEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 逐个查找必需的子 View，缺失时抛出异常
        val view = layoutInflater.inflate(R.layout.activity_onboarding, null, false)
        // missingId moves forward before each lookup, so the exception names the first required
        // view that is absent. For example, if next_button is found but skip_button is not, the
        // message names skip_button.
        var missingId = R.id.next_button
        val nextButton = ViewBindings.findChildViewById<TextView>(view, R.id.next_button)
        if (nextButton != null) {
            missingId = R.id.skip_button
            val skipButton = ViewBindings.findChildViewById<TextView>(view, R.id.skip_button)
            if (skipButton != null) {
                missingId = R.id.header_layout
                if (ViewBindings.findChildViewById<LinearLayout>(view, R.id.header_layout) != null) {
                    missingId = R.id.pager
                    val pager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.pager)
                    if (pager != null) {
                        // The inflated root must be a ConstraintLayout, or this cast throws before
                        // anything is shown.
                        val root = view as ConstraintLayout
                        binding = ActivityOnboardingBinding.bind(root)
                        setContentView(root)

                        // 初始化 ViewPager
                        (binding.pager as ViewPager2).adapter = PageAdapter(this, 1)
                        // 禁用 ViewPager2 的手势翻页
                        (binding.pager as ViewPager2).isUserInputEnabled = false

                        // 监听页面变化
                        (binding.pager as ViewPager2).registerOnPageChangeCallback(OnboardingPageChangeListener(this))

                        (binding.nextButton as TextView).isEnabled = false
                        (binding.nextButton as TextView).setBackgroundResource(R.drawable.bg_onboarding_button_disabled)
                        (binding.nextButton as TextView).setTextColor(getColor(R.color.onboarding_button_text_disabled))

                        // Next 按钮点击
                        (binding.nextButton as TextView).setOnClickListener(OnboardingClickListener(this, 0))

                        // Skip 按钮点击
                        (binding.skipButton as TextView).setOnClickListener(OnboardingClickListener(this, 1))
                        return
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /** The role page calls this when a role is picked: the start button becomes active. */
    override fun execute() {
        // Accessing binding before onCreate has bound the views throws, since the property is
        // lateinit. The enabled look here reuses the login button background rather than
        // bg_onboarding_button.
        binding.nextButton.isEnabled = true
        binding.nextButton.setBackgroundResource(R.drawable.account_login_button_background)
        binding.nextButton.setTextColor(getColor(R.color.settings_button_text))
    }

    override fun onPause() {
        super.onPause()
        // A positive pageStartTime means a visit is being timed. Resetting it to 0 afterwards
        // keeps a second onPause from reporting the same visit. For example, a resume at 10000 ms
        // and a pause at 13500 ms send duration_ms "3500".
        if (pageStartTime > 0) {
            val duration = System.currentTimeMillis() - pageStartTime
            Stat.track("page_close", 101, mapOf(
                "page_name" to "onboarding_identify",
                "duration_ms" to duration.toString()
            ))
            pageStartTime = 0
        }
    }

    override fun onResume() {
        super.onResume()
        if (trackingEnabled) {
            // Event code 100 here pairs with code 101 sent by onPause for the same page_name.
            pageStartTime = System.currentTimeMillis()
            Stat.track("page_view", 100, mapOf("page_name" to "onboarding_identify"))
        }
    }
}
