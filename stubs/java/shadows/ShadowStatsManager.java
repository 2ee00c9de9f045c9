// Stand-in for the native usage statistics (StatsManager's native methods).
package shadows;

import android.os.Handler;
import android.os.Looper;
import com.velriria.funaudio.cosyvoice.StatsManager;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Keeps the days the app was used and the text entered on each, and reports today's and the total
 * usage from them: words, typing time, speed (words a minute) and time saved against typing by
 * hand at 30 words a minute. The usage diagnostics time one request of the usage endpoint
 * ({@code /api/v1/stat/usage}) on the server whose base URL is in the system property
 * {@code stats.url} (a server on this machine); with none set the request is not reached.
 */
@Implements(StatsManager.class)
public class ShadowStatsManager {
    public static final Set<String> pingDays = new LinkedHashSet<>();
    static final List<Object[]> entries = new ArrayList<>();

    /** For tests and for the voice path: words entered on a day in so many seconds. */
    public static void recordInput(LocalDate day, int words, int seconds) {
        entries.add(new Object[] {day.toString(), words, seconds});
    }

    static StatsManager.UsageData sum(String day) {
        int words = 0, seconds = 0;
        for (Object[] e : entries) {
            if (day == null || day.equals(e[0])) {
                words += (Integer) e[1];
                seconds += (Integer) e[2];
            }
        }
        int speed = seconds == 0 ? 0 : words * 60 / seconds;
        int saved = Math.max(0, words * 2 - seconds);
        return new StatsManager.UsageData(words, saved, seconds, speed);
    }

    @Implementation
    protected static void pingUsageAsync() {
        pingDays.add(LocalDate.now().toString());
    }

    @Implementation
    protected static int queryUsageAsync(StatsManager.UsageCallback callback) {
        StatsManager.UsageResponse response =
                new StatsManager.UsageResponse(sum(LocalDate.now().toString()), sum(null));
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(0, response));
        return 0;
    }

    @Implementation
    protected static int queryUsageDiagnosticsAsync(StatsManager.NetworkDiagnosticsCallback callback) {
        String base = System.getProperty("stats.url", "");
        new Thread(() -> {
            long start = System.nanoTime();
            Map<String, Object> m = new LinkedHashMap<>();
            int rc;
            try {
                if (base.isEmpty()) throw new java.io.IOException("stats.url not set");
                URL url = new URL(base + "/api/v1/stat/usage");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                int status = c.getResponseCode();
                long ttfb = (System.nanoTime() - start) / 1_000_000;
                int bytes;
                try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                    bytes = in == null ? 0 : in.readAllBytes().length;
                }
                rc = status == 200 ? 0 : status;
                m.put("network_status", "collected");
                m.put("http_status", status);
                m.put("target_host", url.getHost());
                m.put("peer_port", url.getPort());
                m.put("ttfb_ms", ttfb);
                m.put("transfer_ms", (System.nanoTime() - start) / 1_000_000 - ttfb);
                m.put("download_bytes", bytes);
            } catch (Exception e) {
                rc = -1;
                m.put("network_status", "not_reached");
                m.put("failure_phase", "connect");
            }
            m.put("attempt_count", 1);
            m.put("retry_count", 0);
            m.put("attempts", List.of(Map.of("business_rc", rc)));
            // The last value is the elapsed-realtime clock when the request ended, as its caller reads it.
            callback.onResult(rc, new JSONObject(m).toString(), android.os.SystemClock.elapsedRealtime());
        }, "usage-diagnostics").start();
        return 0;
    }

    @Resetter
    public static void reset() {
        pingDays.clear();
        entries.clear();
    }
}
