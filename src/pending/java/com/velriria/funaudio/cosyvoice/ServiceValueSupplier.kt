/*
 * Provider whose compute result depends on type. Type 0 gives the input session id, 5 gives text
 * for the current context, 6 gives an EditorInfoState snapshot, and the other types run an action
 * and return Unit. Type 3 is the long path: it checks that the voice panel can open the
 * result-switch page, builds that page and lays it over the panel, hides the panel's top bar, then
 * hands the page to the result-switch controller. Any type outside 0 to 6 hides the keyboard.
 */
package com.velriria.funaudio.cosyvoice

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import callbacks.Provider
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.ActionKeyboardUtils
import com.velriria.funaudio.cosyvoice.ui.widgets.EditorInfoState
import com.velriria.funaudio.cosyvoice.ui.widgets.ResultSwitchBar
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanel.PanelState

class ServiceValueSupplier(
    val service: FunAudioInputMethodService,
    val type: Int
) : Provider {
    override fun compute(): Any {
        return when (type) {
            0 -> {
                // Yields 0L when there is no session or delegate.
                service.inputSession?.delegate?.sessionId ?: 0L
            }

            1 -> {
                FunAudioInputMethodService.trackGesture("keyboard_offline_transcribe_click")
                Unit
            }

            2 -> {
                service.openQaSearch()
                Unit
            }

            3 -> {
                val panel = service.voiceInputPanel
                // Nothing happens unless the panel, controller and anchor all exist. The result is
                // Unit either way.
                if (panel != null && service.resultSwitchController != null && service.resultSwitchAnchor != null) {
                    if (panel.isPagerBusy()) {
                        Logger.i("FunAudioIME", "openResultSwitchPanel: ignored, reason=pager_busy")
                    } else {
                        val currentPanelState = panel.currentPanelState
                        // The page opens only from the IDLE, COMPLETED or UNDO states. Any other
                        // state is logged and skipped.
                        if (currentPanelState != PanelState.IDLE &&
                            currentPanelState != PanelState.COMPLETED &&
                            currentPanelState != PanelState.UNDO
                        ) {
                            Logger.w(
                                "FunAudioIME",
                                "openResultSwitchPanel: skip, cause=not_interactive state=$currentPanelState"
                            )
                        } else {
                            FunAudioInputMethodService.trackGesture("keyboard_result_switch_entry")
                            // Transient service views and panel popups are cleared before the page
                            // is built.
                            service.dismissTransientViews()
                            val host = ResultSwitchPageHost(service)
                            panel.hidePopups()
                            val page = ResultSwitchBar(panel.context)
                            page.setHost(host)
                            page.setActionLabel(panel.editorActionLabel)
                            // The label and enabled state are taken from the panel's current
                            // editor action.
                            page.setActionEnabled(ActionKeyboardUtils.isActionEnabled(panel.editorInfo, panel.actionState))
                            val binding = panel.binding
                            // The page's action gets the same bottom margin as the panel's action
                            // container. The cast throws if that container's layout params carry
                            // no margins.
                            page.setActionBottomMarginPx(
                                (binding.actionContainer.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                            )
                            binding.pageContainer.addView(
                                page,
                                RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT
                                )
                            )
                            // bringToFront puts the page above the container's other children in
                            // drawing order.
                            page.bringToFront()
                            panel.resultSwitchBar = page
                            // While the page is open, the shared top bar and divider are hidden
                            // and the guide pill is collapsed; then the top bar is refreshed.
                            panel.sharedTopBar.visibility = View.GONE
                            binding.topDivider.visibility = View.GONE
                            binding.qaSearchGuidePill.setExpanded(false)
                            panel.refreshTopBar()
                            val controller = service.resultSwitchController!!
                            // from is read before the controller gets the page, so the log shows
                            // whether a page was already open.
                            val from = if (controller.page != null) "open" else "closed"
                            val state = controller.state
                            Logger.i(
                                "FunAudioIME",
                                "result switch page: from=$from to=open taskId=${state.task.id} " +
                                    "displayedType=${state.displayedType}"
                            )
                            // The controller is reset and the open is reported before it receives
                            // the page. render runs only once the page is set.
                            controller.reset()
                            controller.report("page_open")
                            controller.page = page
                            controller.render()
                        }
                    }
                }
                Unit
            }

            4 -> {
                AppPreferences.get(service).edit().putBoolean("qa_search_guide_shown", true).apply()
                Logger.i("FunAudioIME", "qaSearchGuide: expand started, flag persisted")
                Unit
            }

            5 -> {
                val text = service.inputSession?.voiceCoordinator?.panel?.currentText()

                // Voice panel text wins when it is non-empty. Otherwise the result is the editor's
                // package name, or an empty string when there is no editor info. For example, text
                // "" with package "a.b" gives "a.b".
                if (!text.isNullOrEmpty()) {
                    text
                } else {
                    service.currentInputEditorInfo?.packageName.orEmpty()
                }
            }

            6 -> {
                val editorInfo = service.currentInputEditorInfo
                val inputViewShown = service.isInputViewShown
                val hasInputConnection = service.currentInputConnection != null
                val packageName = editorInfo
                    ?.packageName
                    .orEmpty()
                EditorInfoState(
                    packageName,
                    inputViewShown,
                    hasInputConnection,
                )
            }

            else -> {
                // Flags 0 asks the input method to hide with no conditions.
                service.requestHideSelf(0)
                Unit
            }
        }
    }
}
