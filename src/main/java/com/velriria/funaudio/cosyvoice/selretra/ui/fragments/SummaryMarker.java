/*
 * An empty interface that declares no methods, so implementing it only tags a type.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

public interface SummaryMarker {
}
