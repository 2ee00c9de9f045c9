// Stand-in for the login SDK's mobile login fragment: only the members this app calls or overrides.
// Its page has a phone field; sign-in signs in the number typed there, an empty field is refused.
package com.ali.user.mobile.login.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AliUserMobileLoginFragment extends LoginFragmentBase {
    protected TextView mProtocolTV;
    private EditText phoneField;

    /** The page with a phone field above its sign-in button. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        phoneField = new EditText(requireContext());
        phoneField.setHint("Phone number");
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        page.addView(phoneField, 1);
        return page;
    }

    /** The typed number; an empty field is refused with a message on the page. */
    @Override
    protected String signInPhone() {
        String number = phoneField.getText().toString().trim();
        if (number.isEmpty()) {
            alert(null, "Enter your phone number", null, null, null, null);
        }
        return number;
    }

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
