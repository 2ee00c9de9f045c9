/*
 * On a tab click, the tab selection is updated and the fragment at this listener's fixed position
 * is shown. The position must be a valid index into fragments.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import androidx.fragment.app.Fragment

class TabClickListener(private val activity: MainActivity, private val tab: View, private val fragments: List<Fragment>, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.updateTabSelection(tab, activity.tabs)
        activity.switchFragment(fragments.get(position))
    }
}
