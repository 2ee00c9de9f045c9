/*
 * Relays the engine's detail callback to a DetailResultSink without awaiting anything, converting
 * through the static SelreTraEngine.toDetailModel rather than the instance method toMeetingDetail.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.selretra.ui.activities.DetailResultSink;

import selretra.data.MeetingDetail;

/**
 * 文件详情回调中继：errorCode==0 且 payload 非空时转换为 {@link MeetingDetail}，否则传 null，
 * 连同 errorCode 与 success 转投 {@link DetailResultSink#onDetailResult}。
 */
public final class DetailResultRelay implements SelreTraEngine.NativeDetailCallback {

    public final DetailResultSink target;

    public DetailResultRelay(DetailResultSink target) {
        this.target = target;
    }

    @Override
    public final void onDetailResult(int errorCode, SelreTraEngine.DetailPayload payload, boolean success) {
        MeetingDetail fileDetail = null;
        // This relay does not check success: with code 0, a payload and success false, the sink
        // still gets the converted detail together with false.
        if (errorCode == 0 && payload != null) {
            fileDetail = SelreTraEngine.toDetailModel(payload);
        }
        Integer codeBoxed = errorCode;
        Boolean successBoxed = success;
        target.onDetailResult(codeBoxed, fileDetail, successBoxed);
    }
}
