// Stand-in for the login SDK's UserLoginActivity: only the members this app calls or overrides.
package com.ali.user.mobile.login.ui;

import com.ali.user.mobile.base.ui.BaseActivity;

public class UserLoginActivity extends BaseActivity {
    /** Ends the login page. */
    public void doFinishThing() {
        finish();
    }
}
