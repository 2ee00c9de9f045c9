/*
 * Does four unrelated jobs chosen by kind. It tests whether a hot word's id is in a list, reacts
 * to an onboarding role pick by enabling the next button, recreates an activity when given true,
 * or formats a chart's y-axis value. Only kind 0 and the default return a value; kinds 1 and 2
 * return Unit.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import app.ui.lists.HotWordItem
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.OnboardingActivity
import com.velriria.funaudio.cosyvoice.ui.RoleSpecTable
import com.velriria.funaudio.cosyvoice.ui.widgets.TrendChartView
import java.lang.ref.WeakReference

class FragmentFunction(val kind: Int, val target: Any?) : ValueCallback2 {

    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val id = (value as HotWordItem).id
                // The result is true only when the target list holds an element equal to the
                // item's id.
                return (target as List<*>).contains(id)
            }
            1 -> {
                val integer = value as Int
                val spec = RoleSpecTable.roles.get(integer)
                // The index and roleId are logged before the listener is checked.
                Logger.i("OnboardingRoleFragment", "role selected, index=$integer, roleId=${spec.roleId}")
                val listener = (target as OnboardingRoleFragment).listener
                // With no listener, the role is still logged but the button stays as it was. A
                // listener that is not an OnboardingActivity makes the cast throw.
                if (listener != null) {
                    val activity = listener as OnboardingActivity
                    (activity.binding.nextButton as TextView).isEnabled = true
                    (activity.binding.nextButton as TextView).setBackgroundResource(R.drawable.account_login_button_background)
                    val color = activity.getColor(R.color.settings_button_text)
                    (activity.binding.nextButton as TextView).setTextColor(color)
                }
            }
            2 -> {
                val bool = value as Boolean
                // The activity is reached through a WeakReference, so get() returns null once the
                // activity has been collected, and the branch then does nothing.
                val activity = (target as WeakReference<*>).get() as FragmentActivity?
                if (bool && activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    activity.recreate()
                }
            }
            else -> {
                val integer = value as Int
                val chartView = target as TrendChartView
                // The integer fills the format argument of the y-axis string resource, which is
                // read through the chart's own context.
                return chartView.context.getString(R.string.weekly_trend_y_axis_value, integer)
            }
        }
        return Unit
    }
}
