/*
 * Holds only the service reference, fixed at construction, for the result page's button handlers.
 */
package com.velriria.funaudio.cosyvoice;

/** What the result page's buttons reach: the keyboard service that opened it. */
public final class ResultSwitchPageHost {
    public final FunAudioInputMethodService service;

    public ResultSwitchPageHost(FunAudioInputMethodService service) {
        this.service = service;
    }
}
