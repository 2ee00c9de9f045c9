package com.velriria.funaudio.cosyvoice

import android.view.View
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleCloudLayout

/**
 * One listener type serves several screens; action picks how target is cast and what position
 * means, and a wrong pairing throws ClassCastException.
 * (Build copy: actions 0-2, mode tabs, memo detail and search, are not in the build; the full
 * file is in src/pending.)
 */
class DispatchingClickListener(
    val target: Any,
    val position: Int,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            3 -> (target as ValueCallback2).invoke(position)
            else -> (target as BubbleCloudLayout).selectBubble(position)
        }
    }
}
