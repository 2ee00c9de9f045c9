// Stand-in for the login SDK's user-track adapter: records control clicks in the log.
package com.ali.user.mobile.log;

import android.util.Log;

public class UserTrackAdapter {
    public static void control(String page, String spm, String control) {
        Log.i("UserTrack", "control page=" + page + " spm=" + spm + " control=" + control);
    }
}
