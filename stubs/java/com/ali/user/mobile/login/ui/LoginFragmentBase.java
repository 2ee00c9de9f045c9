// Stand-in: what the login SDK's login fragments share (host activity, protocol dialog, sign-in, tracking names).
package com.ali.user.mobile.login.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ali.user.mobile.base.ui.BaseActivity;
import com.taobao.login4android.ui.TaobaoRegProtocolDialogFragment;

public abstract class LoginFragmentBase extends Fragment {
    /** The hosting activity while attached, when it is a BaseActivity. */
    protected BaseActivity mAttachedActivity;
    protected boolean isHistoryMode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            mAttachedActivity = (BaseActivity) context;
        }
    }

    /** Set once the user agreed to the protocol in its dialog; sign-in asks for it first. */
    protected boolean protocolAgreed;

    /**
     * The page: the protocol text and one sign-in button. Sign-in first asks for the protocol in
     * its dialog; after the agreement it signs in the page's number, or fails without one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(requireContext());
        page.setOrientation(LinearLayout.VERTICAL);
        TextView protocol = new TextView(requireContext());
        page.addView(protocol);
        Button signIn = new Button(requireContext());
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        page.addView(signIn);
        showProtocol(protocol);
        return page;
    }

    /** Shows the protocol text in the page's view; each page keeps its own field. */
    protected void showProtocol(TextView view) {
    }

    /** The number this page signs in: null when it has none (the attempt fails), "" when the page refused it. */
    protected String signInPhone() {
        return null;
    }

    void signIn() {
        String phone = signInPhone();
        if ("".equals(phone)) {
            return;
        }
        if (!protocolAgreed) {
            TaobaoRegProtocolDialogFragment dialog = getRrotocolFragment();
            dialog.setProtocol(getPageName(), getPageSpm(), () -> {
                protocolAgreed = true;
                signIn();
            });
            dialog.show(getChildFragmentManager(), "protocol");
            return;
        }
        if (getActivity() instanceof UserLoginActivity) {
            if (phone == null) {
                ((UserLoginActivity) getActivity()).onSignInFailed();
            } else {
                ((UserLoginActivity) getActivity()).onSignedIn(phone);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttachedActivity = null;
    }

    /** The dialog used to ask for protocol agreement (name spelled as the app overrides it). */
    protected TaobaoRegProtocolDialogFragment getRrotocolFragment() {
        return new TaobaoRegProtocolDialogFragment();
    }

    public String getPageName() {
        return getClass().getSimpleName();
    }

    /** Tracking position code of the page; none is assigned in this build. */
    public String getPageSpm() {
        return "";
    }
}
