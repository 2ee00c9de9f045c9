// Stand-in for the security guard SDK's static data store component: only the members this app calls.
package com.alibaba.wireless.security.open;

public class StaticDataStoreComponent {
    /** There is no data store in this build, so every key reads as the given default. */
    public String getExtraData(String key, String defaultValue) {
        return defaultValue;
    }
}
