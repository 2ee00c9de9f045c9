/*
 * Marker interface with no members, so implementing it adds no behavior.
 */
package com.velriria.funaudio.cosyvoice;

public interface EmptyMarker {}
