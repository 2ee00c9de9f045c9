// Stand-in for the login SDK's LoginApprearanceExtensions: only the members this app calls or overrides.
package com.ali.user.mobile.common.api;

import com.ali.user.mobile.login.ui.AliUserMobileLoginFragment;
import com.ali.user.mobile.login.ui.OneKeyLoginFragment;
import com.ali.user.mobile.login.ui.UserLoginActivity;

public class LoginApprearanceExtensions {
    private boolean needHelp = true;
    private boolean needRegister = true;
    private boolean needLoginToolbar = true;
    private Class<? extends AliUserMobileLoginFragment> mobileLoginFragment;
    private Class<? extends OneKeyLoginFragment> oneKeyLoginFragment;
    private Class<? extends UserLoginActivity> userLoginActivity;

    public void setNeedHelp(boolean needHelp) {
        this.needHelp = needHelp;
    }

    public void setNeedRegister(boolean needRegister) {
        this.needRegister = needRegister;
    }

    public void setNeedLoginToolbar(boolean needLoginToolbar) {
        this.needLoginToolbar = needLoginToolbar;
    }

    public void setFullyCustomizeMobileLoginFragment(Class<? extends AliUserMobileLoginFragment> fragment) {
        this.mobileLoginFragment = fragment;
    }

    public void setFullyCustomizedOneKeyLoginFragment(Class<? extends OneKeyLoginFragment> fragment) {
        this.oneKeyLoginFragment = fragment;
    }

    public void setUserLoginActivity(Class<? extends UserLoginActivity> activity) {
        this.userLoginActivity = activity;
    }

    public Class<? extends AliUserMobileLoginFragment> getFullyCustomizeMobileLoginFragment() {
        return mobileLoginFragment;
    }

    public Class<? extends OneKeyLoginFragment> getFullyCustomizedOneKeyLoginFragment() {
        return oneKeyLoginFragment;
    }

    public Class<? extends UserLoginActivity> getUserLoginActivity() {
        return userLoginActivity;
    }

    public boolean needLoginBackButton() {
        return true;
    }

    /** Enter transition animation resource of the login activity; 0 for none. */
    public int getActivityEnterAnimation() {
        return 0;
    }

    /** Exit transition animation resource of the login activity; 0 for none. */
    public int getActivityExitAnimation() {
        return 0;
    }
}
