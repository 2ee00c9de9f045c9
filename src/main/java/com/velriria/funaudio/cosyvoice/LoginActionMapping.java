/*
 * Holds a lookup table from LoginAction ordinals to case numbers 1–4, so a switch over LoginAction
 * can branch on an int; any action not listed maps to 0.
 */
package com.velriria.funaudio.cosyvoice;

import com.taobao.login4android.broadcast.LoginAction;

/** LoginAction 枚举的 switch 分支映射表。 */
public abstract class LoginActionMapping {
    public static final int[] $SwitchMap$com$taobao$login4android$broadcast$LoginAction;

    static {
        // Each entry sits in its own try block, so a constant missing from the LoginAction on the
        // classpath throws NoSuchFieldError and leaves only that slot at 0 instead of failing the
        // whole table.
        int[] map = new int[LoginAction.values().length];
        try {
            map[LoginAction.NOTIFY_LOGIN_SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[LoginAction.NOTIFY_LOGIN_CANCEL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[LoginAction.NOTIFY_RESET_STATUS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[LoginAction.NOTIFY_LOGIN_FAILED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$taobao$login4android$broadcast$LoginAction = map;
    }
}
