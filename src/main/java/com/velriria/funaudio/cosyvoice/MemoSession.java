/*
 * A plain data holder. Every field is fixed at construction except pausedAtElapsed, which only the
 * second constructor sets and which is otherwise left at 0.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * The text a voice session left suspended for its owner (e.g. a paused memo), bound to the session
 * that was current when it was taken.
 */
public final class MemoSession {
    public final VoiceSession session;
    public final Object owner;
    public final String text;
    public final boolean confirmed;
    /** When the memo was paused for the session (elapsed realtime); its resume waits 650 ms from it. */
    public long pausedAtElapsed;

    /**
     * Stores the arguments as given; none of them is checked for null.
     */
    public MemoSession(VoiceSession session, Object owner, String text, boolean confirmed) {
        this.session = session;
        this.owner = owner;
        this.text = text;
        this.confirmed = confirmed;
    }

    /** A memo (owner) paused under its record id (text) while the session dictates. */
    public MemoSession(VoiceSession session, Object owner, String text, long pausedAtElapsed) {
        // This form always records the memo as confirmed.
        this(session, owner, text, true);
        this.pausedAtElapsed = pausedAtElapsed;
    }
}
