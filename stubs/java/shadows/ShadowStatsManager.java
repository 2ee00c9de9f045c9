// Stand-in for the native usage statistics (StatsManager's native methods).
package shadows;

import android.os.Handler;
import android.os.Looper;
import com.velriria.funaudio.cosyvoice.StatsManager;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Keeps the days the app was used and the text entered on each, and reports today's and the total
 * usage from them: words, typing time, speed (words a minute) and time saved against typing by
 * hand at 30 words a minute.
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

    @Resetter
    public static void reset() {
        pingDays.clear();
        entries.clear();
    }
}
