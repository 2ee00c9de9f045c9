package com.velriria.funaudio.cosyvoice;

import android.content.Context;

/**
 * Voice input UI contract; default members let simple views skip cancel, reset and hint support.
 */
public interface VoiceInputView {
    Context getContext();

    default boolean isEnabled() {
        return true;
    }

    void onStart();
    void onStop();

    void setText(String str);
    void setHint(String str);
    void setLevel(float f);

    default void setCancelable(boolean z) {
    }
    default void reset() {
    }

    default String getHint() {
        return "";
    }

    /** A round starts: what the view shows over its voice area closes. */
    default void hideAll() {
    }

    void applyPanelState(VoiceSessionCoordinator.PanelStateUpdate panelStateUpdate);

    void showStatus(String str);

    /** A voice Q&A round is live (true) or has its answer (false). */
    default void setQaActive(boolean active) {
    }

    /** The task's final text. */
    void showFinal(String text);
}
