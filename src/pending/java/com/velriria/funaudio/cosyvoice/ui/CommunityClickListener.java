/*
 * Click handler for the community screen, chosen by mode: 0 closes it, 1 opens the first group,
 * and any other value opens the second group.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.view.View;

public final class CommunityClickListener implements View.OnClickListener{
    public final int mode;
    public final CommunityActivity activity;
    public CommunityClickListener(CommunityActivity communityActivity,int mode){
        this.mode=mode;
        this.activity=communityActivity;
    }
    @Override
    public final void onClick(View view){
        CommunityActivity communityActivity=this.activity;
        switch (this.mode){
            case 0:
                final int closeFlag=CommunityActivity.DEFAULT_FLAG;
                communityActivity.finish();
                return;
            case 1:
                final int firstGroupFlag=CommunityActivity.DEFAULT_FLAG;
                // openGroup receives a key name and a group number string, and each button passes
                // its own pair.
                communityActivity.openGroup("group_number","100000000001");
                return;
            default:
                final int secondGroupFlag=CommunityActivity.DEFAULT_FLAG;
                communityActivity.openGroup("group_number_2","100000000002");
                return;
        }
    }
}
