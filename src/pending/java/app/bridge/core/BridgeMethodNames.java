package app.bridge.core;

import java.util.List;

public abstract class BridgeMethodNames {
    /**
     * Only the title bar and back/close method names are exposed; the combined list stays local to
     * this initializer.
     */
    public static final List titleBarMethods;
    static  {
        // the combined list is built here, but only the title bar methods are kept
        List allowedMethods = kotlin.collections.j_2.l(new String[]{"container.getInfo", "container.contentReady", "container.setContentHeight", "container.setBackgroundColor", "navigator.openPage", "navigator.openExternal", "navigator.setBackInterceptEnabled", "ui.toast", "ui.showLoading", "ui.hideLoading", "ui.confirm", "share.invoke", "track.event", "log.write"});
        titleBarMethods = kotlin.collections.j_2.l(new String[]{"titleBar.setVisible", "titleBar.setTitle", "titleBar.setStyle", "titleBar.setRightButtons", "navigator.back", "navigator.closeSelf"});
        // Adds the title bar names into the local list; the public field itself is unchanged.
        kotlin.collections.k_2.K(allowedMethods, titleBarMethods);
    }
}
