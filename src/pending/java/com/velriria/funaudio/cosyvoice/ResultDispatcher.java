/*
 * Forwards an organize result to the controller with its code, request id and body unchanged: kind
 * 0 goes to the selection-scoped handler and any other kind to the segment handler.
 */
package com.velriria.funaudio.cosyvoice;

public final class ResultDispatcher implements EventCallback {

    public final int kind;
    public final ResultSwitchController session;

    public ResultDispatcher(ResultSwitchController session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public void onEvent(int code, long requestId, String body) {
        switch (kind) {
            case 0: session.onSelectionOrganizeResult(code, requestId, body); break;
            default: session.onOrganizeResult(code, requestId, body); break;
        }
    }
}
