package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.fragment.app.FragmentActivity
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.widgets.TrendChartView
import java.lang.ref.WeakReference

class FragmentFunction(val kind: Int, val target: Any?) : ValueCallback2 {

    override fun invoke(value: Any?): Any? {
        when (kind) {
            2 -> {
                val bool = value as Boolean
                // A weak reference, so this callback does not keep the activity alive.
                val activity = (target as WeakReference<*>).get() as FragmentActivity?
                if (bool && activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    // Recreates only on true and only for an activity that is still alive.
                    activity.recreate()
                }
            }
            else -> {
                val integer = value as Int
                val chartView = target as TrendChartView
                // Formats the integer value as the label for the y axis.
                return chartView.context.getString(R.string.weekly_trend_y_axis_value, integer)
            }
        }
        return Unit
    }
}
