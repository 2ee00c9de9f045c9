/*
 * Holds the names of bridge methods allowed to be called, with the title-bar methods kept in their
 * own list as well.
 */
package app.bridge.core;

import java.util.List;

public abstract class BridgeMethodNames {
    public static final List allowedMethods;
    public static final List titleBarMethods;
    static  {
        // This is a mutable ArrayList copy, because the fixed-size list from Arrays.asList would
        // reject the later addAll.
        allowedMethods = new java.util.ArrayList(java.util.Arrays.asList(new String[]{"container.getInfo", "container.contentReady", "container.setContentHeight", "container.setBackgroundColor", "navigator.openPage", "navigator.openExternal", "navigator.setBackInterceptEnabled", "ui.toast", "ui.showLoading", "ui.hideLoading", "ui.confirm", "share.invoke", "track.event", "log.write"}));
        titleBarMethods = java.util.Arrays.asList(new String[]{"titleBar.setVisible", "titleBar.setTitle", "titleBar.setStyle", "titleBar.setRightButtons", "navigator.back", "navigator.closeSelf"});
        // This must run after titleBarMethods is assigned. It brings allowedMethods to 20 entries.
        allowedMethods.addAll(titleBarMethods);
    }
}
