/*
 * A package-private HashMap with String keys and values and a no-argument constructor.
 */
package com.uc.webview.export.internal.setup;

import java.util.HashMap;

final class StringMap extends HashMap<String, String> {
    public StringMap() {
    }
}
