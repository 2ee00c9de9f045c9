/*
 * Handles the onboarding pager's first page selection once. It sets trackingEnabled, records the
 * page start time, and reports a page_view. It then attaches the activity as the role fragment's
 * listener.
 */
package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.ui.fragments.OnboardingRoleFragment
import androidx.viewpager2.widget.ViewPager2

/** 首次选中页面时上报 page_view 并绑定角色选择回调。 */
internal class OnboardingPageChangeListener(
    private val activity: OnboardingActivity,
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        // trackingEnabled works as a once-only guard, so later page changes do nothing here. If
        // the "f0" fragment does not exist yet at that moment, its listener is never set.
        if (!activity.trackingEnabled) {
            activity.trackingEnabled = true
            activity.pageStartTime = System.currentTimeMillis()
            Stat.track("page_view", 100, mapOf("page_name" to "onboarding_identify"))
            // 设置角色选择 Fragment 的回调
            val roleFragment = activity.supportFragmentManager.findFragmentByTag("f0") as? OnboardingRoleFragment
            roleFragment?.listener = activity
        }
    }
}
