package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;
import java.time.Duration;

/**
 * The finger on the keyboard's voice button: a tap starts recording, the microphone is heard out,
 * a second tap stops, then the result is awaited (pocketsphinx runs in real time). Or the button
 * is held while the microphone is heard out, then released.
 */
public final class VoiceTap {
    private VoiceTap() {}

    /** Taps to record, lets [audioMs] of speech play, taps to stop and waits for the round to end. */
    public static void dictate(ImeHost host, long audioMs) throws InterruptedException {
        VoiceInputPanelView panel = ((FunAudioInputMethodService) host.service).voicePanel;
        ImeHost.tap(panel.binding.voiceArea, 10, 10);
        Microphone.run(audioMs + 1000);
        ImeHost.tap(panel.binding.voiceArea, 10, 10);
        awaitResult(panel);
    }

    /** Holds the button past the long-press timeout, lets [audioMs] of speech play, releases and waits. */
    public static void hold(ImeHost host, long audioMs) throws InterruptedException {
        VoiceInputPanelView panel = ((FunAudioInputMethodService) host.service).voicePanel;
        press(panel.binding.voiceArea, MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        Microphone.run(audioMs + 1000);
        press(panel.binding.voiceArea, MotionEvent.ACTION_UP, 10, 10);
        awaitResult(panel);
    }

    /** One touch event on the view at (x, y), which are also its screen coordinates. */
    public static void press(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void awaitResult(VoiceInputPanelView panel) throws InterruptedException {
        for (int i = 0; i < 300 && panel.getPanelState() != VoiceInputPanelView.PanelState.COMPLETED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
