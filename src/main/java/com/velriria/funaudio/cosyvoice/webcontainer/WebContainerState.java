/*
 * Declared as IDLE, LOADING, FIRST_PAINT, CONTENT_READY, then ERROR.
 */
package com.velriria.funaudio.cosyvoice.webcontainer;

/**
 * 容器生命周期状态.
 */
public enum WebContainerState {
    IDLE,
    LOADING,
    FIRST_PAINT,
    CONTENT_READY,
    ERROR
}
