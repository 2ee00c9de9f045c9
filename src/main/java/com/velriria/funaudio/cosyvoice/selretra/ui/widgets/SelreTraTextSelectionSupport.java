/*
 * Two enums with no behaviour: the menu mode picks which set of MenuAction values a selection menu
 * offers.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.widgets;

/**
 * The selection menu's modes and actions, as {@code app.selretra.view.TextSelectionSupport} offers them.
 */
public final class SelreTraTextSelectionSupport {

    /**
     * Which set of actions the selection menu shows.
     */
    public enum MenuMode {
        COPY_AND_SELECT_ALL,
        COPY_SELECT_ALL_AND_PARAGRAPH
    }

    /**
     * Actions offered in the text selection menu.
     */
    public enum MenuAction {
        COPY,
        SELECT_ALL,
        COPY_PARAGRAPH
    }
}
