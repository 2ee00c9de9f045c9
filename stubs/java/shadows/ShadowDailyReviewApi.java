// Stand-in for the native daily review core (DailyReviewApi's native methods).
package shadows;

import com.velriria.funaudio.cosyvoice.DailyReviewApi;
import com.velriria.funaudio.cosyvoice.HistoryManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Reviews are made from the day's dictation records in ShadowHistoryManager (days in GMT+8):
 * the timeline lists them, and generating keeps one card whose key points are the day's longest
 * records, each cut to its first 40 characters, and whose tags are their first words (a tag's
 * details are its key points, by day, newest first). Attention
 * items added through addAttention are kept and answered by the attention query until they are
 * unfocused; an edit rewrites an item's content (a review item's edit also its attention's); a
 * review item is starred while it is followed. A month's generated days are the cards' dates.
 * A weekly summary counts, per day of the range, the characters other than spaces of the day's
 * records; its starred count is the cards' items that are followed, its tags are the generated cards' tags,
 * and it is eligible when the range has records.
 */
@Implements(DailyReviewApi.class)
public class ShadowDailyReviewApi {
    static final TreeMap<String, JSONObject> cards = new TreeMap<>();
    static final List<JSONObject> attentions = new ArrayList<>();
    static long lastAttentionId;
    static String retention = "manual";

    private static long dayStart(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        try {
            return f.parse(date).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE / 2;
        }
    }

    private static List<HistoryManager.Record> dayRecords(String date) {
        long start = dayStart(date);
        return ShadowHistoryManager.between(start, start + 86_400_000L);
    }

    @Implementation
    protected static int nativeInitialize() {
        return 0;
    }

    @Implementation
    protected static void nativeTriggerCheck() {}

    @Implementation
    protected static int nativeAddAttention(int sourceType, String sourceRefId, String content, int flags) throws JSONException {
        attentions.add(new JSONObject().put("id", ++lastAttentionId).put("sourceType", sourceType)
                .put("sourceRefId", sourceRefId).put("content", content)
                .put("selectedAtMs", System.currentTimeMillis()).put("tagMain", "").put("tagSub", new JSONArray()));
        return 0;
    }

    @Implementation
    protected static String nativeQueryAttentions(int status) throws JSONException {
        return new JSONObject().put("attentions", new JSONArray(attentions)).toString();
    }

    @Implementation
    protected static String nativeQueryGeneratedDays(String yearMonth) throws JSONException {
        JSONArray days = new JSONArray();
        for (String date : cards.keySet()) if (date.startsWith(yearMonth + "-")) days.put(date);
        return new JSONObject().put("days", days).toString();
    }

    /** Whether an item of this source is followed: its id and content. */
    @Implementation
    protected static String nativeGetAttentionState(int sourceType, String sourceRefId) throws JSONException {
        for (JSONObject a : attentions) {
            if (a.optInt("sourceType") == sourceType && a.optString("sourceRefId").equals(sourceRefId)) {
                return new JSONObject().put("exists", true).put("active", true).put("attentionId", a.optLong("id"))
                        .put("content", a.optString("content")).toString();
            }
        }
        return new JSONObject().put("exists", false).toString();
    }

    @Implementation
    protected static int nativeUnfocusBySource(int sourceType, String sourceRefId) {
        return attentions.removeIf(a -> a.optInt("sourceType") == sourceType && a.optString("sourceRefId").equals(sourceRefId)) ? 0 : -1;
    }

    @Implementation
    protected static int nativeUpdateAttention(long id, String content) throws JSONException {
        for (JSONObject a : attentions) {
            if (a.optLong("id") == id) {
                a.put("content", content);
                return 0;
            }
        }
        return -1;
    }

    @Implementation
    protected static int nativeUpdateItem(String summaryId, String content) throws JSONException {
        int rc = -1;
        for (JSONObject card : cards.values()) {
            JSONArray items = card.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).optString("summaryId").equals(summaryId)) {
                    items.getJSONObject(i).put("content", content);
                    rc = 0;
                }
            }
        }
        for (JSONObject a : attentions) {
            if (a.optInt("sourceType") == 1 && a.optString("sourceRefId").equals(summaryId)) {
                a.put("content", content);
                rc = 0;
            }
        }
        return rc;
    }

    @Implementation
    protected static String nativeQueryTimeline(String date) throws JSONException {
        JSONArray entries = new JSONArray();
        for (HistoryManager.Record r : dayRecords(date)) {
            entries.put(new JSONObject().put("sourceType", 1).put("sourceRefId", date + "#" + r.id).put("text", r.text));
        }
        return new JSONObject().put("entries", entries).toString();
    }

    @Implementation
    protected static void nativeGenerate(String date, int mode, DailyReviewApi.GenerateCallback callback) throws JSONException {
        List<HistoryManager.Record> day = dayRecords(date);
        if (day.isEmpty()) {
            callback.onResult(-2);
            return;
        }
        day.sort((a, b) -> Integer.compare(b.text.length(), a.text.length()));
        JSONArray items = new JSONArray();
        for (HistoryManager.Record r : day.subList(0, Math.min(5, day.size()))) {
            String text = r.text.trim();
            items.put(new JSONObject()
                    .put("summaryId", date + "#" + r.id)
                    .put("content", text.length() > 40 ? text.substring(0, 40) : text)
                    .put("tagMain", text.split("\\s+")[0])
                    .put("tagSub", new JSONArray().put(text.split("\\s+")[0]))
                    .put("starred", false));
        }
        cards.put(date, new JSONObject().put("date", date).put("status", 0).put("recordCount", day.size())
                .put("summaryCount", items.length()).put("items", items));
        callback.onResult(0);
    }

    @Implementation
    protected static String nativeQueryCards(String startDate, String endDate) throws JSONException {
        JSONArray out = new JSONArray();
        // Newest first.
        for (JSONObject card : cards.subMap(startDate, true, endDate, true).descendingMap().values()) {
            JSONArray items = card.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                String id = items.getJSONObject(i).optString("summaryId");
                items.getJSONObject(i).put("starred", attentions.stream()
                        .anyMatch(a -> a.optInt("sourceType") == 1 && a.optString("sourceRefId").equals(id)));
            }
            out.put(card);
        }
        return new JSONObject().put("cards", out).toString();
    }

    @Implementation
    protected static void nativeQueryWeeklySummary(String startDate, String endDate, String locale,
            DailyReviewApi.WeeklySummaryCallback callback) throws JSONException {
        JSONArray daily = new JSONArray();
        int words = 0, records = 0, starred = 0;
        TreeMap<String, Integer> tags = new TreeMap<>();
        for (long day = dayStart(startDate); day <= dayStart(endDate); day += 86_400_000L) {
            int dayWords = 0;
            for (HistoryManager.Record r : ShadowHistoryManager.between(day, day + 86_400_000L)) {
                dayWords += r.text.replaceAll("\\s", "").length();
                records++;
            }
            words += dayWords;
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            String key = f.format(day);
            daily.put(new JSONObject().put("date", key).put("wordCount", dayWords));
            JSONObject card = cards.get(key);
            if (card == null) continue;
            JSONArray items = card.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.optString("summaryId");
                if (attentions.stream().anyMatch(a -> a.optInt("sourceType") == 1 && a.optString("sourceRefId").equals(id))) starred++;
                JSONArray sub = item.getJSONArray("tagSub");
                for (int j = 0; j < sub.length(); j++) tags.merge(sub.getString(j), 1, Integer::sum);
            }
        }
        JSONArray topTags = new JSONArray();
        for (String tag : tags.keySet()) topTags.put(new JSONObject().put("tag", tag).put("count", tags.get(tag)));
        callback.onResult(0, new JSONObject().put("startDate", startDate).put("endDate", endDate)
                .put("total", new JSONObject().put("wordCount", words)).put("recordCount", records)
                .put("starredCount", starred).put("daily", daily).put("topTags", topTags)
                .put("eligible", records > 0).toString());
    }

    @Implementation
    protected static String nativeQueryTagCloud() throws JSONException {
        TreeMap<String, Integer> counts = new TreeMap<>();
        for (JSONObject card : cards.values()) {
            JSONArray items = card.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                String tag = items.getJSONObject(i).optString("tagMain");
                if (!tag.isEmpty()) counts.merge(tag, 1, Integer::sum);
            }
        }
        JSONArray tags = new JSONArray();
        for (String tag : counts.keySet()) tags.put(new JSONObject().put("tag", tag).put("count", counts.get(tag)));
        return new JSONObject().put("tags", tags).toString();
    }

    @Implementation
    protected static String nativeQueryTagDetails(String tag, String startDate, String endDate) throws JSONException {
        JSONArray groups = new JSONArray();
        // Newest day first; a day's key points whose main tag is the tag, starred while followed.
        nativeQueryCards(startDate, endDate); // marks the followed items starred
        for (JSONObject card : cards.subMap(startDate, true, endDate, true).descendingMap().values()) {
            JSONArray items = new JSONArray();
            JSONArray all = card.getJSONArray("items");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optString("tagMain").equals(tag)) items.put(all.getJSONObject(i));
            }
            if (items.length() > 0) groups.put(new JSONObject().put("date", card.getString("date")).put("items", items));
        }
        return new JSONObject().put("groups", groups).toString();
    }

    @Implementation
    protected static String nativeGetRetention() throws JSONException {
        return new JSONObject().put("policy", retention).toString();
    }

    @Implementation
    protected static int nativeSetRetention(String policy) {
        retention = policy;
        return 0;
    }

    @Implementation
    protected static String nativeMaybeCleanup() {
        // A policy of N days ("7d") deletes the cards of days that began more than N days ago;
        // "manual" and "none" keep everything.
        int deleted = 0;
        if (retention.endsWith("d")) {
            long cutoff = System.currentTimeMillis() - Long.parseLong(retention.substring(0, retention.length() - 1)) * 86_400_000L;
            for (java.util.Iterator<String> it = cards.keySet().iterator(); it.hasNext(); ) {
                if (dayStart(it.next()) < cutoff) {
                    it.remove();
                    deleted++;
                }
            }
        }
        return "{\"rc\":0,\"step\":{\"deleted\":" + deleted + "}}";
    }

    @Resetter
    public static void reset() {
        attentions.clear();
        cards.clear();
        retention = "manual";
    }
}
