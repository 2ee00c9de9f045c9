/*
 * Holds only the toast mode enum, which callers use to pick the card's action; the private
 * constructor keeps the class from being instantiated.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * The voice panel's toast card: what its action button does while it shows.
 */
public final class PanelToastHelper {
    private PanelToastHelper() {}

    /**
     * Panel toast kinds; NONE shows nothing. (The names are the ones its callers use: AUTH_FAILED
     * was RELOGIN, NETWORK_ERROR NO_NETWORK and TRANSCRIBE OFFLINE_TRANSCRIBE.)
     */
    public enum ToastMode {
        NONE,
        RETRY,
        AUTH_FAILED,
        NETWORK_ERROR,
        INFO,
        TRANSCRIBE
    }
}
