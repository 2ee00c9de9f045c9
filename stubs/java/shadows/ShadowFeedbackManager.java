// Stand-in for the native feedback client (FeedbackManager's native methods).
package shadows;

import com.velriria.funaudio.cosyvoice.FeedbackManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Keeps each submission (text and parameters) and each network report as the server would receive
 * them, and answers with the stored item's place; a test may make the next submit fail.
 */
@Implements(FeedbackManager.class)
public class ShadowFeedbackManager {
    public static final List<Map<String, String>> submitted = new ArrayList<>();
    public static final Map<String, String> reports = new LinkedHashMap<>();
    public static String failNext;

    @Implementation
    protected static void nativeSubmit(String content, String[] keys, String[] values, FeedbackManager.NativeCallback callback) {
        if (failNext != null) {
            String error = failNext;
            failNext = null;
            callback.onResult(false, "", error);
            return;
        }
        Map<String, String> item = new LinkedHashMap<>();
        item.put("content", content);
        for (int i = 0; i < keys.length; i++) item.put(keys[i], values[i]);
        submitted.add(item);
        callback.onResult(true, "local://feedback/" + submitted.size(), "");
    }

    @Implementation
    protected static int nativeDebugInfoUpload(String runId, String createTime, String reportJson, FeedbackManager.NativeCallback callback) {
        reports.put(runId, reportJson);
        callback.onResult(true, "local://debug/" + runId, "");
        return 0;
    }

    @Resetter
    public static void reset() {
        submitted.clear();
        reports.clear();
        failNext = null;
    }
}
