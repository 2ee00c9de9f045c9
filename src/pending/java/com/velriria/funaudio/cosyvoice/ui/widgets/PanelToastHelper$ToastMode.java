package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Panel toast kinds; NONE shows nothing.
 */
enum PanelToastHelper$ToastMode {
    NONE,
    RETRY,
    RELOGIN,
    NO_NETWORK,
    INFO,
    OFFLINE_TRANSCRIBE
}
