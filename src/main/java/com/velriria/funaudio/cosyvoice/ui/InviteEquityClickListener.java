/*
 * Serves four controls of the invite screen, picked by mode: 0 closes the screen, 1 copies myCode,
 * 2 copies boundCode, and any other value runs the confirm action.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.view.View;

public final class InviteEquityClickListener implements View.OnClickListener{
    public final int mode;
    public final InviteEquityActivity activity;
    public InviteEquityClickListener(InviteEquityActivity inviteEquityActivity,int mode){
        this.mode=mode;
        this.activity=inviteEquityActivity;
    }
    @Override
    public final void onClick(View view){
        InviteEquityActivity inviteEquityActivity=this.activity;
        switch(this.mode){
            case 0: {
                inviteEquityActivity.finish();
                break;
            }
            case 1:
                inviteEquityActivity.copyCode(inviteEquityActivity.myCode);
                break;
            case 2:
                inviteEquityActivity.copyCode(inviteEquityActivity.boundCode);
                break;
            // Shares onConfirmClicked with the keyboard action handled by
            // InviteEquityEditorListener, so the button and the keyboard submit the same way.
            default: {
                inviteEquityActivity.onConfirmClicked();
                break;
            }
        }
    }
}
