/*
 * Applies a log-level Spinner selection to the global Logger. The selected position is mapped to a
 * LogLevelItem, then to the first Logger.Level with a matching priority.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.view.View;
import android.widget.AdapterView;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * “日志级别”Spinner 选中回调：按位置取日志级别项，找到对应的 Logger.Level 并设置；
 * ignoreSpinnerEvent 为真时整体跳过。
 */
public final class LogLevelSelectedListener implements AdapterView.OnItemSelectedListener {
  public final DebugSettingsActivity activity;

  public LogLevelSelectedListener(DebugSettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemSelected(AdapterView parent, View view, int position, long id) {
    DebugSettingsActivity activity = this.activity;
    // While the activity sets this flag, selections change nothing.
    if (activity.ignoreSpinnerEvent) {
      return;
    }
    // The position indexes directly into the activity's logLevels list, so the list order must
    // match the Spinner's items.
    LogLevelItem item = (LogLevelItem) ((List) activity.logLevels.getValue()).get(position);
    Logger logger = Logger.INSTANCE;
    logger.i("DebugSettingsActivity", "set log level: " + item.level);
    // A linear search: the first Level whose priority equals item.level is applied. For example,
    // item.level 4 selects the Level with priority 4.
    for (Logger.Level level : Logger.Level.getEntries()) {
      if (level.priority == item.level) {
        logger.setLevel(level);
        return;
      }
    }
    // Reached only when no Level has that priority, so the list may hold only priorities that
    // Logger.Level defines.
    throw new NoSuchElementException("Collection contains no element matching the predicate.");
  }

  @Override
  public void onNothingSelected(AdapterView parent) {
  }
}
