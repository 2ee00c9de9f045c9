package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanel.PanelState
import transitions.TransitionResult

/**
 * 拒绝的转换
 */
data class DeniedTransition(
    val from: PanelState,
    val to: PanelState,
    val reason: String = "Transition not in validTransitions table",
) : TransitionResult()
