// Stand-in for the Mtop SDK's MtopSetting: only the members this app calls; it records the settings.
package mtopsdk.mtop.intf;

import java.util.HashMap;
import java.util.Map;

public class MtopSetting {
    private static final Map<String, int[]> APP_KEY_INDEXES = new HashMap<>();
    private static final Map<String, String> APP_VERSIONS = new HashMap<>();

    public static void setAppKeyIndex(String instanceId, int onlineIndex, int testIndex) {
        synchronized (APP_KEY_INDEXES) {
            APP_KEY_INDEXES.put(instanceId, new int[]{onlineIndex, testIndex});
        }
    }

    public static void setAppVersion(String instanceId, String appVersion) {
        synchronized (APP_VERSIONS) {
            APP_VERSIONS.put(instanceId, appVersion);
        }
    }
}
