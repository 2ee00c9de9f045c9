package com.velriria.funaudio.cosyvoice

import android.widget.RelativeLayout
import callbacks.Provider
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.ResultSwitchBar
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView.PanelState

/**
 * Provider whose result depends on type; action types return Unit, 0 returns a Long, 5 a String, 6
 * an EditorInfoState, and any other type hides the keyboard.
 * Build copy: the voice Q&A's opening (2) and its guide's flag (4), the result-switch page's
 * opening (3, its action key labelled and enabled from the editor's options rather than the panel's
 * action key) and hiding the keyboard; the whole file is in src/pending.
 */
class ServiceValueSupplier(
    val service: FunAudioInputMethodService,
    val type: Int
) : Provider {
    override fun invoke(): Any {
        return when (type) {
            2 -> {
                service.openQaSearch()
                Unit
            }

            3 -> {
                val panel = service.voicePanel
                // Opening the result-switch page needs the panel and controller; if either is
                // missing nothing happens.
                if (panel != null && service.resultSwitchController != null) {
                    val currentPanelState = panel.panelState
                    // Opens only from IDLE, COMPLETED or UNDO; other states are
                    // mid-interaction.
                    if (currentPanelState != PanelState.IDLE &&
                        currentPanelState != PanelState.COMPLETED &&
                        currentPanelState != PanelState.UNDO
                    ) {
                        Logger.w(
                            "FunAudioIME",
                            "openResultSwitchPanel: skip, cause=not_interactive state=$currentPanelState"
                        )
                    } else {
                        val host = ResultSwitchPageHost(service)
                        val page = ResultSwitchBar(panel.context)
                        page.setHost(host)
                        val editorAction = ActionKeyboardUtils.resolveEditorAction(service, service.currentInputEditorInfo?.imeOptions ?: 0)
                        page.setActionLabel(service.getString(ActionKeyboardUtils.getLabelRes(editorAction)))
                        page.setActionEnabled(ActionKeyboardUtils.isEnabled(editorAction, service.hasTextAroundCursor()))
                        val binding = panel.binding
                        binding.pageContainer.addView(
                            page,
                            RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                            )
                        )
                        // Brought to front so it covers the other children of pageContainer.
                        page.bringToFront()
                        val controller = service.resultSwitchController!!
                        // Read before the page is assigned, so the log shows the state before
                        // opening.
                        val from = if (controller.organizeView != null) "open" else "closed"
                        val state = controller.displayState
                        Logger.i(
                            "FunAudioIME",
                            "result switch page: from=$from to=open taskId=${state.session.note} " +
                                "displayedType=${state.displayedType}"
                        )
                        controller.organizeView = page
                        controller.refreshOptions()
                    }
                }
                Unit
            }

            4 -> {
                // apply writes asynchronously; the flag is set as soon as the guide starts
                // expanding.
                AppPreferences.getTutorialPrefs(service).edit().putBoolean("qa_search_guide_shown", true).apply()
                Logger.i("FunAudioIME", "qaSearchGuide: expand started, flag persisted")
                Unit
            }

            else -> {
                service.requestHideSelf(0)
                Unit
            }
        }
    }
}
