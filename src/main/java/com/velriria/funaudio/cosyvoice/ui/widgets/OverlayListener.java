/*
 * Marker interface with no methods; callers cast implementations to HeightChangeListener.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

public interface OverlayListener {}
