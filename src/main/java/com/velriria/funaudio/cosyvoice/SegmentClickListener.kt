package com.velriria.funaudio.cosyvoice

import android.view.View
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView
import java.io.Serializable

/**
 * 展开面板片段点击与热词删除点击共用的监听器。
 * mode 0: 展开面板片段，outerRef=CandidateExpandPanel, payload=String 拼音
 *
 * Build copy: mode 0. The whole file stays in src/pending/java until the hot word deletion
 * (the other mode) joins.
 */
class SegmentClickListener(
    private val outerRef: Any,
    private val payload: Serializable,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            else -> {
                val panel = outerRef as CandidateExpandPanel
                // With no listener set, the click does nothing.
                panel.listener?.let { l ->
                    val text = payload as String
                    Logger.i("KeyboardContainerView", "expand panel segment clicked: $text")
                    (l.target as KeyboardContainerView).candidateClickListener?.selectPinyin(text)
                }
            }
        }
    }
}
