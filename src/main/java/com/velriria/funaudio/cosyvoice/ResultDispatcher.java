package com.velriria.funaudio.cosyvoice;

/** Build copy: the segment organize result (kind 1); the selection scope stays in src/pending. */
public final class ResultDispatcher implements EventCallback {

    public final int kind;
    public final ResultSwitchController session;

    public ResultDispatcher(ResultSwitchController session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public void onEvent(int code, long requestId, String body) {
        session.onOrganizeResult(code, requestId, body);
    }
}
