/*
 * Fixed lists of key names and numeric codes treated as sensitive.
 */
package app.bridge.core;

import java.util.List;
import java.util.Set;

public abstract class SensitiveKeys {
    public static final List<String> sensitiveKeys = java.util.Arrays.asList(new String[]{"token", "cookie", "session", "phone", "mobile", "email", "idcard", "uid", "userid", "user_id", "openid", "device_id", "imei", "oaid", "password", "secret", "signature", "content", "text", "_at_ms", "timestamp"});
    /**
     * A HashSet gives constant-time lookups for the seven codes.
     */
    public static final Set<Integer> sensitiveCodes = new java.util.HashSet<>(java.util.Arrays.asList(new Integer[]{100, 101, 110, 111, 112, 113, 114}));
}
