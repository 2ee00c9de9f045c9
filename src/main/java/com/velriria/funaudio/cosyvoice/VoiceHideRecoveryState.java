/*
 * Mutable state for recovering voice input while the keyboard is hidden: a phase, a generation
 * counter, a deadline and the last text seen. tick decides whether recovery goes on, and reset
 * starts a new cycle.
 */
package com.velriria.funaudio.cosyvoice;

public final class VoiceHideRecoveryState {
    public VoiceHideRecovery.Phase phase;
    public long generation;
    public long deadline;
    /** When the keyboard hid (elapsed realtime). */
    public long hiddenAtElapsed;
    public boolean expired;
    public String lastText;
    public String lastCommit;
    public String lastHint;
    public String lastDetail;

    public VoiceHideRecoveryState() {
    }

    /**
     * Given the current time j in ms: GRACE stays and returns true. RECORDING with text starts a
     * 3000 ms grace, e.g. j 10000 gives deadline 13000. PROMPT, RETRYING or RECORDING without text
     * reset and return false. Other phases return false and stay unchanged.
     */
    public final boolean tick(long j) {
        this.expired = false;
        if (this.phase == VoiceHideRecovery.Phase.GRACE) {
            return true;
        }
        // A recording with text gets a grace period of 3 seconds
        if (this.phase == VoiceHideRecovery.Phase.RECORDING && !this.lastText.isEmpty()) {
            this.deadline = j + 3000;
            this.phase = VoiceHideRecovery.Phase.GRACE;
            return true;
        }
        if (this.phase != VoiceHideRecovery.Phase.PROMPT && this.phase != VoiceHideRecovery.Phase.RETRYING && this.phase != VoiceHideRecovery.Phase.RECORDING) {
            return false;
        }
        reset();
        return false;
    }

    public final void reset() {
        // Each reset bumps generation; expired, hiddenAtElapsed and lastDetail are left as they
        // are.
        this.generation++;
        this.phase = VoiceHideRecovery.Phase.IDLE;
        this.deadline = 0L;
        this.lastHint = "";
        this.lastText = "";
        this.lastCommit = "";
    }

    /**
     * True only when the stored text is non-empty and both arguments, with null read as empty,
     * equal the stored text and commit.
     */
    public final boolean matches(String str, String str2) {
        if (this.lastText.isEmpty()) {
            return false;
        }
        String str3 = this.lastText;
        if (str == null) {
            str = "";
        }
        if (!str3.equals(str)) {
            return false;
        }
        String str4 = this.lastCommit;
        if (str2 == null) {
            str2 = "";
        }
        return str4.equals(str2);
    }
}
