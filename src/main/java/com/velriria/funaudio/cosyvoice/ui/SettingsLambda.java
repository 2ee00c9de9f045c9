/*
 * Kotlin Function1 taking an Integer, with behavior picked by mode. Mode 0 formats the Nth latency
 * sample of a RunState for DebugSettingsActivity. Every other mode treats the number as a key from
 * a KeyboardView2 and queues it for the active input session on the editor's main thread. Both
 * paths return a value: a String in mode 0, and Unit otherwise.
 */
package com.velriria.funaudio.cosyvoice.ui;

import com.velriria.funaudio.cosyvoice.R;
import android.content.Context;

import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.InputConnectionTask;
import com.velriria.funaudio.cosyvoice.InputController;
import com.velriria.funaudio.cosyvoice.RunState;
import com.velriria.funaudio.cosyvoice.Sample;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardHost;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2;

import app.input.TextEditor;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import listeners.ActivityListener;

/**
 * 按 mode 分派的回调：0 为 DebugSettingsActivity 生成第 N 条记录的文案
 * （无记录时为 “N. —”），其它为键盘数值输入回调。
 */
public final class SettingsLambda implements Function1<Object, Object> {
  public final int mode;
  public final Object target;
  public final Context context;

  public SettingsLambda(Object target, Context context, int choosenMode) {
    mode = choosenMode;
    this.target = target;
    this.context = context;
  }

  @Override
  public final Object invoke(Object value) {
    Context context = this.context;
    Object target = this.target;
    int mode = this.mode;
    // The argument must be an Integer in every mode. Other types fail the cast.
    Integer number = (Integer) value;
    switch(mode) {
      case 0: {
        int index = number;
        // The number is 1-based. For example, 3 reads samples[2]; 0 or a number past the end gives
        // null and the placeholder text.
        Sample sample = (Sample) CollectionsKt.getOrNull(((RunState) target).getSamples(), index - 1);
        if (sample != null) {
          DebugSettingsActivity activity = (DebugSettingsActivity) context;
          String statusText = activity.getStatusText(sample.getOutcome());
          Integer code = sample.getCode();
          // A missing code is shown as the literal text "null".
          String codeText = code != null ? code.toString() : "null";
          return activity.getString(R.string.debug_latency_sample, number, statusText, sample.getElapsedMs(), sample.getCoreElapsedMs(), codeText);
        }
        return index + ". \u2014";
      }
      default: {
        int key = number;
        KeyboardView2 keyboardView = (KeyboardView2) target;
        // 数字状态下开启了上滑数字且未锁定时，不在这里处理
        if (keyboardView.numberState == 1) {
          if (AppPreferences.isSwipeUpNumberEnabled(context) && !keyboardView.swipeLocked) {
            return Unit.INSTANCE;
          }
        }
        KeyboardHost host = keyboardView.host;
        if (host != null) {
          // The host must be an ActivityListener whose service is the input method service, or
          // this cast throws.
          FunAudioInputMethodService service = (FunAudioInputMethodService) ((ActivityListener) host).service;
          // The delete snapshot is cleared before the key is sent.
          service.clearDeleteSnapshot();
          InputController session = service.inputSession;
          // Keys are sent only while a session exists and its delegate reports it as active.
          // Otherwise the key is dropped and Unit is still returned.
          if (session != null && session.delegate.isSessionActive()) {
            TextEditor editor = session.taskQueue;
            if (editor != null) {
              // The key is wrapped with action 2 and run through the editor's main-thread queue
              // rather than on the calling thread.
              editor.runOnMainThread(new InputConnectionTask(editor, key, 2));
            }
          }
        }
        return Unit.INSTANCE;
      }
    }
  }
}
