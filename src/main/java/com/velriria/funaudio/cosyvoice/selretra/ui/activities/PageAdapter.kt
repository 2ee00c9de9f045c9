/*
 * ViewPager2 asks for pages lazily; each is a fresh OnboardingRoleFragment with no arguments, so
 * nothing here tells one position from another, and pageCount alone sets how many exist.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.velriria.funaudio.cosyvoice.ui.fragments.OnboardingRoleFragment

/** Pages of the onboarding pager: pageCount role pages; ViewPager2 tags the first "f0". */
class PageAdapter(activity: FragmentActivity, private val pageCount: Int) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = pageCount

    override fun createFragment(position: Int): Fragment = OnboardingRoleFragment()
}
