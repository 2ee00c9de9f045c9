package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanel.PanelState
import transitions.TransitionResult

/**
 * 内部转换
 */
data class InternalTransition(val from: PanelState, val to: PanelState) : TransitionResult()
