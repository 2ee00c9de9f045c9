/*
 * Empty interface declaring no methods; implementing it adds no behavior.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

public interface FragmentMarker {
}
