// Stand-in for the login SDK's protocol dialog fragment: a DialogFragment with the members this app uses.
package com.taobao.login4android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;

public class TaobaoRegProtocolDialogFragment extends DialogFragment {
    protected TextView mContentTV;
    protected String mOneKeyProtocol;
    protected String mOneKeyProtocolUrl;
    protected String mPageName;
    protected String mPageSpm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentTV = new TextView(inflater.getContext());
        generateContent(mContentTV);
        return mContentTV;
    }

    protected void generateContent(View view) {
        if (mContentTV != null) mContentTV.setText(mOneKeyProtocol);
    }
}
