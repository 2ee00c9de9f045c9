// Stand-in for the Mtop SDK's Mtop instance: only the members this app calls; it records its settings.
package mtopsdk.mtop.intf;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.domain.EnvModeEnum;

public class Mtop {
    private static final Map<String, Mtop> INSTANCES = new HashMap<>();

    private final String instanceId;
    private final Context context;
    private final String ttid;
    private volatile EnvModeEnum envMode;

    private Mtop(String instanceId, Context context, String ttid) {
        this.instanceId = instanceId;
        this.context = context;
        this.ttid = ttid;
    }

    /** One instance per id; later calls with the same id return the first one. */
    public static Mtop instance(String instanceId, Context context, String ttid) {
        synchronized (INSTANCES) {
            Mtop mtop = INSTANCES.get(instanceId);
            if (mtop == null) {
                mtop = new Mtop(instanceId, context, ttid);
                INSTANCES.put(instanceId, mtop);
            }
            return mtop;
        }
    }

    public void switchEnvMode(EnvModeEnum envMode) {
        this.envMode = envMode;
    }
}
