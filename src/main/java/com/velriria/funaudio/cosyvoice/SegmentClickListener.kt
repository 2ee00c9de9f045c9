/*
 * Handles a click according to mode. Mode 0 casts outerRef to CandidateExpandPanel and passes the
 * String payload as pinyin to the container's selectPinyin. Any other mode casts outerRef to
 * FunAudioInputMethodService and deletes the String-array payload as hotwords.
 */
package com.velriria.funaudio.cosyvoice

import android.view.View
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView
import java.io.Serializable

/**
 * 展开面板片段点击与热词删除点击共用的监听器。
 * mode 0: 展开面板片段，outerRef=CandidateExpandPanel, payload=String 拼音
 * 其他 mode: 热词删除，outerRef=FunAudioInputMethodService, payload=Array<String> 待删除热词
 */
class SegmentClickListener(
    private val outerRef: Any,
    private val payload: Serializable,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val panel = outerRef as CandidateExpandPanel
                // Does nothing if the panel has no listener.
                panel.listener?.let { l ->
                    val text = payload as String
                    Logger.i("KeyboardContainerView", "expand panel segment clicked: $text")
                    (l.target as KeyboardContainerView).candidateClickListener?.selectPinyin(text)
                }
            }
            else -> {
                val service = outerRef as FunAudioInputMethodService
                // The overlay is removed before the deletion starts, and the deletion result goes
                // to ImeCallbackAdapter.
                service.removeOverlay()
                HotwordManager.deleteHotwordsAsync(
                    payload as Array<String>, ImeCallbackAdapter(service)
                )
            }
        }
    }
}
