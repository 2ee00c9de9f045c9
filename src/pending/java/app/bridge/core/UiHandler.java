/*
 * Shared single instance of a handler built on common.HighlightText.
 */
package app.bridge.core;

public final class UiHandler extends common.HighlightText {
    public static final UiHandler INSTANCE;
    static {
        INSTANCE = new UiHandler();
    }
}
