package com.velriria.funaudio.cosyvoice.selretra.ui.widgets;

/**
 * Which set of actions the selection menu shows.
 */
public enum SelreTraTextSelectionSupport$MenuMode {
    COPY_AND_SELECT_ALL,
    COPY_SELECT_ALL_AND_PARAGRAPH
}
