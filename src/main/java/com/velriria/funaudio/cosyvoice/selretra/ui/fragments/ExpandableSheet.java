/*
 * A contract for a sheet that holds a TranscriptionBlock and can expand or collapse. onHidden does
 * nothing unless overridden.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

public interface ExpandableSheet {
    TranscriptionBlock getContent();

    boolean isExpanded();

    default void onHidden() {
    }

    void setExpanded(boolean expanded);
}
