/*
 * JavaScript bridge namespaces, each pairing the name exposed to scripts with an authRequired
 * flag. Only ACCOUNT, NET and STORAGE set that flag.
 */
package com.velriria.funaudio.cosyvoice.webcontainer;

/**
 * JSBridge 命名空间.
 */
public enum BridgeNamespace {
    CONTAINER(false, "container"),
    NAVIGATOR(false, "navigator"),
    UI(false, "ui"),
    SHARE(false, "share"),
    TRACK(false, "track"),
    LOG(false, "log"),
    TITLE_BAR(false, "titleBar"),
    ACCOUNT(true, "account"),
    NET(true, "net"),
    STORAGE(true, "storage");

    public final String jsName;
    public final boolean authRequired;

    /**
     * Takes the flag first and the name second, which is the order the constants above use.
     */
    BridgeNamespace(boolean authRequired, String jsName) {
        this.jsName = jsName;
        this.authRequired = authRequired;
    }
}
