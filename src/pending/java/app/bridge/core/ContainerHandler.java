/*
 * Shared single instance of a handler built on common.HighlightText.
 */
package app.bridge.core;

public final class ContainerHandler extends common.HighlightText {
    public static final ContainerHandler INSTANCE;
    public ContainerHandler() {
    }

    static {
        INSTANCE = new ContainerHandler();
    }
}
