/*
 * Two hosting forms, each carrying a lowercase string key that matches its name.
 */
package com.velriria.funaudio.cosyvoice.webcontainer;

/**
 * 托管容器形态.
 */
public enum WebContainerHostMode {
    EMBEDDED("embedded"),
    PAGE("page");

    public final String key;

    WebContainerHostMode(String key) {
        this.key = key;
    }
}
