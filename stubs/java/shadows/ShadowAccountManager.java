// Stand-in for the native account core (AccountManager's native methods): it claims the credential the login page's sign-in stored.
package shadows;

import com.velriria.funaudio.cosyvoice.AccountManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import java.lang.reflect.Method;

/** Holds the account state (anonymous until a test signs in) and answers logout, restore and account deletion (both tell the state listeners); a test may end the session for a reason. */
@Implements(AccountManager.class)
public class ShadowAccountManager {
    static int state;
    static String userJson;
    public static int profileId = -1;

    /** For tests: the account the core holds. */
    public static void signIn(String userId) {
        state = AccountManager.AccountState.AUTHENTICATED.getCode();
        userJson = "{\"userId\":\"" + userId + "\"}";
    }

    /**
     * For tests: the account service ends the session for a reason (an expired sign-in, 401): the
     * core signs out and tells the state listeners that reason.
     */
    public static void sessionLost(int reason) {
        state = 0;
        userJson = null;
        stateChanged(reason);
    }

    /**
     * The sign-in service's claim of a login credential (reached after the login page's sign-in,
     * or a test's own success broadcast): that account is signed in and the state listeners hear of it.
     */
    @Implementation
    protected static void nativeClaim(String credential) {
        state = AccountManager.AccountState.AUTHENTICATED.getCode();
        userJson = "{\"userId\":\"" + credential + "\",\"nickname\":\"" + credential + "\"}";
        try {
            Method callback = AccountManager.class.getDeclaredMethod("onNativeStateChanged", int.class, int.class, String.class, String.class);
            callback.setAccessible(true);
            callback.invoke(null, state, 0, null, userJson);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static int nativeGetState() {
        return state;
    }

    @Implementation
    protected static String nativeGetUserJson() {
        return userJson;
    }

    @Implementation
    protected static int nativeProbeOnBoot() {
        return 0;
    }

    @Implementation
    protected static void nativeSetCallback() {
    }

    @Implementation
    protected static void nativeUpdateProfileAsync(int id) {
        profileId = id;
    }

    @Implementation
    protected static int nativeLogoutAsync(AccountManager.LogoutCallback callback) {
        state = 0;
        userJson = null;
        stateChanged(0);
        callback.onResult(0, "{\"localCleared\":true,\"serverStatus\":\"success\"}");
        return 0;
    }

    /**
     * The account service deletes the signed-in account: the core signs out, tells the state
     * listeners and answers success. With no account signed in the request fails (-2).
     */
    @Implementation
    protected static int nativeDeleteAccount(String reason, String description, AccountManager.DeleteAccountCallback callback) {
        if (state != AccountManager.AccountState.AUTHENTICATED.getCode()) {
            return -2;
        }
        state = 0;
        userJson = null;
        stateChanged(0);
        callback.onResult(true, 0, null);
        return 0;
    }

    /** The core tells the state listeners that the account signed out, and why (0: the user's own request). */
    private static void stateChanged(int reason) {
        try {
            Method changed = AccountManager.class.getDeclaredMethod("onNativeStateChanged", int.class, int.class, String.class, String.class);
            changed.setAccessible(true);
            changed.invoke(null, state, reason, null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static int nativeRestoreInternationalSession(AccountManager.RestoreSessionCallback callback) {
        callback.onResult(state == 0 ? -1 : 0, state == 0 ? null : userJson);
        return 0;
    }

    @Resetter
    public static void reset() {
        state = 0;
        userJson = null;
        profileId = -1;
    }
}
