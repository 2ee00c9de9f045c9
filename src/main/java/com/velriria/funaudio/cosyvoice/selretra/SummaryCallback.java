/*
 * Delivers summary events for a record. Kind 0 reports a created summary and always completes the
 * stop. Any other kind reports a finished summary and completes the stop only when the service is
 * stopping for that same record. Both branches log the record id and notify the broadcaster before
 * touching the stop.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/** kind=0：onSummaryCreated；kind=1：onSummaryDone */
public final class SummaryCallback implements Function0<Object> {
    public final int kind;
    public final String recordId;
    public final SelreTraService service;

    public SummaryCallback(int kind, SelreTraService service, String recordId) {
        this.kind = kind;
        this.recordId = recordId;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                String recordId = this.recordId;
                SelreTraService service = this.service;
                Logger.INSTANCE.i("SelreTraService", "onSummaryCreated: recordId=".concat(recordId));
                ListenerBroadcaster listener = service.broadcaster;
                if (listener != null) {
                    listener.onSummaryCreated(recordId);
                }
                // No state check here: handleStopComplete runs whatever the service state is.
                service.handleStopComplete();
                return Unit.INSTANCE;
            default:
                String recordId1 = this.recordId;
                SelreTraService service1 = this.service;
                Logger.INSTANCE.i("SelreTraService", "onSummaryDone: recordId=".concat(recordId1));
                ListenerBroadcaster listener1 = service1.broadcaster;
                if (listener1 != null) {
                    listener1.onSummaryDone(recordId1);
                }
                // An empty service recordId matches any event; otherwise the ids must be equal.
                // For example, while stopping for "r1", a summary for "r2" is only logged and the
                // stop keeps waiting.
                String sessionId = service1.recordId;
                if (service1.state == SelreTraService.RecordingState.STOPPING) {
                    if (sessionId.length() == 0 || sessionId.equals(recordId1)) {
                        service1.handleStopComplete();
                    } else {
                        Logger.INSTANCE.w("SelreTraService",
                                "onSummaryDone: ignore other record while stopping, cause=cancel_error eventRecordId="
                                + recordId1 + " currentRecordId=" + sessionId);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
