package com.velriria.funaudio.cosyvoice.tools

import android.view.View
import android.view.ViewTreeObserver
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.ui.widgets.ImeEventHandler
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import kotlin.jvm.internal.Ref.IntRef

class LayoutReadyListener(
    private val view: View,
    private val service: FunAudioInputMethodService,
    private val widget: VoiceInputPanelView,
    private val heightRef: IntRef,
    private val panel: ImeEventHandler
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Waits for a laid-out root; a height of zero or less means layout is not finished yet.
     */
    override fun onGlobalLayout() {
        val rootView = view.rootView
        if (rootView.height <= 0) return
        val observer = view.viewTreeObserver
        if (observer.isAlive) {
            // Removed after the first real layout so compensation runs once per attach, not on
            // every layout pass.
            observer.removeOnGlobalLayoutListener(this)
        }
        NavigationBarUtils.updateKeyboardCompensation(service, widget, heightRef, panel)
    }
}
