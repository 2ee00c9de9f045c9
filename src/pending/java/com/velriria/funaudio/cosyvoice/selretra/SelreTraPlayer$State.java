package com.velriria.funaudio.cosyvoice.selretra;

/** Player state */
public enum SelreTraPlayer$State {
    /**
     * Playback lifecycle. COMPLETED and FAILED are the end states of one load.
     */
    IDLE,
    LOADING,
    READY,
    PLAYING,
    PAUSED,
    COMPLETED,
    FAILED
}
