package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * A marker type with no members.
 */
public interface WidgetMarker {}
