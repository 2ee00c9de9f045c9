/*
 * Runs one deferred action chosen by kind, casting target to the type that kind expects. Kind 4
 * relayouts a floating panel container. Kind 6 hides the voice panel's offline toast. Kind 7 shows
 * the hot-word share notice. Every other kind resumes or drops a paused memo session.
 * NetworkWatcher posts kind 6 through the service's main handler.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import com.velriria.funaudio.cosyvoice.ui.widgets.FloatingPanelContainer;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;

/**
 * (Build copy: only kind 4, the floating bubble's relayout, kind 6, the offline recording's
 * network watch, kind 7, the automatic hot words' share notice, and the last kind (9), the resume
 * of the memo a voice session paused; the other kinds stay in the full file in src/pending.)
 */
public final class DeferredAction2 implements Runnable {
    /**
     * Picks the branch in run(); a target whose type does not match its kind fails with
     * ClassCastException at the cast.
     */
    public final int kind;
    public final Object target;

    public DeferredAction2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // In the memo path, whether a paused recording may resume.
        boolean flag = false;
        Object obj = target;
        switch (kind) {
            case 4: ((FloatingPanelContainer) obj).requestLayout(); break;
            case 7: {
                FunAudioInputMethodService service = ((AutoHotwordResultHandler) obj).service;
                String title = service.getString(R.string.hotwords_share_notice_title);
                service.showNotice(title, service.getString(R.string.hotwords_share_notice_message), new CandidateClickActions(1, service), "limit");
                break;
            }
            case 6: {
                NetworkWatcher watcher = (NetworkWatcher) obj;
                Logger.INSTANCE.i("FunAudioIME", "offline watch: network available, hide offline toast");
                VoiceInputPanelView panel = watcher.service.voicePanel;
                if (panel != null) {
                    panel.hideOfflineToast();
                }
                break;
            }
            // Any kind other than 4, 6 and 7 lands here, so target must be a MemoSession.
            default: {
                MemoSession session = (MemoSession) obj;
                VoiceSessionTracker rules = VoiceInputManager.ownerRules();
                SelreTraService recording = SelreTraHolder.INSTANCE.getCurrentService();
                // flag becomes true only when a current recording exists, is PAUSED and the engine
                // reports state 4; with no recording it stays false and a null record id is passed
                // on.
                if (recording != null && recording.state == SelreTraService.RecordingState.PAUSED) {
                    if (SelreTraEngine.INSTANCE.getState() == 4) {
                        flag = true;
                    }
                }
                // When the rules reject the snapshot, the resume is dropped. The pending snapshot
                // is released only if it is still this session and no session currently owns voice
                // input.
                if (!rules.matchesSnapshot(session, recording, recording != null ? recording.recordId : null, flag)) {
                    Logger.INSTANCE.w("VoiceCoordinator", "drop stale memo resume sessionId=" + session.session.sequence);
                    MemoSession pending;
                    synchronized (rules) {
                        pending = rules.snapshot;
                    }
                    // Checked outside the lock, then re-checked under it: if another thread
                    // replaced the snapshot in between, run() returns without releasing anything.
                    if (pending == session && rules.getCurrent() == null) {
                        synchronized (rules) {
                            if (rules.snapshot != session) {
                                return;
                            }
                            rules.snapshot = null;
                        }
                        // Runs after the synchronized block ends, so releasing the paused memo
                        // does not happen while holding the rules lock.
                        VoiceCoordinator.releasePausedMemo();
                    }
                } else {
                    // On acceptance, resumeRecording is handed over as the action for
                    // resumeMemoIfPermitted to run if it allows the resume.
                    VoiceInputManager.resumeMemoIfPermitted(session, recording, recording.recordId, flag,
                            recording::resumeRecording);
                }
                break;
            }
        }
    }
}
