/*
 * Bridges the engine's detail callback to a suspended coroutine and resumes it with the error code
 * paired with the converted detail.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import kotlin.Pair;

import selretra.data.MeetingDetail;

/**
 * 文件详情回调：续体活动且 success 为 true 时，以 (errorCode, 详情) 恢复续体；
 * 仅 errorCode==0 且 payload 非空时转换详情，否则为 null。
 */
public final class DetailResultContinuation implements SelreTraEngine.NativeDetailCallback {

    public final kotlinx.coroutines.CancellableContinuation<Pair<Integer, MeetingDetail>> continuation;

    public DetailResultContinuation(kotlinx.coroutines.CancellableContinuation<Pair<Integer, MeetingDetail>> continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onDetailResult(int errorCode, SelreTraEngine.DetailPayload info, boolean success) {
        // A cancelled or already resumed continuation is left untouched, so late callbacks are
        // dropped.
        if (continuation.isActive()) {
            // When success is false the callback returns without resuming, so only a successful
            // callback ends the wait.
            if (!success) return;
            MeetingDetail result = null;
            // A nonzero code such as -1 yields (-1, null) even when a payload is present.
            if (errorCode == 0 && info != null) {
                result = SelreTraEngine.INSTANCE.toMeetingDetail(info);
            }
            Pair<Integer, MeetingDetail> wrapped = new Pair<>(errorCode, result);
            continuation.resumeWith(wrapped);
        }
    }
}
