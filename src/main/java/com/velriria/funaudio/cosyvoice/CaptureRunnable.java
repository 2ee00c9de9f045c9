/*
 * Runs the capture loop that pulls 16-bit samples from the bridge's AudioRecord and hands each
 * chunk to native code and to any volume listeners. Its configuration, the isCapturing and
 * isPaused flags, and the recorder itself all live on the bridge and are re-read on every pass, so
 * code elsewhere steers the loop by changing them. It sizes one reusable buffer, releases the
 * bridge's start latch, and then loops until capture stops, the recorder disappears, or a read
 * fails. On a read failure it tears the recorder down itself, reports error code 9 to native code,
 * and quits its own HandlerThread.
 */
package com.velriria.funaudio.cosyvoice;

import android.media.AudioRecord;
import android.os.HandlerThread;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;


public final class CaptureRunnable implements Runnable {
    public final AudioRecordBridge bridge;

    public CaptureRunnable(AudioRecordBridge audioRecordBridge) {
        this.bridge = audioRecordBridge;
    }

    @Override
    public final void run() {
        Logger logger = Logger.INSTANCE;
        int sampleRate = this.bridge.currentSampleRate;
        int channels = this.bridge.currentChannels;
        logger.d("AudioRecordBridge", "captureRunnable enter: sampleRate=" + sampleRate + ", channels=" + channels + ", bitsPerSample="
                + this.bridge.currentBitsPerSample + ", bufferSizeInBytes=" + this.bridge.bufferSizeInBytes);
        // One 10 ms block measured in shorts. For example, 16000 Hz / 100 gives 160 frames, and 2
        // channels make that 320 shorts; integer division drops any remainder.
        int samplesPer10Ms = this.bridge.currentSampleRate / 100;
        int tenMsShorts = this.bridge.currentChannels * samplesPer10Ms;
        int deviceBurstShorts = 0;
        // The device size is in bytes, and halving it gives 16-bit shorts, so 3840 bytes becomes
        // 1920 shorts. A zero or negative size leaves this at 0.
        if (this.bridge.bufferSizeInBytes > 0) {
            deviceBurstShorts = this.bridge.bufferSizeInBytes / 2;
        }
        if (deviceBurstShorts <= 0) {
            logger.w("AudioRecordBridge", "deviceBurstShorts<=0 (bufferSizeInBytes=" + this.bridge.bufferSizeInBytes + "), fallback to tenMsShorts=" + tenMsShorts);
        }
        // The read chunk is the larger of the two sizes, so with the numbers above max(320, 1920)
        // = 1920 shorts. When the device size is 0, the 10 ms block is used alone.
        int max = Math.max(tenMsShorts, deviceBurstShorts);
        short[] buffer = new short[max];
        logger.d("AudioRecordBridge", "captureRunnable buffer ready: tenMsShorts=" + tenMsShorts + ", deviceBurstShorts=" + deviceBurstShorts + ", readChunkShorts=" + max);
        // The latch is counted down only after the buffer exists, so a thread waiting on it
        // resumes once the loop is about to start. A null latch means nothing is waiting.
        CountDownLatch captureStartLatch = this.bridge.captureStartLatch;
        if (captureStartLatch != null) {
            captureStartLatch.countDown();
        }
        String errorMessage = null;
        boolean exitedDueToError = false;
        while (true) {
            if (!this.bridge.isCapturing) {
                break;
            }
            // While paused the loop polls every 10 ms instead of reading. An interrupt during this
            // sleep restores the interrupt flag and leaves the loop without running the error
            // cleanup.
            if (this.bridge.isPaused) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException interrupted) {
                    Logger.INSTANCE.w("AudioRecordBridge", "captureRunnable interrupted during pause sleep, exiting loop");
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                // The field is copied to a local once per pass so that a clear from elsewhere
                // cannot land between the check and the read. A null recorder ends the loop
                // quietly.
                AudioRecord audioRecord = this.bridge.audioRecord;
                if (audioRecord == null) {
                    Logger.INSTANCE.d("AudioRecordBridge", "audioRecord became null, exiting capture loop");
                    break;
                }
                // The result is the number of shorts filled, 0 when nothing was available, or a
                // negative error code.
                int read = audioRecord.read(buffer, 0, max);
                if (read > 0) {
                    // The flags are checked again because a stop or pause may have happened while
                    // the read was in progress; samples read in that window are dropped rather
                    // than delivered.
                    if (this.bridge.isCapturing && !this.bridge.isPaused) {
                        this.bridge.nativeOnAudioData(buffer, read);
                        if (!this.bridge.volumeCallbacks.isEmpty()) {
                            // 取本块采样的峰值幅度
                            int peak = 0;
                            // Only the first read shorts belong to this chunk, since the rest of
                            // the buffer holds older data. Math.abs on -32768 widened to int gives
                            // 32768, so the peak ranges from 0 to 32768.
                            for (int i = 0; i < read; i++) {
                                int abs = Math.abs(buffer[i]);
                                if (abs > peak) {
                                    peak = abs;
                                }
                            }
                            // The peak is computed only when at least one listener exists, and
                            // every listener gets the same normalized value for this chunk.
                            float calculateNormalizedVolume = this.bridge.calculateNormalizedVolume(peak);
                            Iterator it = this.bridge.volumeCallbacks.iterator();
                            while (it.hasNext()) {
                                ((VolumeListener) it.next()).onVolumeChanged(calculateNormalizedVolume);
                            }
                        }
                    } else {
                        Logger.INSTANCE.d("AudioRecordBridge", "Discarding " + read + " samples read during shutdown/pause");
                    }
                } else {
                    // When nothing was read, the loop backs off for 1 ms to avoid spinning. An
                    // interrupt during this sleep is swallowed.
                    if (read == 0) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignored) {
                        }
                    } else {
                        // A negative result during a stop or pause is expected and is only logged.
                        // If capture is still on, which here means paused, the loop waits 10 ms
                        // before the next pass.
                        if (!this.bridge.isCapturing || this.bridge.isPaused) {
                            Logger.INSTANCE.d("AudioRecordBridge", "AudioRecord read=" + read + " during shutdown/pause, ignored");
                            if (this.bridge.isCapturing) {
                                try {
                                    Thread.sleep(10L);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        } else {
                            // Only a negative read while actively capturing and not paused ends
                            // the loop as an error.
                            Logger.INSTANCE.e("AudioRecordBridge", "AudioRecord read error: " + read);
                            errorMessage = "AudioRecord read error: " + read;
                            exitedDueToError = true;
                            break;
                        }
                    }
                }
            }
        }
        // Both flags are reset first so other code sees capture as stopped. stop and release then
        // run in separate try blocks, so a failing stop still lets release run.
        if (exitedDueToError) {
            Logger.INSTANCE.w("AudioRecordBridge", "captureRunnable exiting due to error, performing self-cleanup");
            this.bridge.isCapturing = false;
            this.bridge.isPaused = false;
            try {
                AudioRecord audioRecord2 = this.bridge.audioRecord;
                if (audioRecord2 != null) {
                    audioRecord2.stop();
                }
            } catch (Exception e) {
                Logger logger1 = Logger.INSTANCE;
                logger1.e("AudioRecordBridge", "Error stopping AudioRecord during self-cleanup: " + e.getMessage());
            }
            try {
                AudioRecord audioRecord3 = this.bridge.audioRecord;
                if (audioRecord3 != null) {
                    audioRecord3.release();
                }
            } catch (Exception e) {
                Logger logger2 = Logger.INSTANCE;
                logger2.e("AudioRecordBridge", "Error releasing AudioRecord during self-cleanup: " + e.getMessage());
            }
            // The field is cleared even when release threw, so no later pass or caller reuses the
            // recorder.
            this.bridge.audioRecord = null;
            if (errorMessage != null) {
                // errorMessage is set together with exitedDueToError, so native code always
                // receives code 9 with the read error text here.
                this.bridge.nativeOnError(9, errorMessage);
            }
            HandlerThread captureThread = this.bridge.captureThread;
            // The thread is quit only when this runnable is running on the bridge's own capture
            // thread. quitSafely lets messages that are already due finish before the looper ends.
            if (captureThread != null && Thread.currentThread() == captureThread) {
                Logger.INSTANCE.d("AudioRecordBridge", "self-cleanup quitting own HandlerThread looper");
                captureThread.quitSafely();
            }
        }
        Logger.INSTANCE.d("AudioRecordBridge", "captureRunnable exit (exitedDueToError=" + exitedDueToError + ")");
    }
}
