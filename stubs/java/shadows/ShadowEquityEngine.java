// Stand-in for the native membership/equity service (EquityEngine's native methods): always unpaid.
package shadows;

import com.velriria.funaudio.cosyvoice.equity.EquityEngine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers as for an account with no membership: nothing unlocked, no quota, no invite reward.
 * Unlocks and invite codes are refused (rc -1).
 */
@Implements(EquityEngine.class)
public class ShadowEquityEngine {
    static final String SNAPSHOT = "{\"styleUnlocks\":{\"loaded\":true,\"items\":[]},"
            + "\"quota\":{\"loaded\":true,\"items\":[{\"type\":\"recordSummary\",\"total\":0,\"used\":0}]},"
            + "\"inviteCode\":{\"loaded\":true,\"code\":\"\"},"
            + "\"detail\":{\"loaded\":true,\"inviteNum\":0,\"bindInviteCode\":\"\",\"overview\":[]}}";

    @Implementation
    protected static int nativeRefreshAsync(EquityEngine.EquityJsonCallback cb) {
        cb.onEquityJson(0, SNAPSHOT);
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
        return SNAPSHOT;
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
