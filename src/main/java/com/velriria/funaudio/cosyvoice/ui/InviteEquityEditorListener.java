/*
 * Lets the keyboard's action key submit the invite screen through the same onConfirmClicked used
 * by its confirm button.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class InviteEquityEditorListener implements TextView.OnEditorActionListener{
    public final InviteEquityActivity activity;
    public InviteEquityEditorListener(InviteEquityActivity inviteEquityActivity){
        this.activity=inviteEquityActivity;
    }
    @Override
    public final boolean onEditorAction(TextView textView,int actionId,KeyEvent keyEvent){
        // 6 is the "done" editor action
        if(actionId!=6){
            // Returning false leaves every other editor action to default handling; returning true
            // marks this one as consumed.
            return false;
        }
        this.activity.onConfirmClicked();
        return true;
    }
}
