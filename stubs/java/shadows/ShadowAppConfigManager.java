// Stand-in for the voice core's app-config fetch (AppConfigManager's native method).
package shadows;

import com.velriria.funaudio.cosyvoice.AppConfigManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The core fetches the app config (update policy and the like) from its server. Here the config
 * comes from the URL in the system property {@code appconfig.url} (a server on this machine); the
 * body is handed over as fetched, on a background thread as the core does. With no URL set, or on
 * any failure, the fetch fails with rc -1.
 */
@Implements(AppConfigManager.class)
public class ShadowAppConfigManager {
    @Implementation
    protected static void nativeGetAppConfigAsync(String platform, AppConfigManager.AppConfigCallback callback) {
        String url = System.getProperty("appconfig.url");
        if (url == null || url.isEmpty()) {
            callback.onResult(-1, null);
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + "platform=" + platform).openConnection();
                if (c.getResponseCode() != 200) {
                    callback.onResult(c.getResponseCode(), null);
                    return;
                }
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    callback.onResult(0, out.toString(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                callback.onResult(-1, null);
            }
        }, "appconfig-fetch").start();
    }
}
