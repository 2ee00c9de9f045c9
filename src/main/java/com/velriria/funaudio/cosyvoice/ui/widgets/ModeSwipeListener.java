/*
 * Implemented by the panel's host; commit and restore receive the same direction and mode flags,
 * so one handler can tell both outcomes apart.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * The voice / keyboard page switch of the panel: a tab tapped or a page swiped to commits, a
 * swipe let go short of its page restores.
 */
public interface ModeSwipeListener {
    boolean isKeyboardIdle();

    boolean isSymbolOrNumberMode();

    void resetCandidateState();

    void onSwipeCommit(int direction, boolean isVoiceMode, boolean isInPlace);

    void onSwipeRestore(int direction, boolean isVoiceMode, boolean isInPlace);
}
