package com.velriria.funaudio.cosyvoice.tools

import android.view.View
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.ui.widgets.ImeEventHandler
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import kotlin.jvm.internal.Ref.IntRef

class InputViewAttachListener(
    private val service: FunAudioInputMethodService,
    private val widget: VoiceInputPanelView,
    private val heightRef: IntRef,
    private val panel: ImeEventHandler
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        // Applies compensation at attach time, before the final layout size is known.
        NavigationBarUtils.updateKeyboardCompensation(service, widget, heightRef, panel)
        val observer = v.viewTreeObserver
        if (observer.isAlive) {
            // Adding to a dead observer throws, so the listener is registered only while it is
            // alive.
            observer.addOnGlobalLayoutListener(
                LayoutReadyListener(v, service, widget, heightRef, panel)
            )
        }
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}
