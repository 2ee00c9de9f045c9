// Stand-in for the native side of the microphone bridge (AudioRecordBridge's native methods).
package shadows;

import android.content.Context;
import com.velriria.funaudio.cosyvoice.AudioRecordBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Records the registration and the recorder configuration; audio handed to it is counted and passed to the sink. */
@Implements(AudioRecordBridge.class)
public class ShadowAudioRecordBridge {
    public static boolean registered;
    public static String recorderConfig;
    public static long samplesReceived;
    /** The native consumer of the captured audio (the memo engine stand-in while it records). */
    public static volatile Pocketsphinx sink;

    @Implementation
    protected void nativeRegisterBridge(Context context) {
        registered = true;
    }

    @Implementation
    protected void nativeUnregisterBridge() {
        registered = false;
    }

    @Implementation
    protected int nativeInitAudioRecorder(String configJson) {
        recorderConfig = configJson;
        return 0;
    }

    @Implementation
    protected void nativeOnAudioData(short[] samples, int length) {
        samplesReceived += length;
        Pocketsphinx s = sink;
        if (s != null) s.feed(samples, length);
    }

    @Resetter
    public static void reset() {
        registered = false;
        recorderConfig = null;
        samplesReceived = 0;
        sink = null;
    }
}
