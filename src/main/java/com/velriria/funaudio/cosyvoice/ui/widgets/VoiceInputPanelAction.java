/*
 * Runs one panel action for a VoiceInputPanelView each time invoke() is called, and the fixed
 * caseId given at construction picks the action. Most cases read the view's voiceInputListener,
 * cast it to ActionDispatcher and take the FunAudioInputMethodService from its WeakReference
 * target. Any service work is skipped when the listener is unbound or the reference has been
 * cleared. The gesture cases move the view between PanelState values through setPanelState. Case
 * 14 then stops, cancels or resumes recording depending on the state those earlier cases left.
 * Cases 3, 6, 7 and 16 return a Boolean, and every other case returns Unit.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import app.dispatch.ActionDispatcher;
import app.input.TextEditor;
import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.KeyPressTask;
import com.velriria.funaudio.cosyvoice.TaskSession;
import com.velriria.funaudio.cosyvoice.VoiceImeController;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import kotlin.jvm.functions.Function0;

import java.lang.ref.WeakReference;

/**
 * Callback bound to a VoiceInputPanelView; caseId selects which panel action runs.
 * (Build copy: the Q&A entry's tap and guide, 0 and 1, the long-press gesture's kinds 10-16, 19 and 20, the voice result's undo and
 * redo, 4 and 5, and the delete key's tap and swipe, 3-7; a release over the translation zone
 * arms the one-shot translation; the other kinds stay in the full file in src/pending.)
 */
public final class VoiceInputPanelAction implements Function0<Object> {
    /**
     * Fixed for the life of the action. Any value with no matching case does nothing and returns
     * Unit.
     */
    public final int caseId;
    /**
     * The view whose listener, state and controllers the cases read and change.
     */
    public final VoiceInputPanelView panel;

    public VoiceInputPanelAction(VoiceInputPanelView vipv, int i) {
        this.caseId = i;
        this.panel = vipv;
    }

    @Override
    public final Object invoke() {
        // The states are cached once per call so that the cases can compare with == and assign
        // them directly. Enum constants are singletons, so reference comparison is exact.
        VoiceInputPanelView.PanelState recording = VoiceInputPanelView.PanelState.RECORDING;
        VoiceInputPanelView.PanelState lock = VoiceInputPanelView.PanelState.LONG_PRESS_LOCK;
        VoiceInputPanelView.PanelState translation = VoiceInputPanelView.PanelState.LONG_PRESS_TRANSLATION;
        VoiceInputPanelView.PanelState cancel = VoiceInputPanelView.PanelState.LONG_PRESS_CANCEL;
        VoiceInputPanelView.PanelState processing = VoiceInputPanelView.PanelState.PROCESSING;
        VoiceInputPanelView.PanelState undo = VoiceInputPanelView.PanelState.UNDO;
        VoiceInputPanelView.PanelState completed = VoiceInputPanelView.PanelState.COMPLETED;
        VoiceInputPanelView.PanelState longPressRec = VoiceInputPanelView.PanelState.LONG_PRESS_RECORDING;
        VoiceInputPanelView.PanelState idle = VoiceInputPanelView.PanelState.IDLE;
        // The single Unit result returned by every case that produces no value.
        kotlin.Unit gVar = kotlin.Unit.INSTANCE;
        VoiceInputPanelView view = this.panel;
        switch (caseId) {
            case 0: {
                // Forwards to the view's optional search-entry callback. When none is set, this
                // case does nothing.
                kotlin.jvm.functions.Function0<Object> cb = view.onSearchEntryClick;
                if (cb != null) {
                    cb.invoke();
                }
                return gVar;
            }
            case 1: {
                // Forwards to the optional guide-expand callback, with the same null rule as case
                // 0.
                kotlin.jvm.functions.Function0<Object> cb = view.onSearchGuideExpandStart;
                if (cb != null) {
                    cb.invoke();
                }
                return gVar;
            }
            case 3: {
                // Delete tap. It reports the legacy action, invalidates any voice replacement
                // tagged "delete", records the action, then queues a KeyPressTask on the editor.
                // It returns TRUE even when the listener or the service is missing.
                KeyboardCallback cb = view.voiceInputListener;
                if (cb != null) {
                    // get() returns null once the referenced service is gone, and then all of the
                    // delete work is skipped.
                    FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ActionDispatcher) cb).target).get();
                    if (svc != null) {
                        svc.reportLegacyUserAction();
                        svc.invalidateVoiceReplacement("delete");
                        svc.recordAction("perform_delete");
                        TextEditor ec = svc.callbackHolder;
                        ec.runOnMainThread(new KeyPressTask(ec, 1));
                    }
                }
                return Boolean.TRUE;
            }
            case 4: {
                KeyboardCallback cb = view.voiceInputListener;
                // Used as a flag. It becomes 1 only when the listener is bound, the service is
                // still referenced and hasVoiceUndo() is true.
                int i = 0;
                if (cb != null) {
                    FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ActionDispatcher) cb).target).get();
                    if (svc != null && svc.hasVoiceUndo()) {
                        i = 1;
                    }
                }
                String phase = "voice_up";
                String route = i != 0 ? "voice_undo" : "editor_clear";
                String listenerBound = "" + (view.voiceInputListener != null);
                String state = "" + view.panelState;
                // The route is logged before any action is taken. For example, a bound listener
                // with no voice undo logs "route=editor_clear listenerBound=true state=" followed
                // by the current panel state.
                Logger.INSTANCE.i("FunAudioIME", "DeleteUndoTrace phase=" + phase + " route=" + route + " listenerBound=" + listenerBound + " state=" + state);
                if (i != 0) {
                    // The panel switches to UNDO before the dispatcher's undo() is invoked.
                    view.setPanelState(undo);
                    KeyboardCallback cb2 = view.voiceInputListener;
                    if (cb2 != null) {
                        ((ActionDispatcher) cb2).undo();
                    }
                } else {
                    // With no voice undo available, this case clears the delete swipe through the
                    // service instead. The listener is read again rather than reusing cb.
                    KeyboardCallback cb2 = view.voiceInputListener;
                    if (cb2 != null) {
                        FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ActionDispatcher) cb2).target).get();
                        if (svc != null) {
                            svc.clearDeleteSwipe(null);
                        }
                    }
                }
                return gVar;
            }
            case 5: {
                // If the dispatcher reports the service alive, the panel moves to COMPLETED and
                // redo() runs. Otherwise the delete swipe is restored through the service, if it
                // is still referenced. An unbound listener makes this case a no-op.
                KeyboardCallback cb = view.voiceInputListener;
                if (cb != null) {
                    ActionDispatcher ib = (ActionDispatcher) cb;
                    if (ib.isServiceAlive()) {
                        view.setPanelState(completed);
                        KeyboardCallback cb2 = view.voiceInputListener;
                        if (cb2 != null) {
                            ((ActionDispatcher) cb2).redo();
                        }
                    } else {
                        KeyboardCallback cb3 = view.voiceInputListener;
                        if (cb3 != null) {
                            FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ActionDispatcher) cb3).target).get();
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
                // The result is true when the dispatcher reports the service alive. Failing that,
                // it is whatever validateDeleteSnapshotHost() returns. It is false when the
                // listener is unbound or the service reference is cleared.
                boolean valid = false;
                if (cb != null) {
                    ActionDispatcher ib = (ActionDispatcher) cb;
                    if (ib.isServiceAlive()) {
                        valid = true;
                    } else {
                        KeyboardCallback cb2 = view.voiceInputListener;
                        if (cb2 != null) {
                            FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ActionDispatcher) cb2).target).get();
                            valid = svc != null && svc.validateDeleteSnapshotHost();
                        }
                    }
                }
                return valid;
            }
            case 7: {
                KeyboardCallback cb = view.voiceInputListener;
                // The result is FALSE only when the service is reachable and hasTextAroundCursor()
                // is false. An unbound listener or a cleared reference both give TRUE.
                boolean shouldSkip = false;
                if (cb != null) {
                    ActionDispatcher ib = (ActionDispatcher) cb;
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
            case 10:
                // Cases 10 to 13 each move the panel into one long-press sub-state. setPanelState
                // is skipped when the panel is already in that state, so repeated calls do not
                // re-apply it.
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
                // Dispatch on the enum ordinal depends on the declaration order of
                // VoiceInputPanelView.PanelState; reordering its constants changes which branch runs.
                switch (view.panelState.ordinal()) {
                    // This branch resumes the recording animation and RECORDING state, then arms
                    // one-shot translation. The saved translation language code becomes the
                    // engine's pendingSource.
                    case 7: {
                        VoiceStateController vsc = view.voiceStateController;
                        vsc.animateToRecording();
                        view.setPanelState(recording);
                        KeyboardCallback cb = view.voiceInputListener;
                        if (cb != null) {
                            FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ActionDispatcher) cb).target).get();
                            if (svc != null) {
                                VoiceImeController engine = svc.engineListener;
                                // pendingSource is set even for a finished session; only the
                                // active flag depends on finished.
                                engine.pendingSource = AppPreferences.INSTANCE.getTranslationLanguageCode(svc.getApplicationContext());
                                TaskSession ots = engine.oneShot;
                                // A finished session stays inactive, but the "armed" line is still
                                // logged, with startTime as sessionSeq.
                                if (!ots.finished) {
                                    ots.active = true;
                                }
                                Logger.INSTANCE.i("FunAudioIME", "one-shot translation state: from=off to=armed reason=gesture sessionSeq=" + ots.startTime);
                            }
                        }
                        Logger.INSTANCE.i("FunAudioIME", "long press translation selected; recording continues");
                        break;
                    }
                    // This branch returns to RECORDING. The only service-dependent step is a debug
                    // log.
                    case 8: {
                        VoiceStateController vsc = view.voiceStateController;
                        vsc.animateToRecording();
                        view.setPanelState(recording);
                        KeyboardCallback cb = view.voiceInputListener;
                        if (cb != null) {
                            FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ((ActionDispatcher) cb).target).get();
                            if (svc != null) {
                                Logger.INSTANCE.d("FunAudioIME", "onLongPressLocked: switched to tap mode");
                            }
                        }
                        break;
                    }
                    case 6: {
                        // This branch returns to IDLE and asks the dispatcher to cancel the long
                        // press.
                        view.setPanelState(idle);
                        KeyboardCallback cb = view.voiceInputListener;
                        if (cb != null) {
                            ((ActionDispatcher) cb).cancelLongPress();
                        }
                        break;
                    }
                    case 5: {
                        // This branch shows PROCESSING, then stops recording through the
                        // dispatcher.
                        view.setPanelState(processing);
                        KeyboardCallback cb = view.voiceInputListener;
                        if (cb != null) {
                            ((ActionDispatcher) cb).stopRecording();
                        }
                        break;
                    }
                    default:
                        // Any other state is only logged as a warning, and panelState is left
                        // unchanged.
                        Logger.INSTANCE.w("FunAudioIME", "handleLongPressUp: unexpected state " + view.panelState);
                        break;
                }
                return gVar;
            case 15: {
                // In LONG_PRESS_CANCEL, the panel goes to IDLE and the long press is cancelled.
                // Any other long-press sub-state goes back to RECORDING. All remaining states are
                // left untouched.
                VoiceInputPanelView.PanelState state = view.panelState;
                if (state == cancel) {
                    view.setPanelState(idle);
                    KeyboardCallback cb = view.voiceInputListener;
                    if (cb != null) {
                        ((ActionDispatcher) cb).cancelLongPress();
                    }
                } else if (state == longPressRec || state == translation || state == lock) {
                    view.setPanelState(recording);
                }
                return gVar;
            }
            case 16: {
                VoiceInputPanelView.PanelState state = view.panelState;
                // True only in IDLE, COMPLETED or UNDO. Every recording, processing or long-press
                // state gives false.
                return state == idle || state == completed || state == undo;
            }
            case 19: {
                // The panel enters LONG_PRESS_RECORDING before the listener check. It therefore
                // shows that state even when recording cannot start because the listener is
                // unbound or the service is gone.
                view.setPanelState(longPressRec);
                KeyboardCallback cb = view.voiceInputListener;
                if (cb != null) {
                    ActionDispatcher ib = (ActionDispatcher) cb;
                    FunAudioInputMethodService svc = (FunAudioInputMethodService) ((WeakReference) ib.target).get();
                    if (svc != null) {
                        Logger.INSTANCE.d("FunAudioIME", "onLongPressRecordingStart: starting recording via long press");
                        ib.startRecording();
                    }
                }
                return gVar;
            }
            case 20:
                // Resets the panel to IDLE unconditionally, without touching the listener.
                view.setPanelState(idle);
                return gVar;
            default:
                return gVar;
        }
    }
}
