/*
 * Forwards the engine's detail callback to a TranslationResultCallback, boxing the code and the
 * flag and passing a converted MeetingDetail or null.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.selretra.ui.activities.TranslationResultCallback;

import selretra.data.MeetingDetail;

/**
 * 与 {@link DetailResultRelay} 行为相同、转投 {@link TranslationResultCallback} 的文件详情回调中继。
 */
public final class DetailResultRelayTwo implements SelreTraEngine.NativeDetailCallback {

    public final TranslationResultCallback target;

    public DetailResultRelayTwo(TranslationResultCallback target) {
        this.target = target;
    }

    @Override
    public final void onDetailResult(int errorCode, SelreTraEngine.DetailPayload payload, boolean success) {
        MeetingDetail fileDetail = null;
        // Unlike the continuation variant, this relay does not check success: the target is called
        // for every callback, even when success is false, and any nonzero code gives a null
        // detail.
        if (errorCode == 0 && payload != null) {
            fileDetail = SelreTraEngine.INSTANCE.toMeetingDetail(payload);
        }
        Integer codeBoxed = errorCode;
        Boolean successBoxed = success;
        target.onDetailResult(codeBoxed, fileDetail, successBoxed);
    }
}
