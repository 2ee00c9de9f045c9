// Stand-in for the login SDK's mobile login fragment: only the members this app calls or overrides.
package com.ali.user.mobile.login.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

public class AliUserMobileLoginFragment extends LoginFragmentBase {
    protected TextView mProtocolTV;

    /** Shows a dialog; a button is added only when its text is given. */
    public void alert(String title, String msg, String confirmButtonText,
                      DialogInterface.OnClickListener confirmClick, String cancelButtonText,
                      DialogInterface.OnClickListener cancelClick) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
        if (confirmButtonText != null) {
            builder.setPositiveButton(confirmButtonText, confirmClick);
        }
        if (cancelButtonText != null) {
            builder.setNegativeButton(cancelButtonText, cancelClick);
        }
        builder.show();
    }

    public void toast(String msg, int duration) {
        Context context = getContext();
        if (context == null || msg == null) {
            return;
        }
        Toast.makeText(context, msg, duration).show();
    }

    @Override
    protected void showProtocol(TextView view) {
        mProtocolTV = view;
        generateProtocol(null, null);
    }

    /** Shows the protocol title in the protocol text view. */
    protected void generateProtocol(String protocolTitle, String protocolUrl) {
        if (mProtocolTV != null) {
            mProtocolTV.setText(protocolTitle);
        }
    }

}
