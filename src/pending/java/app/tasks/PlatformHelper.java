/*
 * Static pass-throughs to newer Android platform calls. They create low-importance notification
 * channels, build picture-in-picture params, register broadcast receivers with an export flag,
 * start foreground services, seek media to an exact position, and set autofill and safe-browsing
 * options. No state is kept; each method forwards its arguments to one platform call.
 */
package app.tasks;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebSettings;

import com.taobao.login4android.receiver.LoginTestBroadcastReceiver;
import com.taobao.login4android.receiver.StatusReceiver;
import com.taobao.tao.log.utils.TLogMultiProcessReceiver;
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity;

import login.LoginReceiver;

public abstract class PlatformHelper {

    public static NotificationChannel createGlobalVoiceChannel(String str) {
        // Importance 2 is NotificationManager.IMPORTANCE_LOW. The first constructor argument is
        // the channel id and str is the name users see.
        return new NotificationChannel("global_voice_recording", str, 2);
    }

    public static void noOp() {
    }

    public static NotificationChannel createRecordingChannel(String str) {
        // Same importance as the global voice channel, under its own id.
        return new NotificationChannel("recording_channel", str, 2);
    }

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void placeholder() {
    }

    public static void registerAppReceiver(Application application, LoginReceiver loginReceiver, IntentFilter intentFilter) {
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered
        // to this receiver.
        application.registerReceiver(loginReceiver, intentFilter, 4);
    }

    public static void registerApplicationReceiver(Application application, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        application.registerReceiver(broadcastReceiver, intentFilter, 4);
    }

    public static void hideBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    public static void registerReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        context.registerReceiver(broadcastReceiver, intentFilter, 4);
    }

    public static void registerLoginReceiver(Context context, LoginTestBroadcastReceiver loginTestBroadcastReceiver, IntentFilter intentFilter) {
        // Flag 2 is Context.RECEIVER_EXPORTED. Unlike the flag-4 registrations, this one lets
        // other apps' broadcasts reach the receiver.
        context.registerReceiver(loginTestBroadcastReceiver, intentFilter, 2);
    }

    public static void registerStatusReceiver(Context context, StatusReceiver statusReceiver, IntentFilter intentFilter) {
        // Registered as exported (flag 2), like the login test receiver.
        context.registerReceiver(statusReceiver, intentFilter, 2);
    }

    public static void registerTLogReceiver(Context context, TLogMultiProcessReceiver tLogMultiProcessReceiver, IntentFilter intentFilter) {
        context.registerReceiver(tLogMultiProcessReceiver, intentFilter, 4);
    }

    public static void startForegroundService(ContextWrapper contextWrapper, Intent intent) {
        // A service started this way must call startForeground shortly after starting, as the
        // platform requires.
        contextWrapper.startForegroundService(intent);
    }

    public static void seekClosest(MediaPlayer mediaPlayer, long j) {
        // Mode 3 is MediaPlayer.SEEK_CLOSEST: it seeks to the frame nearest j milliseconds, which
        // may not be a sync frame.
        mediaPlayer.seekTo(j, 3);
    }

    public static void setNoAutofill(View view) {
        // 8 is View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, which leaves the view and all
        // its descendants out of autofill.
        view.setImportantForAutofill(8);
    }

    public static void enableSafeBrowsing(WebSettings webSettings) {
        webSettings.setSafeBrowsingEnabled(true);
    }

    public static void startRecordingService(NewRecordActivity newRecordActivity, Intent intent) {
        newRecordActivity.startForegroundService(intent);
    }
}
