/*
 * Runs one deferred input-method step against the service, picked by action: back handling,
 * keyboard and toolbar refreshes, clearing candidates, keyboard engine setup, auto-starting voice
 * recording, and recording probes. Probe 16 may raise the bubble's IME height and remember the
 * host package in shared preferences, or forget a host that was remembered before. After a raise
 * it posts a task with action 18 through mainHandler 2500 ms later and keeps it in pendingTaskC,
 * so a newer raise replaces an older retry.
 */
package com.velriria.funaudio.cosyvoice

import android.content.SharedPreferences
import android.text.TextUtils
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanel

/**
 * Deferred IME actions run against [FunAudioInputMethodService]; [action] selects which one.
 */
class ImeServiceTask(
    val service: FunAudioInputMethodService,
    val action: Int,
) : Runnable {

    // Variant that always runs action 4; the flag is not used.
    constructor(service: FunAudioInputMethodService, marker: Boolean) : this(service, 4)

    override fun run() {
        // with(service) lets bare names such as voicePanel, currentInputMode and hostPackage
        // resolve on the service.
        with(service) {
        when (action) {
            0 -> {
                service.handleBackPress()
            }
            1 -> {
                // Only the symbol and number layouts are rebuilt here. The symbol refresh treats a
                // null input session as inactive.
                if (currentInputMode == InputMode.SYMBOL) {
                    refreshSymbolKeyboard(inputSession?.isActive == true)
                }
                if (currentInputMode == InputMode.NUMBER) {
                    refreshNumberKeyboard()
                }
            }
            2 -> {
                voicePanel?.getCandidateView()?.clearCandidates()
            }
            3 -> resetSelectionState()
            4 -> {
                // Nothing to do for this action.
            }
            5 -> {
                // success stays false if setup throws, so the voice panel is still told that setup
                // ended, as a failure.
                var success = false
                try {
                    Logger.i("FunAudioIME", "KeyboardEngine setup starting...")
                    success = KeyboardEngine.setup(service)
                    Logger.i("FunAudioIME", "KeyboardEngine setup result: $success")
                    if (!success) {
                        Logger.e("FunAudioIME", "KeyboardEngine setup FAILED, Chinese input will be unavailable")
                    }
                } catch (e: Exception) {
                    Logger.e("FunAudioIME", "KeyboardEngine setup exception: ${e.message}")
                }
                // The panel is notified through runOnMainThread in every outcome, including the
                // exception path.
                runOnMainThread { voicePanel?.onKeyboardEngineReady(success) }
            }
            6 -> applyDeferredState()
            7 -> {
                // The composing text is finished only when an input connection exists, but the
                // selection state is reset either way.
                currentInputConnection?.let { ic -> service.onKeyboardEdit(); ic.finishComposingText() }
                resetSelectionState()
            }
            8 -> refreshInputView()
            9 -> refreshInputView()
            10 -> handlePendingInput()
            11 -> refreshToolbar()
            12 -> {
                // Auto-start recording once the voice panel is shown
                val panel = voicePanel
                // Recording starts only with both a session and a panel, when bubble mode is on or
                // the panel is visible, and only from IDLE, COMPLETED or UNDO.
                if (inputSession != null && panel != null) {
                    val splitThumbSilent = bubbleView?.isBubbleMode == true
                    if (splitThumbSilent || panel.visibility == android.view.View.VISIBLE) {
                        when (panel.panelState) {
                            VoiceInputPanel.PanelState.IDLE,
                            VoiceInputPanel.PanelState.COMPLETED,
                            VoiceInputPanel.PanelState.UNDO -> {
                                panel.startVoiceRecording()
                            }
                            else -> {
                                // Other states: do nothing
                            }
                        }
                    }
                }
            }
            13 -> {
                resetVoiceState()
                refreshKeyboardView()
            }
            14 -> updatePanelLayout()
            15 -> dismissPopups()
            // This probe is only run for its label; its result is not used.
            17 -> {
                AppSupportUtils.probeActiveRecording(this, describeState("record_start+1500ms"))
            }
            16 -> {
                // The probe result picks the branch: 1 may raise the height, 0 may forget the
                // host, and any other value does nothing.
                val audioState = AppSupportUtils.probeActiveRecording(this, describeState("record_start+500ms"))
                if (audioState == 1) {
                    val splitThumbSilent = bubbleView?.isBubbleMode == true
                    // bubbleRaised keeps the raise from running again while it stays true.
                    if (splitThumbSilent && !bubbleRaised) {
                        bubbleRaised = true
                        val alreadyInitialized = AppSupportUtils.initialized
                        AppSupportUtils.initialized = true
                        Logger.i("BubbleMicRetry", "raise: already=$alreadyInitialized")
                        // heightState always reads "raised" because initialized was set just
                        // above; alreadyInitialized keeps the earlier value for the log.
                        val heightState = if (AppSupportUtils.initialized) "imeVisible=raised" else "imeVisible=flat"
                        inputStarted2 = true
                        var newlyRemembered = false
                        // The host is added to the stored set and its probe counter is reset to 0.
                        // For example, with the set {a}, host b gives {a, b} and newlyRemembered
                        // true, while host a leaves the set unchanged and gives false.
                        if (!hostPackage.isNullOrEmpty()) {
                            val pkg = hostPackage!!
                            val sharedPreferences: SharedPreferences = getSharedPreferences("app_setting_prefs", 0)
                            // A copy is taken because Android forbids changing the set returned by
                            // getStringSet.
                            val hosts = sharedPreferences.getStringSet("ime_bubble_mic_raise_hosts", null)
                                ?.toMutableSet() ?: LinkedHashSet()
                            newlyRemembered = hosts.add(pkg)
                            sharedPreferences
                                .edit()
                                .putStringSet("ime_bubble_mic_raise_hosts", hosts)
                                .putInt("ime_bubble_mic_raise_probe_$pkg", 0)
                                .apply()
                        }
                        candidateBarVisible = false
                        Logger.w(
                            "FunAudioIME",
                            "bubbleMicSilenced: self track silenced by concurrent capture " +
                                "host=$hostPackage $heightState newlyMarked=$newlyRemembered " +
                                "action=raise_ime_visible_height_and_remember_host",
                        )
                        // bubbleView cannot be null here, because bubble mode was read from it to
                        // enter this branch.
                        val bubble = bubbleView!!
                        bubble.post(bubble::requestLayout)
                        // Any earlier retry is removed before the new one is stored, so at most
                        // one task with action 18 is pending.
                        pendingTaskC?.let(mainHandler::removeCallbacks)
                        val pendingRunnable = ImeServiceTask(service, 18)
                        pendingTaskC = pendingRunnable
                        mainHandler.postDelayed(pendingRunnable, 2500L)
                    }
                } else if (audioState == 0 && candidateBarVisible && TextUtils.equals(lastPackageName, hostPackage)) {
                    val splitThumbSilent = bubbleView?.isBubbleMode == true
                    if (!splitThumbSilent) {
                        Logger.i(
                            "FunAudioIME",
                            "micRaiseProbe: host=$hostPackage verdict=not_silenced action=skip_not_bubble_mode",
                        )
                        // This return leaves run() entirely, so candidateBarVisible stays set
                        // outside bubble mode.
                        return
                    }
                    candidateBarVisible = false
                    // A host is forgotten only if it was remembered. Its probe counter is dropped
                    // with it, and the preferences are written only when the removal changed the
                    // set.
                    if (AppPreferences.isMicRaiseHost(service, hostPackage)) {
                        val p = hostPackage!!
                        val sp = getSharedPreferences("app_setting_prefs", 0)
                        sp.getStringSet("ime_bubble_mic_raise_hosts", null)?.let { hosts ->
                            val mutable = hosts.toMutableSet()
                            if (mutable.remove(p)) {
                                sp.edit()
                                    .putStringSet("ime_bubble_mic_raise_hosts", mutable)
                                    .remove("ime_bubble_mic_raise_probe_$p")
                                    .apply()
                            }
                        }
                        Logger.i(
                            "FunAudioIME",
                            "micRaiseCleared: host=$hostPackage reason=probe_not_silenced " +
                                "action=restore_flat_insets_on_entry",
                        )
                    }
                }
            }
            else -> {
                // Action 18, the retry posted after a raise, lands here, as does any other
                // unlisted action.
                AppSupportUtils.probeActiveRecording(this, describeState("retry_after_raise+2500ms"))
            }
        }
        }
    }
}
