// Stand-in for the login SDK's protocol dialog fragment: a DialogFragment with the members this app uses.
package com.taobao.login4android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;

public class TaobaoRegProtocolDialogFragment extends DialogFragment {
    protected TextView mContentTV;
    protected String mOneKeyProtocol;
    protected String mOneKeyProtocolUrl;
    protected String mPageName;
    protected String mPageSpm;

    private Runnable onAgree;

    /** The page asking for the agreement, and what runs once the user agrees. */
    public void setProtocol(String pageName, String pageSpm, Runnable onAgree) {
        mPageName = pageName;
        mPageSpm = pageSpm;
        this.onAgree = onAgree;
    }

    /** The protocol text and an Agree button, which closes the dialog and goes on. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        mContentTV = new TextView(inflater.getContext());
        content.addView(mContentTV);
        generateContent(mContentTV);
        Button agree = new Button(inflater.getContext());
        agree.setText("Agree");
        agree.setOnClickListener(v -> {
            dismiss();
            if (onAgree != null) onAgree.run();
        });
        content.addView(agree);
        return content;
    }

    protected void generateContent(View view) {
        if (mContentTV != null) mContentTV.setText(mOneKeyProtocol);
    }
}
