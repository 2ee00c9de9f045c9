package com.velriria.funaudio.cosyvoice.selretra

import selretra.data.AsrDelta
import selretra.data.TranslationBatch

/**
 * SelreTraListener
 *
 * Service 层事件监听接口。
 *
 *  - 除状态切换外均为 default no-op:不强制实现
 */
interface SelreTraListener {

    /** 重置信号 */
    fun onReset() {}

    /** 记录信息更新 */
    fun onRecordUpdated(record: RecordSession, eventType: String) {}

    /** 标注事件 */
    fun onAnnotationsChanged(delta: AsrDelta) {}

    /** 录音状态切换 */
    fun onStateChanged(state: SelreTraService.RecordingState)

    /** 翻译通知 */
    fun onNotice(batch: TranslationBatch) {}

    /** 录音时长更新 */
    fun onDurationChanged(totalMs: Long) {}

    /** 分段发生变化 */
    fun onSegmentChanged(segIndex: Int) {}

    /** 句子完成 */
    fun onSentenceFinished(sessionId: String, allowId: Int, textLen: Int, tsMs: Int) {}

    /** 记录创建回调 */
    fun onRecordCreated(id: String, ts: Long) {}

    /** 摘要创建 */
    fun onSummaryCreated(content: String) {}

    /** 摘要完成 */
    fun onSummaryDone(content: String) {}

    /** 段落完成 */
    fun onParagraphDone(id: String, ts: Long) {}
}
