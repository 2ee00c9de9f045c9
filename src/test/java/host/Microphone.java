/*
 * Simulates the phone's microphone for Robolectric runs. Each mode grants RECORD_AUDIO and
 * installs a ShadowAudioRecord source whose reads fill the app's buffer and then sleep for as long
 * as those samples last at 16000 per second. play streams a wav's samples and then zeros, sharing
 * its buffer with left() so the test can tell how much is unheard. steady sends a square wave
 * whose height the test changes through amplitude, and run moves real time and the main looper's
 * clock forward together.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The phone's microphone: the user allows it, and it plays a 16 kHz mono 16-bit wav to the app's
 * AudioRecord in real time, then silence; or a steady tone whose level the test sets.
 */
public final class Microphone {
    private Microphone() {}

    /** The wav [play] was last given. */
    static String lastWav;

    /** Returns the length of the wav in milliseconds. */
    public static long play(Application app, String wavPath) throws IOException {
        // Set before the file is read, so it names the wav even when reading throws.
        lastWav = wavPath;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        byte[] wav = Files.readAllBytes(Paths.get(wavPath));
        // Skips a 44-byte header and reads the rest as little-endian 16-bit samples. The same
        // buffer is kept in wavLeft, so left() sees how far the reads have got.
        ShortBuffer pcm = wavLeft = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // At 16000 samples a second, 48000 samples give 3000 ms.
        long ms = pcm.remaining() * 1000L / 16000;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Locked on the buffer because the recording thread takes samples here while
                // left() reads remaining() from the test thread.
                synchronized (pcm) {
                    for (int i = 0; i < size; i++) data[offset + i] = pcm.hasRemaining() ? pcm.get() : 0;
                }
                try {
                    // Sleeping for the length of the samples handed out paces the reads in real
                    // time: 1600 samples sleep 100 ms.
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        return ms;
    }

    private static ShortBuffer wavLeft;

    /** How long the played wav has still to play: nothing has recorded the rest yet. */
    public static long left() {
        // Zero before any play call.
        if (wavLeft == null) return 0;
        synchronized (wavLeft) {
            return wavLeft.remaining() * 1000L / 16000;
        }
    }

    /** The level [steady] plays: the amplitude of a square wave, silence at 0. */
    public static volatile int amplitude;

    /** The user allows the microphone, which plays a square wave of [amplitude] in real time. */
    public static void steady(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        amplitude = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Read once per call, so one buffer has a single level even if the test changes
                // amplitude meanwhile. Alternating +a and -a flips the sign on every sample.
                int a = amplitude;
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? a : -a);
                try {
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Lets [ms] of real time pass while the main looper runs as the clock moves. */
    public static void run(long ms) throws InterruptedException {
        // Moves in 100 ms steps, so ms is rounded up: 250 runs three steps, which is 300 ms.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            // Moving the looper's clock runs the delayed posts that fall due in each step,
            // alongside the real sleep that the recording thread's pacing needs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
