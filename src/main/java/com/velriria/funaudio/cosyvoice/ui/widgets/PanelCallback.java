/*
 * Declares PanelCallback, an interface with no methods of its own.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

public interface PanelCallback {
}
