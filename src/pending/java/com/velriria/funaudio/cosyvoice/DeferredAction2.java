/*
 * Runs one deferred action chosen by kind, casting target to the type that kind expects; a
 * mismatched target fails at the cast. Kinds 0 to 7 each forward to a single call or a short UI
 * step. Kind 8 handles typing '@' in English input, and every other kind resumes or drops a paused
 * memo session. flag is shared scratch state: kind 8 uses it for whether email-domain suggestion
 * succeeded, and the memo branch uses it for whether a paused recording may resume.
 */
package com.velriria.funaudio.cosyvoice;

import android.app.Application;

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService$RecordingState;
import com.velriria.funaudio.cosyvoice.selretra.MemoRecording;
import com.velriria.funaudio.cosyvoice.selretra.MemoState;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import com.velriria.funaudio.cosyvoice.ui.widgets.FloatingBubblePanel;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoicePanel;

public final class DeferredAction2 implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        boolean flag = false;
        Object obj = target;
        switch (kind) {
            // Kinds 0 to 3 only hand the target to its own method, or for kind 2 pass the
            // Application to AppLauncher.initBaseSdk.
            case 0: ((IdentityDelivery) obj).deliver(); break;
            case 1: ((ValueProvider) obj).call(); break;
            case 2: AppLauncher.initBaseSdk((Application) obj); break;
            case 3: ((AccountTransitionTask) obj).invoke(); break;
            case 4: ((FloatingBubblePanel) obj).requestLayout(); break;
            case 5: {
                ServiceCallbackBridge bridge = (ServiceCallbackBridge) obj;
                // Kind 5 tells the bridged service that it is connected.
                bridge.service.onConnected();
                break;
            }
            case 6: {
                NetworkWatcher watcher = (NetworkWatcher) obj;
                Logger.INSTANCE.i("FunAudioIME", "offline watch: network available, hide offline toast");
                // The panel may be null; then nothing is hidden, but the message is still logged.
                VoicePanel panel = watcher.service.voicePanel;
                if (panel != null) {
                    panel.hideOfflineToast();
                }
                break;
            }
            case 7: {
                FunAudioInputMethodService service = ((AutoHotwordResultHandler) obj).service;
                // Title and message come from resource ids, and the notice gets
                // CandidateClickActions(1, service) and the tag "limit".
                String title = service.getString(2131886940);
                service.showNotice(title, service.getString(2131886930), new CandidateClickActions(1, service), "limit");
                break;
            }
            case 8: {
                InputController controller = (InputController) obj;
                FunaudioInputDelegate delegate = controller.delegate;
                // Only while composing is '@' offered to the engine first; otherwise it goes
                // straight to the direct commit below.
                if (delegate.isComposing()) {
                    boolean absorbed;
                    // An inactive session counts as a rejection, so it takes the same fallback as
                    // an engine refusal.
                    if (!delegate.isSessionActive()) {
                        Logger.INSTANCE.w("FunaudioInputDelegate",
                                "processAtInComposing: session not active, cause=session_inactive");
                        absorbed = false;
                    } else {
                        // 64 is the character code of '@'. Success means the engine accepted it
                        // into the preedit, after which the candidates are refreshed.
                        absorbed = KeyboardEngine.insertChar(64, delegate.sessionId);
                        if (absorbed) {
                            Logger logger = Logger.INSTANCE;
                            androidx.window.embedding.b_2.v(new StringBuilder("processAtInComposing: '@' absorbed into preedit, sid="),
                                    delegate.sessionId, logger, "FunaudioInputDelegate");
                            delegate.refreshCandidates();
                        } else {
                            Logger.INSTANCE.e("FunaudioInputDelegate",
                                    androidx.window.embedding.b_2.j(new StringBuilder("processAtInComposing: engine rejected '@', sid="),
                                    ", cause=engine_rejected", delegate.sessionId));
                        }
                    }
                    if (absorbed) {
                        ServiceBridge bridge = controller.bridge;
                        if (bridge != null) {
                            FunAudioInputMethodService service = bridge.service;
                            // Mirror the '@' into the service's own composing buffer
                            if (service.isMirroringComposition()) {
                                StringBuilder buffer = service.composingBuffer;
                                if (buffer.length() != 0) {
                                    // committingInternally is set around commitText and reset in
                                    // finally, so it cannot stay true if commitText throws.
                                    service.committingInternally = true;
                                    try {
                                        service.commitText("@");
                                    } finally {
                                        service.committingInternally = false;
                                    }
                                    TypingTracker.onCommit();
                                    // Appending after the commit keeps the service buffer and
                                    // lastCommittedChar in step with the '@' just committed.
                                    buffer.append('@');
                                    service.lastCommittedChar = '@';
                                }
                            }
                        }
                        Logger.INSTANCE.i("InputController",
                                "processAtSymbolEnglish: '@' routed to engine in composing, candidates refreshed");
                        // Returning here skips the direct commit, so an absorbed '@' is not
                        // entered a second time.
                        return;
                    }
                    Logger.INSTANCE.e("InputController",
                            "processAtSymbolEnglish: engine rejected '@' in composing, fallback to direct commit, cause=engine_rejected");
                    // On rejection, composing is finished before falling through to the direct
                    // commit.
                    delegate.finishComposing();
                }
                // Direct path, also reached when not composing: a null text editor drops the '@'
                // and only logs the loss.
                if (controller.textEditor != null) {
                    controller.commitText("@");
                    TypingTracker.onCommit();
                    long sessionId = delegate.sessionId;
                    // A session id of 0 skips the domain suggestion, though the '@' is still
                    // committed.
                    if (sessionId != 0L) {
                        if (!KeyboardEngine.suggestEmailDomain(sessionId)) {
                            Logger.INSTANCE.e("FunaudioInputDelegate",
                                    androidx.window.embedding.b_2.j(new StringBuilder("suggestEmailDomain: rejected by engine, sid="),
                                    ", cause=engine_rejected", delegate.sessionId));
                        } else {
                            delegate.updateCandidates("email-domain-suggest", true);
                            // domainSuggestPending is set only when the suggestion actually
                            // produced candidates.
                            if (delegate.hasCandidates) {
                                delegate.domainSuggestPending = true;
                            }
                            Logger.INSTANCE.i("FunaudioInputDelegate",
                                    "suggestEmailDomain: domain candidates shown, sid=" + delegate.sessionId + ", hasCandidates="
                                    + delegate.hasCandidates);
                            // Setting flag here only feeds the log line below.
                            flag = true;
                        }
                    }
                    Logger.INSTANCE.i("InputController",
                            "processAtSymbolEnglish: '@' committed directly, suggestEmailDomain=" + flag);
                } else {
                    Logger.INSTANCE.e("InputController",
                            "processAtSymbolEnglish: textEditor is null, text lost: @, cause=not_ready");
                }
                break;
            }
            // Any kind above 8 lands here, so target must be a MemoSession.
            default: {
                MemoSession session = (MemoSession) obj;
                VoiceOwnerRules rules = VoiceInputManager.ownerRules();
                MemoRecording recording = MemoState.current;
                // flag turns true only for a current recording that is PAUSED while the engine
                // status is 4; with no recording, a null id is passed on.
                if (recording != null && recording.state == SelreTraService$RecordingState.PAUSED) {
                    if (SelreTraEngine.currentStatus() == 4) {
                        flag = true;
                    }
                }
                // A rejected resume is dropped. The pending memo is cleared only if it is still
                // this session and no owner is active.
                if (!rules.canResumeMemo(session, recording, recording != null ? recording.recordingId : null, flag)) {
                    Logger.INSTANCE.w("VoiceCoordinator", "drop stale memo resume sessionId=" + session.owner.sessionId);
                    MemoSession pending;
                    synchronized (rules) {
                        pending = rules.pendingMemo;
                    }
                    // Read under the lock, checked outside it, then re-checked under the lock, so
                    // a session swapped in meanwhile is left alone and run() returns.
                    if (pending == session && rules.activeOwner() == null) {
                        synchronized (rules) {
                            if (rules.pendingMemo != session) {
                                return;
                            }
                            rules.pendingMemo = null;
                        }
                        // clearPending runs after the lock is released.
                        QaSearchTarget.clearPending();
                    }
                } else {
                    // The resume itself is packaged as TaskAction(13, session, recording) for
                    // resumeMemoIfPermitted to run if it allows the resume.
                    VoiceInputManager.resumeMemoIfPermitted(session, recording, recording.recordingId, flag,
                            new TaskAction(13, session, recording));
                }
                break;
            }
        }
    }
}
