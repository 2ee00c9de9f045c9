/*
 * Holds one voice task's start time, session id, text and flags. matches tests the expected start
 * time, session id and base text against it only while the session is running.
 */
package com.velriria.funaudio.cosyvoice;

/** 单个语音任务会话的状态 */
public final class TaskSession {
    public long startTime;
    public boolean active;
    public boolean finished;
    public long sessionId;
    public String text;
    public long updateTime;

    /** 会话已开始且未结束 */
    public final boolean isActive() {
        return active && !finished;
    }

    /** 会话有效且 startTime、sessionId 与文本都一致时返回 true */
    public final boolean matches(long expectedStartTime, long expectedSessionId, String expectedBase) {
        // An inactive or finished session, or a null text, never matches, and the text comparison
        // is an exact equals.
        return isActive()
                && this.startTime == expectedStartTime
                && this.sessionId == expectedSessionId
                && this.text != null && this.text.equals(expectedBase);
    }
}
