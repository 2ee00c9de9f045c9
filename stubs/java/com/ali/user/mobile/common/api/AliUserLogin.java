// Stand-in for the login SDK's AliUserLogin: only the members this app calls.
package com.ali.user.mobile.common.api;

public class AliUserLogin {
    private static volatile LoginApprearanceExtensions appearanceExtensions;

    /** Keeps the appearance settings for the login pages (name spelled as the app calls it). */
    public static void setLoginAppreanceExtions(LoginApprearanceExtensions extensions) {
        appearanceExtensions = extensions;
    }

    /** The settings the app gave, read when the login page opens; null before any. */
    public static LoginApprearanceExtensions getLoginAppearanceExtensions() {
        return appearanceExtensions;
    }
}
