// Stand-in for the login SDK's one-key login fragment: only the members this app calls or overrides.
// One-key sign-in signs in the phone's own number (the SIM's line 1); without one it fails.
package com.ali.user.mobile.login.ui;

import android.content.Context;
import android.telephony.TelephonyManager;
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

    /** The SIM's number, as the carrier's one-key sign-in reads it; null without one. */
    @Override
    protected String signInPhone() {
        TelephonyManager telephony = (TelephonyManager) requireContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String number = telephony == null ? null : telephony.getLine1Number();
            return number == null || number.isEmpty() ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Shows the protocol title in the protocol view. */
    protected void generateProtocol() {
        if (mProtocolView != null) {
            mProtocolView.setText(mProtocolTitle);
        }
    }

}
