package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * The clipboard panel's listener: the panel tells it whether its delete-all control shows.
 */
public interface WidgetMarker {
    void updateClipboardDeleteVisible(boolean visible);
}
