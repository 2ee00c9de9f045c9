/*
 * Customises the login screen's appearance: it hides the back button and returns fixed integer
 * resource ids for the enter and exit animations.
 */
package com.velriria.funaudio.cosyvoice;

import com.ali.user.mobile.common.api.LoginApprearanceExtensions;

/**
 * 自定义登录界面外观配置。
 */
public final class LoginAppearanceDefaults extends LoginApprearanceExtensions {

    @Override
    public final boolean needLoginBackButton() {
        return false;
    }

    @Override
    public final int getActivityEnterAnimation() {
        return 2130772019;
    }

    @Override
    public final int getActivityExitAnimation() {
        return 2130772020;
    }
}
