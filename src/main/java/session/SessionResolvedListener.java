/*
 * Single-method callback; implementers receive all four strings in one call when a round resolves.
 */
package session;

/** Told by ModificationTracker when a tracked round resolves: the final text, the signal, and the round's first utterance and its text. */
public interface SessionResolvedListener {
    void onSessionResolved(String finalText, String signal, String sessionSnapshot, String sessionFinal);
}
