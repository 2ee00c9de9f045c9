// Stand-in for the login SDK's one-key login fragment: only the members this app calls or overrides.
package com.ali.user.mobile.login.ui;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ali.user.mobile.base.ui.BaseActivity;
import com.taobao.login4android.ui.TaobaoRegProtocolDialogFragment;

public class OneKeyLoginFragment extends Fragment {
    /** The hosting activity while attached, when it is a BaseActivity. */
    protected BaseActivity mAttachedActivity;
    protected String mProtocolTitle;
    protected String mProtocolUrl;
    protected TextView mProtocolView;
    protected boolean isHistoryMode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            mAttachedActivity = (BaseActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttachedActivity = null;
    }

    /** Shows the protocol title in the protocol view. */
    protected void generateProtocol() {
        if (mProtocolView != null) {
            mProtocolView.setText(mProtocolTitle);
        }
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
