package com.velriria.funaudio.cosyvoice.ui;

import android.content.Context;

import com.velriria.funaudio.cosyvoice.RunState;
import com.velriria.funaudio.cosyvoice.Sample;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * 按 mode 分派的回调：0 为 DebugSettingsActivity 生成第 N 条记录的文案
 * （无记录时为 “N. —”），其它为键盘数值输入回调。
 * Build copy: mode 0 (the debug screen's sample lines) is joined; the full file is in src/pending.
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
    Integer number = (Integer) value;
    int index = number;
    // The number is 1-based; getOrNull gives null past either end, e.g. 0 or size+1.
    Sample sample = (Sample) CollectionsKt.getOrNull(((RunState) target).getSamples(), index - 1);
    if (sample != null) {
      DebugSettingsActivity activity = (DebugSettingsActivity) context;
      String statusText = activity.getStatusText(sample.getOutcome());
      Integer code = sample.getCode();
      // A missing code is shown as the text "null" and not left blank.
      String codeText = code != null ? code.toString() : "null";
      return activity.getString(2131887206, number, statusText, sample.getElapsedMs(), sample.getCoreElapsedMs(), codeText);
    }
    return index + ". \u2014";
  }
}
