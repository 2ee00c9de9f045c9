/*
 * Empty marker interface with no members; implementing it adds no behaviour.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

public interface ActivityMarker {
}
