// Stand-in for the native daily review store (DailyReviewApi's native methods).
package shadows;

import com.velriria.funaudio.cosyvoice.DailyReviewApi;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Keeps the attention items added through addAttention (all active, selected when added) and
 * answers the attention query with them; no review cards are generated without the server.
 */
@Implements(DailyReviewApi.class)
public class ShadowDailyReviewApi {
    static final List<JSONObject> attentions = new ArrayList<>();

    @Implementation
    protected static int nativeInitialize() {
        return 0;
    }

    @Implementation
    protected static void nativeTriggerCheck() {}

    @Implementation
    protected static int nativeAddAttention(int sourceType, String sourceRefId, String content, int flags) throws Exception {
        attentions.add(new JSONObject().put("id", attentions.size() + 1).put("sourceType", sourceType)
                .put("sourceRefId", sourceRefId).put("content", content)
                .put("selectedAtMs", System.currentTimeMillis()).put("tagMain", "").put("tagSub", new JSONArray()));
        return 0;
    }

    @Implementation
    protected static String nativeQueryAttentions(int status) throws Exception {
        return new JSONObject().put("attentions", new JSONArray(attentions)).toString();
    }

    @Implementation
    protected static String nativeQueryCards(String startDate, String endDate) {
        return "{\"cards\":[]}";
    }

    @Resetter
    public static void reset() {
        attentions.clear();
    }
}
