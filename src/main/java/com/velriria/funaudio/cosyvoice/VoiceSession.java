/*
 * Per-session state for one voice run: the owning manager, a sequence number and start time, task
 * id sets, and lifecycle flags that VoiceSessionTracker reads and sets.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.HashSet;
import java.util.regex.Matcher;

// “同一次语音按钮事件”的共享会话对象。
// taskIds 为会话开始时文本里已有的 task_id，refs 为本会话内新接受的 task_id。
public final class VoiceSession {
    public final VoiceInputManager manager;
    public final long sequence;
    public final long startedAt;
    public final HashSet taskIds;
    public final HashSet refs = new HashSet<>();
    /**
     * Cleared when a newer session replaces this one for the same manager; endSession sets it from
     * its fully flag.
     */
    public boolean active = true;
    public boolean ready;
    public boolean completed;
    public boolean handled;
    public boolean stopRequested;
    public boolean failed;
    public String currentTaskId;

    /** Started (a fresh task id accepted) and neither stopped, completed nor failed. */
    public boolean isListenInProgress() {
        return active && ready && !stopRequested && !completed && !failed;
    }

    public VoiceSession(VoiceInputManager manager, long sequence, long startedAt, String text) {
        this.manager = manager;
        this.sequence = sequence;
        this.startedAt = startedAt;
        HashSet ids = new HashSet<>();
        // A null text yields an empty set. Each pattern match adds its captured id, and duplicates
        // collapse in the set.
        if (text != null) {
            Matcher matcher = VoiceSessionTracker.TASK_ID_PATTERN.matcher(text);
            while (matcher.find()) {
                ids.add(matcher.group(1));
            }
        }
        this.taskIds = ids;
    }
}
