package app.tasks;

import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.media.MediaPlayer;

import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity;

/**
 * Static pass-throughs to platform APIs that newer Android versions add or require.
 * (Build copy: the memo recording's notification channel, foreground service and picture-in-picture, the memo player's seek; the full file
 * is in src/pending.)
 */
public abstract class PlatformHelper {

    public static void noOp() {
    }

    public static NotificationChannel createRecordingChannel(String str) {
        // The channel ID is fixed, so later calls with another name refer to the same channel.
        return new NotificationChannel("recording_channel", str, 2);
    }

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void hideBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    public static void seekClosest(MediaPlayer mediaPlayer, long j) {
        // Mode 3 is MediaPlayer.SEEK_CLOSEST, which seeks to the exact frame rather than the
        // nearest sync point.
        mediaPlayer.seekTo(j, 3);
    }

    public static void startRecordingService(NewRecordActivity newRecordActivity, Intent intent) {
        newRecordActivity.startForegroundService(intent);
    }
}
