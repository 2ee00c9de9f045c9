/*
 * Tracks at most one current session, plus the latest session for each manager keyed by object
 * identity, and each instance method synchronizes on the tracker. startSession must come first.
 * acceptRef then records task ids parsed from incoming text, and the mark methods and endSession
 * move the session through stop, completion and end. The remaining methods check whether a
 * session, task or memo snapshot still matches this state.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.IdentityHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 按 VoiceInputManager 跟踪语音会话，并从文本中解析 task_id。
public final class VoiceSessionTracker {
    public final IdentityHashMap<Object, VoiceSession> sessions = new IdentityHashMap<>();
    /**
     * Captures the id between " / task_id:" and " / ref_id:", stopping at whitespace, slash or
     * comma; e.g. "x / task_id:abc / ref_id:1" yields abc.
     */
    public static final Pattern TASK_ID_PATTERN = Pattern.compile(" / task_id:([^\\s/,]+) / ref_id:");

    public long counter;
    public VoiceSession current;
    public MemoSession snapshot;

    // 已有当前会话时返回 null；否则停用该 manager 的旧会话并开启新会话。
    public synchronized VoiceSession startSession(VoiceInputManager manager, String text, long now) {
        if (current == null) {
            VoiceSession existing = sessions.get(manager);
            if (existing != null) {
                existing.active = false;
            }
            current = new VoiceSession(manager, ++counter, now, text);
            sessions.put(manager, current);
            // A held memo snapshot is rebound to the new session, keeping its owner, text and
            // confirmed flag, so its sequence becomes the new counter value.
            if (snapshot != null) {
                snapshot = new MemoSession(current, snapshot.owner, snapshot.text, snapshot.confirmed);
            }
            return current;
        }
        return null;
    }

    public synchronized VoiceSession getCurrent() { return current; }

    public synchronized boolean acceptRef(VoiceSession session, String text) {
        if (!isCurrent(session)) return false;
        String taskId = extractTaskId(text);
        if (taskId == null || session.taskIds.contains(taskId)) return false;
        // Re-delivering the current id is accepted without changing state, while an id accepted
        // earlier and since replaced is rejected.
        if (taskId.equals(session.currentTaskId)) return true;
        if (session.refs.contains(taskId)) return false;
        session.refs.add(taskId);
        session.currentTaskId = taskId;
        return true;
    }

    public synchronized boolean isActive(VoiceSession session) {
        return session != null && session.active && sessions.get(session.manager) == session;
    }

    public synchronized boolean isKnownRef(VoiceSession session, String text) {
        return isCurrent(session) && isActive(session) && text != null && session.refs.contains(text);
    }

    public synchronized boolean matchesSnapshot(MemoSession session, Object owner, String text, boolean ready) {
        // This can be true only after the current session has ended with no new one started.
        // Current must be null, and counter must still equal the snapshot session's sequence.
        return session != null && snapshot == session && current == null && this.counter == session.session.sequence &&
               session.owner == owner && session.text.equals(text) && ready;
    }

    public synchronized boolean isCurrent(VoiceSession session) {
        return session != null && current == session;
    }

    public synchronized VoiceSession getSessionFor(Object manager) { return sessions.get(manager); }

    public synchronized void endSession(VoiceSession session, boolean fully) {
        if (session == null) return;
        if (current == session) current = null;
        // With fully false the session turns inactive, so isActive and acceptsTask reject it
        // afterwards. With fully true it stays active and can still accept task results.
        session.active = fully;
    }

    // An error may name the session's current task or any task it accepted.
    public synchronized boolean acceptsTask(VoiceSession session, String taskId) {
        return isActive(session) && taskId != null && (taskId.equals(session.currentTaskId) || session.refs.contains(taskId));
    }

    // A stop counts once, for the current session after its start.
    public synchronized boolean markStopRequested(VoiceSession session) {
        // ready must already be set by the caller; the tracker never sets it.
        if (!isCurrent(session) || !session.ready || session.stopRequested) return false;
        session.stopRequested = true;
        return true;
    }

    public synchronized boolean markCompleted(VoiceSession session) {
        if (!isCurrent(session) || !session.ready || session.completed) return false;
        session.completed = true;
        return true;
    }

    // 返回文本中最后一个 task_id
    public static String extractTaskId(String text) {
        if (text == null || text.isEmpty()) return null;
        Matcher matcher = TASK_ID_PATTERN.matcher(text);
        // Keeps the last of several matches; e.g. ids a then b in one text returns b.
        String last = null;
        while (matcher.find()) last = matcher.group(1);
        return last;
    }
}
