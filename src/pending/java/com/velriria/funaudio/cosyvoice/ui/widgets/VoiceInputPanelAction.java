/*
 * Runs one panel action for a VoiceInputPanelView on each invoke(), and the caseId fixed at
 * construction selects that action. Cases that need the input service cast voiceInputListener to
 * ImeBridgeImpl and dereference its WeakReference target. Those cases skip the service work when
 * the listener is unbound or the service has been released. Gesture cases step panelState through
 * the long-press states, and case 14 resolves whichever state they left into recording, processing
 * or idle. Cases 3, 6, 7, 16 and 17 return a Boolean, and the rest return Unit.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.KeyPressTask;
import com.velriria.funaudio.cosyvoice.TaskSession;
import com.velriria.funaudio.cosyvoice.VoiceImeController;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import dispatch.ImeBridgeImpl;
import functions.Action;
import app.input.TextEditor;

import java.lang.ref.WeakReference;

/**
 * Callback bound to a VoiceInputPanelView; caseId selects which panel action runs.
 */
public final class VoiceInputPanelAction implements Action {
    /**
     * Any value without its own case falls through to the default branch, which updates the top
     * bar height.
     */
    public final int caseId;
    public final VoiceInputPanelView panel;

    public VoiceInputPanelAction(VoiceInputPanelView vipv, int i) {
        this.caseId = i;
        this.panel = vipv;
    }

    @Override
    public final Object invoke() {
        // The states are cached per call so that the branches can compare with == and assign by
        // reference.
        VoiceInputPanel$PanelState recording = VoiceInputPanel$PanelState.RECORDING;
        VoiceInputPanel$PanelState lock = VoiceInputPanel$PanelState.LONG_PRESS_LOCK;
        VoiceInputPanel$PanelState translation = VoiceInputPanel$PanelState.LONG_PRESS_TRANSLATION;
        VoiceInputPanel$PanelState cancel = VoiceInputPanel$PanelState.LONG_PRESS_CANCEL;
        VoiceInputPanel$PanelState processing = VoiceInputPanel$PanelState.PROCESSING;
        VoiceInputPanel$PanelState undo = VoiceInputPanel$PanelState.UNDO;
        VoiceInputPanel$PanelState completed = VoiceInputPanel$PanelState.COMPLETED;
        VoiceInputPanel$PanelState longPressRec = VoiceInputPanel$PanelState.LONG_PRESS_RECORDING;
        VoiceInputPanel$PanelState idle = VoiceInputPanel$PanelState.IDLE;
        kotlin.Unit gVar = kotlin.Unit.INSTANCE;
        VoiceInputPanelView view = this.panel;
        switch (caseId) {
            case 0: {
                // Invokes the search-entry callback only if the view has one.
                Action cb = view.onSearchEntryClick;
                if (cb != null) {
                    cb.invoke();
                }
                return gVar;
            }
            case 1: {
                // Same pattern for the guide-expand callback.
                Action cb = view.onSearchGuideExpandStart;
                if (cb != null) {
                    cb.invoke();
                }
                return gVar;
            }
            case 2:
                // The voice123 trigger fires only outside onboarding mode, and only while the
                // service is still referenced.
                if (!view.onboardingMode) {
                    KeyboardCallback cb = view.voiceInputListener;
                    if (cb != null) {
                        FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ImeBridgeImpl) cb).target).get();
                        if (svc != null) {
                            svc.handleVoice123Trigger();
                        }
                    }
                }
                return gVar;
            case 3: {
                // Delete tap. It reports the action, drops any "delete"-tagged voice replacement,
                // records it and queues a KeyPressTask on the editor. It returns TRUE in every
                // path.
                KeyboardCallback cb = view.voiceInputListener;
                if (cb != null) {
                    FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ImeBridgeImpl) cb).target).get();
                    if (svc != null) {
                        svc.reportLegacyUserAction();
                        svc.invalidateVoiceReplacement("delete");
                        svc.recordAction("perform_delete");
                        TextEditor ec = svc.callbackHolder;
                        // getClass() throws NullPointerException for a null callbackHolder, so the
                        // failure happens here before the task is built.
                        ec.getClass();
                        ec.runOnMainThread(new KeyPressTask(ec, 1));
                    }
                }
                return Boolean.TRUE;
            }
            case 4: {
                KeyboardCallback cb = view.voiceInputListener;
                // Set to 1 only when the listener is bound, the service is still referenced and a
                // voice undo exists.
                int i = 0;
                if (cb != null) {
                    FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ImeBridgeImpl) cb).target).get();
                    if (svc != null && svc.hasVoiceUndo()) {
                        i = 1;
                    }
                }
                String phase = "voice_up";
                String route = i != 0 ? "voice_undo" : "editor_clear";
                String listenerBound = "" + (view.voiceInputListener != null);
                String state = "" + view.panelState;
                // Logs the route before acting. Without an undo, the log reads
                // "route=editor_clear".
                Logger.INSTANCE.i("FunAudioIME", "DeleteUndoTrace phase=" + phase + " route=" + route + " listenerBound=" + listenerBound + " state=" + state);
                if (i != 0) {
                    // The UNDO state is applied before the bridge's undo() runs.
                    view.setPanelState(undo);
                    KeyboardCallback cb2 = view.voiceInputListener;
                    if (cb2 != null) {
                        ((ImeBridgeImpl) cb2).undo();
                    }
                } else {
                    // With no voice undo, the service's delete swipe is cleared instead.
                    KeyboardCallback cb2 = view.voiceInputListener;
                    if (cb2 != null) {
                        FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ImeBridgeImpl) cb2).target).get();
                        if (svc != null) {
                            svc.clearDeleteSwipe(null);
                        }
                    }
                }
                return gVar;
            }
            case 5: {
                // With the service alive, the panel moves to COMPLETED and redo() runs. Otherwise
                // restoreDeleteSwipe is called if the service is still referenced. An unbound
                // listener does nothing.
                KeyboardCallback cb = view.voiceInputListener;
                if (cb != null) {
                    ImeBridgeImpl ib = (ImeBridgeImpl) cb;
                    if (ib.isServiceAlive()) {
                        view.setPanelState(completed);
                        KeyboardCallback cb2 = view.voiceInputListener;
                        if (cb2 != null) {
                            ((ImeBridgeImpl) cb2).redo();
                        }
                    } else {
                        KeyboardCallback cb3 = view.voiceInputListener;
                        if (cb3 != null) {
                            FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ImeBridgeImpl) cb3).target).get();
                            if (svc != null) {
                                svc.restoreDeleteSwipe(null);
                            }
                        }
                    }
                }
                return gVar;
            }
            case 6: {
                KeyboardCallback cb = view.voiceInputListener;
                // Returns true if the service is alive, else the result of
                // validateDeleteSnapshotHost(). It returns false with no listener or a cleared
                // reference.
                boolean valid = false;
                if (cb != null) {
                    ImeBridgeImpl ib = (ImeBridgeImpl) cb;
                    if (ib.isServiceAlive()) {
                        valid = true;
                    } else {
                        KeyboardCallback cb2 = view.voiceInputListener;
                        if (cb2 != null) {
                            FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ImeBridgeImpl) cb2).target).get();
                            valid = svc != null && svc.validateDeleteSnapshotHost();
                        }
                    }
                }
                return valid;
            }
            case 7: {
                KeyboardCallback cb = view.voiceInputListener;
                // Returns FALSE only for a reachable service that reports no text around the
                // cursor. A missing listener or a cleared service gives TRUE.
                boolean shouldSkip = false;
                if (cb != null) {
                    ImeBridgeImpl ib = (ImeBridgeImpl) cb;
                    FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ib.target).get();
                    boolean hasText = true;
                    if (svc != null) {
                        hasText = svc.hasTextAroundCursor();
                    }
                    if (!hasText) {
                        shouldSkip = true;
                    }
                }
                return Boolean.valueOf(!shouldSkip);
            }
            case 8:
                // Clears only the processing label override.
                view.processingLabelOverride = null;
                return gVar;
            case 9: {
                // Invokes the offline-transcribe click callback when one is set.
                Action cb = view.offlineTranscribeClickListener;
                if (cb != null) {
                    cb.invoke();
                }
                return gVar;
            }
            case 10:
                // Cases 10 to 13 each enter one long-press sub-state and skip setPanelState when
                // the panel is already in it.
                if (view.panelState != cancel) {
                    view.setPanelState(cancel);
                }
                return gVar;
            case 11:
                if (view.panelState != translation) {
                    view.setPanelState(translation);
                }
                return gVar;
            case 12:
                if (view.panelState != lock) {
                    view.setPanelState(lock);
                }
                return gVar;
            case 13:
                if (view.panelState != longPressRec) {
                    view.setPanelState(longPressRec);
                }
                return gVar;
            case 14:
                // Dispatching on ordinal() ties each number below to the declaration order of
                // VoiceInputPanel$PanelState.
                switch (view.panelState.ordinal()) {
                    // Resumes the recording animation and state, then arms one-shot translation on
                    // the engine.
                    case 7: {
                        VoiceStateController vsc = view.voiceStateController;
                        vsc.animateToRecording();
                        view.setPanelState(recording);
                        KeyboardCallback cb = view.voiceInputListener;
                        if (cb != null) {
                            FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ImeBridgeImpl) cb).target).get();
                            if (svc != null) {
                                VoiceImeController engine = svc.engineListener;
                                // Without an engine, only the animation and the state change
                                // happen: no arming, logs or tracking.
                                if (engine != null) {
                                    String lang = AppPreferences.getTranslationLanguageCode(svc.getApplicationContext());
                                    engine.pendingSource = lang;
                                    TaskSession ots = engine.oneShot;
                                    // A finished session is not reactivated, but pendingSource is
                                    // still replaced.
                                    if (!ots.finished) {
                                        ots.active = true;
                                    }
                                    StringBuilder sb = new StringBuilder("one-shot translation state: from=off to=armed reason=gesture sessionSeq=");
                                    androidx.window.embedding.b_2.v(sb, ots.startTime, Logger.INSTANCE, "FunAudioIME");
                                    Logger.INSTANCE.i("FunAudioIME", "long press translation selected; recording continues");
                                    // trackGesturePosition is static, so it is called on the class
                                    // and needs no service instance.
                                    FunAudioInputMethodService.trackGesturePosition("keyboard_long_press_translation");
                                }
                            }
                        }
                        break;
                    }
                    case 8: {
                        // Returns to RECORDING, then logs and tracks the lock gesture only when
                        // the service is referenced.
                        VoiceStateController vsc = view.voiceStateController;
                        vsc.animateToRecording();
                        view.setPanelState(recording);
                        KeyboardCallback cb = view.voiceInputListener;
                        if (cb != null) {
                            FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ImeBridgeImpl) cb).target).get();
                            if (svc != null) {
                                Logger.INSTANCE.d("FunAudioIME", "onLongPressLocked: switched to tap mode");
                                FunAudioInputMethodService.trackGesturePosition("keyboard_long_press_lock");
                            }
                        }
                        break;
                    }
                    case 6: {
                        // Returns to IDLE and cancels the long press through the bridge.
                        view.setPanelState(idle);
                        KeyboardCallback cb = view.voiceInputListener;
                        if (cb != null) {
                            ((ImeBridgeImpl) cb).cancelLongPress();
                        }
                        break;
                    }
                    case 5: {
                        // Shows PROCESSING, then stops recording through the bridge.
                        view.setPanelState(processing);
                        KeyboardCallback cb = view.voiceInputListener;
                        if (cb != null) {
                            ((ImeBridgeImpl) cb).stopRecording();
                        }
                        break;
                    }
                    default:
                        // For unlisted states, only a warning is logged and panelState stays as it
                        // was.
                        Logger.INSTANCE.w("FunAudioIME", "handleLongPressUp: unexpected state " + view.panelState);
                        break;
                }
                return gVar;
            case 15: {
                // LONG_PRESS_CANCEL leads to IDLE plus cancelLongPress(). The other long-press
                // sub-states go back to RECORDING. Any other state is ignored.
                VoiceInputPanel$PanelState state = view.panelState;
                if (state == cancel) {
                    view.setPanelState(idle);
                    KeyboardCallback cb = view.voiceInputListener;
                    if (cb != null) {
                        ((ImeBridgeImpl) cb).cancelLongPress();
                    }
                } else if (state == longPressRec || state == translation || state == lock) {
                    view.setPanelState(recording);
                }
                return gVar;
            }
            case 16: {
                // True only in IDLE, COMPLETED or UNDO.
                VoiceInputPanel$PanelState state = view.panelState;
                return state == idle || state == completed || state == undo;
            }
            case 17: {
                // Applies the same test as case 16, so it is true only in IDLE, COMPLETED or UNDO.
                VoiceInputPanel$PanelState state = view.panelState;
                return state == idle || state == completed || state == undo;
            }
            case 18:
                // Delegates to the view's own voice button click handling.
                view.handleVoiceButtonClick();
                return gVar;
            case 19: {
                // LONG_PRESS_RECORDING is set before the listener check, so the state changes even
                // when recording never starts.
                view.setPanelState(longPressRec);
                KeyboardCallback cb = view.voiceInputListener;
                if (cb != null) {
                    ImeBridgeImpl ib = (ImeBridgeImpl) cb;
                    FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ib.target).get();
                    if (svc != null) {
                        Logger.INSTANCE.d("FunAudioIME", "onLongPressRecordingStart: starting recording via long press");
                        FunAudioInputMethodService.trackGesturePosition("keyboard_long_press_start");
                        // snapshotPending is set on the service before startRecording() is called.
                        svc.snapshotPending = true;
                        ib.startRecording();
                    }
                }
                return gVar;
            }
            case 20:
                view.setPanelState(idle);
                return gVar;
            case 21: {
                // Shows PROCESSING and switches the sound wave to LOADING through the view's state
                // controller.
                view.setPanelState(processing);
                SoundWaveView.State ss = SoundWaveView.State.LOADING;
                view.voiceStateController.setWaveState(ss);
                return gVar;
            }
            default:
                // Any unmatched caseId, negative ones included, recomputes the top bar height.
                view.updateTopBarHeight();
                return gVar;
        }
    }
}
