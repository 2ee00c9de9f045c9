// Stand-in for the login SDK's one-key login fragment: only the members this app calls or overrides.
package com.ali.user.mobile.login.ui;

import android.widget.TextView;

public class OneKeyLoginFragment extends LoginFragmentBase {
    protected String mProtocolTitle;
    protected String mProtocolUrl;
    protected TextView mProtocolView;

    @Override
    protected void showProtocol(TextView view) {
        mProtocolView = view;
        generateProtocol();
    }

    /** Shows the protocol title in the protocol view. */
    protected void generateProtocol() {
        if (mProtocolView != null) {
            mProtocolView.setText(mProtocolTitle);
        }
    }

}
