/*
 * Java side of native usage statistics. A static block loads the voiceinput-core library. Three
 * native calls then ping usage or query usage and network diagnostics, and the two queries answer
 * through the callback interfaces declared here.
 */
package com.velriria.funaudio.cosyvoice;

import android.util.Log;

public class StatsManager {
    private static final String TAG = "StatsManager";

    public interface NetworkDiagnosticsCallback {
        void onResult(int i, String str, long j);
    }

    public interface UsageCallback {
        void onResult(int i, UsageResponse usageResponse);
    }

    public static class UsageData {
        public int wordCount;
        public int typingSpeed;
        public int typingTime;
        public int typingTimeSaved;

        /**
         * The argument order differs from the field order: word count, time saved, typing time,
         * then speed.
         */
        public UsageData(int i, int i2, int i3, int i4) {
            this.wordCount = i;
            this.typingTimeSaved = i2;
            this.typingTime = i3;
            this.typingSpeed = i4;
        }
    }

    public static class UsageResponse {
        public UsageData total;
        public UsageData today;

        /**
         * Today comes first, total second.
         */
        public UsageResponse(UsageData usageData, UsageData usageData2) {
            this.today = usageData;
            this.total = usageData2;
        }
    }

    static {
        // A failed load is only logged, so the class still initializes and each native call then
        // throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("voiceinput-core");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library", e);
        }
    }

    public static native void pingUsageAsync();

    public static native int queryUsageAsync(UsageCallback usageCallback);

    public static native int queryUsageDiagnosticsAsync(NetworkDiagnosticsCallback networkDiagnosticsCallback);
}
