// Stand-in for the login SDK's UserLoginActivity: only the members this app calls or overrides.
package com.ali.user.mobile.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ali.user.mobile.base.ui.BaseActivity;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.common.api.LoginApprearanceExtensions;
import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the app's one-key or mobile login fragment (by the pageLoginType extra). Back cancels. A
 * sign-in with a number stores the session (the phone, and an extJson whose havanaLoginCredential
 * is that number), sends NOTIFY_LOGIN_SUCCESS and closes; without a number the page closes and
 * NOTIFY_LOGIN_FAILED follows.
 */
public class UserLoginActivity extends BaseActivity {
    private boolean signInFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(android.R.id.custom);
        setContentView(content);
        LoginApprearanceExtensions ext = AliUserLogin.getLoginAppearanceExtensions();
        boolean oneKey = "pageOnekeyLogin".equals(getIntent().getStringExtra("pageLoginType"));
        Class<? extends Fragment> page = ext == null ? null
                : oneKey ? ext.getFullyCustomizedOneKeyLoginFragment() : ext.getFullyCustomizeMobileLoginFragment();
        if (savedInstanceState == null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.custom, page != null ? page : (oneKey ? OneKeyLoginFragment.class : AliUserMobileLoginFragment.class), null)
                    .commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LoginAction.NOTIFY_LOGIN_CANCEL.name()));
        doFinishThing();
    }

    /** Ends the login page. */
    public void doFinishThing() {
        finish();
    }

    /** A sign-in of that number: the session is stored, success announced, and the page closes. */
    void onSignedIn(String phone) {
        String extJson;
        try {
            extJson = new JSONObject().put("havanaLoginCredential", phone).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        SessionManager.getInstance(this).saveSession(phone, extJson);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LoginAction.NOTIFY_LOGIN_SUCCESS.name()));
        finish();
    }

    /** A sign-in attempt without a number: the page closes as failed. */
    void onSignInFailed() {
        signInFailed = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (signInFailed) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LoginAction.NOTIFY_LOGIN_FAILED.name()));
        }
    }
}
