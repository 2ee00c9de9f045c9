package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * The voice Q&A panel's host: told when the panel's recording is to stop, and when it starts
 * recording again.
 */
public interface PanelListener {
    void onQaSearchStopRecording();

    void onQaSearchStartRecording();
}
