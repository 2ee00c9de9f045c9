package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;

/**
 * The finger on the keyboard's voice button: a tap starts recording, the microphone is heard out,
 * a second tap stops, then the result is awaited (pocketsphinx runs in real time).
 */
public final class VoiceTap {
    private VoiceTap() {}

    /** Taps to record, lets [audioMs] of speech play, taps to stop and waits for the round to end. */
    public static void dictate(ImeHost host, long audioMs) throws InterruptedException {
        VoiceInputPanelView panel = ((FunAudioInputMethodService) host.service).voicePanel;
        ImeHost.tap(panel.binding.voiceArea, 10, 10);
        Microphone.run(audioMs + 1000);
        ImeHost.tap(panel.binding.voiceArea, 10, 10);
        for (int i = 0; i < 300 && panel.getPanelState() != VoiceInputPanelView.PanelState.COMPLETED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
