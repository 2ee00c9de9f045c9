// Stand-in for the speech-to-text part of the native core's server client: Debian's pocketsphinx
// (pocketsphinx_continuous with the pocketsphinx-en-us model) recognises the recorded audio.
package shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Collects 16 kHz mono 16-bit samples and cuts them into paragraphs: a paragraph ends after
 * {@link #PAUSE_SAMPLES} of quiet following speech, or on {@link #flush()}. Each finished paragraph
 * is written as a wav and recognised on one worker thread, in order; its words and its place in the
 * audio go to the listener. All samples are kept in {@link #audio}.
 */
public final class Pocketsphinx {
    public static final int RATE = 16000;
    /** 0.8 s of quiet ends a paragraph. */
    static final int PAUSE_SAMPLES = RATE * 8 / 10;
    /** Samples below this amplitude count as quiet. */
    static final int QUIET = 500;

    /** Told each recognised paragraph, with its start and end in the audio. */
    public interface Listener {
        void onParagraph(String words, long startMs, long endMs);
    }

    /** Every sample fed so far, as 16-bit little-endian PCM. */
    public final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private final Listener listener;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pocketsphinx");
        t.setDaemon(true);
        return t;
    });
    private ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private long paragraphStart;
    private boolean speech;
    private int quietRun;

    public Pocketsphinx(Listener listener) {
        this.listener = listener;
    }

    /** Takes captured samples; ends the paragraph at a pause after speech. */
    public synchronized void feed(short[] samples, int length) {
        ByteBuffer b = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < length; i++) {
            b.putShort(samples[i]);
            if (Math.abs(samples[i]) >= QUIET) {
                speech = true;
                quietRun = 0;
            } else {
                quietRun++;
            }
        }
        pcm.write(b.array(), 0, b.position());
        audio.write(b.array(), 0, b.position());
        if (speech && quietRun >= PAUSE_SAMPLES) flush();
    }

    /** Ends the current paragraph (if it holds speech) and recognises it off the calling thread. */
    public synchronized void flush() {
        byte[] data = pcm.toByteArray();
        boolean hadSpeech = speech;
        long startMs = paragraphStart * 1000 / RATE;
        paragraphStart += data.length / 2;
        long endMs = paragraphStart * 1000 / RATE;
        pcm = new ByteArrayOutputStream();
        speech = false;
        quietRun = 0;
        if (!hadSpeech) return;
        worker.execute(() -> listener.onParagraph(recognize(data), startMs, endMs));
    }

    /** Runs [task] on the worker once every paragraph flushed so far has been delivered. */
    public void after(Runnable task) {
        worker.execute(task);
    }

    /** Runs pocketsphinx_continuous on 16 kHz mono 16-bit PCM and returns its words ("" on failure). */
    public static String recognize(byte[] pcm) {
        try {
            File wav = File.createTempFile("paragraph", ".wav");
            try (FileOutputStream out = new FileOutputStream(wav)) {
                out.write(wavHeader(pcm.length));
                out.write(pcm);
            }
            Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text;
            try (InputStream in = p.getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            p.waitFor();
            wav.delete();
            return text.trim().replaceAll("\\s+", " ");
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /** The 44-byte RIFF header of a 16 kHz mono 16-bit wav with dataLength bytes of samples. */
    public static byte[] wavHeader(int dataLength) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return h.array();
    }
}
