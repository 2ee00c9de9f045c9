package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanel.PanelState
import transitions.TransitionResult

/**
 * 允许的转换
 */
data class AllowedTransition(
    val from: PanelState,
    val to: PanelState,
) : TransitionResult()
