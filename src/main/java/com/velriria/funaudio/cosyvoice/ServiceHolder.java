/*
 * Wraps a single FunAudioInputMethodService reference given at construction.
 */
package com.velriria.funaudio.cosyvoice;

/** 持有输入法服务引用。 */
public final class ServiceHolder {
    public final FunAudioInputMethodService service;

    public ServiceHolder(FunAudioInputMethodService service) {
        this.service = service;
    }
}
