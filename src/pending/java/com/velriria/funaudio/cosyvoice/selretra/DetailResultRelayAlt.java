/*
 * Relays detail callbacks to a DetailResultSink in the same way as DetailResultRelay, converting
 * through SelreTraEngine.toDetailModel.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.selretra.ui.activities.DetailResultSink;

import selretra.data.MeetingDetail;

/**
 * 与 {@link DetailResultRelay} 行为相同的文件详情回调中继。
 */
public final class DetailResultRelayAlt implements SelreTraEngine.NativeDetailCallback {

    public final DetailResultSink target;

    public DetailResultRelayAlt(DetailResultSink target) {
        this.target = target;
    }

    @Override
    public final void onDetailResult(int errorCode, SelreTraEngine.DetailPayload payload, boolean success) {
        MeetingDetail fileDetail = null;
        // Any nonzero code gives a null detail even when a payload is present, and the sink is
        // called whatever success is.
        if (errorCode == 0 && payload != null) {
            fileDetail = SelreTraEngine.toDetailModel(payload);
        }
        Integer codeBoxed = errorCode;
        Boolean successBoxed = success;
        target.onDetailResult(codeBoxed, fileDetail, successBoxed);
    }
}
