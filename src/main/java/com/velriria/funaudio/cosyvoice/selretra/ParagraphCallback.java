/*
 * Delivers paragraph events from the engine to the service. Kind 0 marks a paragraph as done: it
 * advances the current record's segment counter and notifies listeners. Any other kind announces a
 * newly created record. In both cases recordId and paragraphOffset reach the broadcaster
 * unchanged.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;


/**
 * kind=0：段落完成，更新当前记录的段落序号并通知监听方；其余：记录已创建。
 */
public final class ParagraphCallback implements Function0<Object> {

    public final SelreTraService service;
    public final String recordId;
    public final long paragraphOffset;
    /**
     * 0 selects the paragraph-done branch; every other value, not only 1, takes the record-created
     * branch.
     */
    public final int kind;

    public ParagraphCallback(SelreTraService service, String recordId, long paragraphOffset, int kind) {
        this.kind = kind;
        this.service = service;
        this.recordId = recordId;
        this.paragraphOffset = paragraphOffset;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                SelreTraService svc0 = service;
                RecordSession session = svc0.currentRecord;
                if (session != null) {
                    // The counter advances before the last sentence is touched, so an unfinished
                    // sentence moves into the new segment: with segmentIndex 2 and a non-final
                    // last sentence, both end at 3.
                    session.segmentIndex++;
                    SentenceData sd = kotlin.collections.CollectionsKt.lastOrNull(session.sentences);
                    // Final sentences keep their index, and an empty sentence list leaves only the
                    // counter changed.
                    if (sd != null && !sd.isFinal()) {
                        sd.setSegmentIndex(session.segmentIndex);
                    }
                }

                ListenerBroadcaster l0 = svc0.broadcaster;

                if (l0 != null) {
                    l0.onParagraphDone(recordId, paragraphOffset);
                }

                RecordSession cr = svc0.currentRecord;
                // The record update follows the paragraph event and is sent only when both a
                // record and a broadcaster exist.
                if (cr != null && l0 != null) {
                    l0.onRecordUpdated(cr, "paragraphDone");
                }

                return Unit.INSTANCE;

            default:
                SelreTraService svc1 = service;
                ListenerBroadcaster l1 = svc1.broadcaster;
                if (l1 != null) {
                    l1.onRecordCreated(recordId, paragraphOffset);
                }
                return Unit.INSTANCE;

        }
    }
}
