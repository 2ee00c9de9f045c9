/*
 * Defers a voice result to VoiceInputManager: kind 0 goes to dispatchTranslateResult and any other
 * kind to dispatchOrganizeResult. Both receive the stored count, session id and text.
 */
package com.velriria.funaudio.cosyvoice;

/** 按 kind 把语音结果分派给 VoiceInputManager 的 Runnable */
public final class DeferredCall implements Runnable {
    public final int kind;
    public final long sessionId;
    public final int count;
    public final String text;

    /**
     * The constructor takes text, count, sessionId, kind, which differs from the order count,
     * sessionId, text used in the dispatch calls.
     */
    public DeferredCall(String text, int count, long sessionId, int kind) {
        this.kind = kind;
        this.sessionId = sessionId;
        this.count = count;
        this.text = text;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: VoiceInputManager.dispatchTranslateResult(count, sessionId, text); break;
            default: VoiceInputManager.dispatchOrganizeResult(count, sessionId, text); break;
        }
    }
}
