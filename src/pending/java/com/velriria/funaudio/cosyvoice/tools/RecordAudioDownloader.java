package com.velriria.funaudio.cosyvoice.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import functions.ValueCallback2;
import streams.StreamCopier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlinx.coroutines.r;
import kotlinx.coroutines.x_2;

/**
 * 把录音保存到系统 Downloads/CosyVoice 目录（MediaStore）。
 */
public final class RecordAudioDownloader {

  /**
   * 把 srcOgg 拷贝到系统 Downloads/CosyVoice（MediaStore），用流边读边写。
   * 拷贝过程中出现异常时删除占位行并继续抛出。
   */
  public static Result saveToDownloads(Context context, File srcOgg, long createdAtMillis)
      throws IOException {
    // A missing source is reported as SOURCE_MISSING without touching MediaStore, so no
    // placeholder row is ever created for it.
    if (!srcOgg.exists()) {
      Logger.INSTANCE.e("RecordAudioDownloader",
          "download failed: cause=source_missing source=" + srcOgg.getAbsolutePath());
      return new Failure(RecordAudioDownloader$Reason.SOURCE_MISSING);
    }
    long nowMs = System.currentTimeMillis();
    // A zero or negative createdAtMillis falls back to the current time, e.g. 0 gives a name from
    // now, not from 1970.
    long baseMs = createdAtMillis <= 0 ? nowMs : createdAtMillis;
    // Locale.US keeps the digits ASCII whatever the device locale, e.g.
    // "voice_20240102_030405.ogg".
    String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(baseMs));
    String displayName = "voice_" + timeStr + ".ogg";
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
    values.put(MediaStore.Downloads.MIME_TYPE, "audio/ogg");
    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/CosyVoice");
    // The row is inserted as pending so other apps do not see a half-written file; it is cleared
    // only after the copy finishes.
    values.put(MediaStore.Downloads.IS_PENDING, 1);
    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    String savedName = null;
    if (uri != null) {
      try {
        OutputStream os = resolver.openOutputStream(uri);
        // A null stream leaves savedName null, so this path ends as IO_ERROR after the placeholder
        // row is deleted.
        if (os == null) {
          try {
            resolver.delete(uri, null, null);
          } catch (Throwable ignored) {
            // 删除占位行失败不影响结果
          }
          Logger.INSTANCE.e("RecordAudioDownloader",
              "download failed: cause=io_error stage=open_output_stream");
        } else {
          try (OutputStream out = os;
              FileInputStream fis = new FileInputStream(srcOgg)) {
            StreamCopier.copy(fis, out);
          }
          // Only IS_PENDING is sent in the update; clearing keeps the earlier name and path values
          // from being written again.
          values.clear();
          values.put(MediaStore.Downloads.IS_PENDING, 0);
          resolver.update(uri, values, null, null);
          savedName = displayName;
        }
      } catch (Exception e) {
        // 拷贝失败 → 删除占位行后继续抛出
        try {
          resolver.delete(uri, null, null);
        } catch (Throwable ignored) {
          // 删除占位行失败不影响结果
        }
        throw e;
      }
    } else {
      Logger.INSTANCE.e("RecordAudioDownloader",
          "download failed: cause=io_error stage=mediastore_insert");
    }
    // savedName is set only after a full copy and update, so every other path lands here as
    // IO_ERROR.
    if (savedName == null) {
      return new Failure(RecordAudioDownloader$Reason.IO_ERROR);
    }
    Logger.INSTANCE.i("RecordAudioDownloader", "download done: savedName=" + savedName
        + " sizeBytes=" + srcOgg.length() + " api=" + Build.VERSION.SDK_INT);
    return new SaveResultSuccess(savedName);
  }

  /**
   * API &gt;= 29 时在 IO 调度器上保存并回调 callback；更低版本直接走失败回调。
   */
  public static void download(Context context,
      LifecycleCoroutineScopeImpl scope,
      File srcOgg,
      long createdAtMillis,
      ValueCallback2 callback) {
    // Below API 29 the Downloads collection is not used; the failure callback runs on the scope's
    // main dispatcher instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      Logger.INSTANCE.e("RecordAudioDownloader",
          "download blocked: unsupported os api=" + Build.VERSION.SDK_INT
              + " source=" + srcOgg.getAbsolutePath());
      r.n(scope, kotlinx.coroutines.internal.l_2.a,
          new RecordAudioDownloader$download$1(callback, null), 2);
      return;
    }
    // The application context is captured so the background save does not hold the calling
    // Activity.
    Context appCtx = context.getApplicationContext();
    // The save runs on the IO dispatcher, not on the caller's thread.
    r.n(scope, x_2.b,
        new RecordAudioDownloader$download$2(appCtx, srcOgg, createdAtMillis, callback, null), 2);
  }
}
