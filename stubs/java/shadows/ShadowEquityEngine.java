// Stand-in for the native membership/equity service (EquityEngine's native methods): always unpaid.
package shadows;

import com.velriria.funaudio.cosyvoice.equity.EquityEngine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Answers as for an account with no membership: nothing unlocked, no quota, no invite reward.
 * Unlocks and invite codes are refused (rc -1). The account has no own invite code unless a test
 * gives it one ({@link #inviteCode}).
 */
@Implements(EquityEngine.class)
public class ShadowEquityEngine {
    /** The account's own invite code; only a test's own call sets it. */
    public static String inviteCode = "";

    static String snapshot() {
        return "{\"styleUnlocks\":{\"loaded\":true,\"items\":[]},"
            + "\"quota\":{\"loaded\":true,\"items\":[{\"type\":\"recordSummary\",\"total\":0,\"used\":0}]},"
            + "\"inviteCode\":{\"loaded\":true,\"code\":" + org.json.JSONObject.quote(inviteCode) + "},"
            + "\"detail\":{\"loaded\":true,\"inviteNum\":0,\"bindInviteCode\":\"\",\"overview\":[]}}";
    }

    @Resetter
    public static void reset() {
        inviteCode = "";
    }

    @Implementation
    protected static int nativeRefreshAsync(EquityEngine.EquityJsonCallback cb) {
        cb.onEquityJson(0, snapshot());
        return 0;
    }

    @Implementation
    protected static int nativeGetDetailAsync(EquityEngine.EquityJsonCallback cb) {
        return nativeRefreshAsync(cb);
    }

    @Implementation
    protected static int nativeGetStyleUnlocksAsync(EquityEngine.EquityJsonCallback cb) {
        return nativeRefreshAsync(cb);
    }

    @Implementation
    protected static int nativeGetQuotaAsync(EquityEngine.EquityJsonCallback cb) {
        return nativeRefreshAsync(cb);
    }

    @Implementation
    protected static int nativeGetInviteCodeAsync(EquityEngine.EquityJsonCallback cb) {
        return nativeRefreshAsync(cb);
    }

    @Implementation
    protected static String nativeGetSnapshotSync() {
        return snapshot();
    }

    @Implementation
    protected static int nativeUnlockAsync(String type, String typeId, EquityEngine.EquityResultCallback cb) {
        cb.onEquityResult(-1);
        return 0;
    }

    @Implementation
    protected static int nativeVerifyInviteCodeAsync(String code, EquityEngine.EquityResultCallback cb) {
        cb.onEquityResult(-1);
        return 0;
    }
}
