/*
 * Runs one of three reset actions, chosen by the mode fixed at construction, and reports whether
 * it succeeded.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;

import com.taobao.login4android.Login;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import kotlin.collections.CollectionsKt;

public final class CacheResetAction {

    public final int mode;

    public CacheResetAction(int mode) {
        this.mode = mode;
    }

    // 0: clipboard account logout, 1: dictation style reset, otherwise: SDK logout
    public final boolean execute(Context context, String expectedUserId) {
        switch (this.mode) {
            case 0:
                // An empty expected user id counts as success without calling the clipboard
                // manager; otherwise its logout result is returned.
                return (expectedUserId.length() == 0 || ClipboardHistoryManager.INSTANCE
                        .logoutAccount(context, expectedUserId));
            case 1:
                // Clears the cached styles, then the selection; this branch returns true
                // unconditionally.
                DictationStyleManager.INSTANCE.setStyles(CollectionsKt.emptyList());
                DictationStyleManager.INSTANCE.clearSelectionFallbackToStandard(context);
                Logger.INSTANCE.i("DictationStyleManager",
                        "clearOnAccountChanged: style cache + selection cleared");
                return true;
            default:
                LoginCoordinator coordinator = LoginCoordinator.instance;
                // The SDK logout result is not checked, so this branch also always returns true.
                Login.logout(null);
                return true;
        }
    }
}
