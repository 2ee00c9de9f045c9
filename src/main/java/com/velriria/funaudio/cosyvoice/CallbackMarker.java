/*
 * Empty interface that declares no methods, so implementing it adds no obligations.
 */
package com.velriria.funaudio.cosyvoice;

public interface CallbackMarker {
}
