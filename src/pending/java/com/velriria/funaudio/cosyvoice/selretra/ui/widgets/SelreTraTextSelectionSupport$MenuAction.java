package com.velriria.funaudio.cosyvoice.selretra.ui.widgets;

/**
 * Actions offered in the text selection menu.
 */
public enum SelreTraTextSelectionSupport$MenuAction {
    COPY,
    SELECT_ALL,
    COPY_PARAGRAPH
}
