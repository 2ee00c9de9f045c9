/*
 * Connects the candidate text size seek bar to the stored preference and to the settings
 * activity's layout; only progress changes do work, and the touch start and stop callbacks are
 * empty.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.content.Context
import android.os.Looper
import android.widget.SeekBar
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.DispatchRunnable

/**
 * 字号级别 [SeekBar] 进度变化：级别改变时持久化并在主线程执行 [DispatchRunnable]，然后回调 [UiLayoutSettingsActivity.applyTextLayout]。
 */
class UiLayoutSeekBarListener(private val activity: UiLayoutSettingsActivity) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    // Progress is clamped to the seven levels 0 to 6, so progress 9 stores level 6.
    val level = progress.coerceIn(0, 6)
    val prev = AppPreferences.getCandidateTextSizeLevel(activity)
    // A level is written and dispatched only when it changes, so repeated callbacks with the same
    // level cause no writes.
    if (prev != level) {
      AppPreferences.cachedCandidateTextSizeLevel = level
      activity.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE).edit()
        .putInt("candidate_text_size_level", level).apply()
      val notifyTask = DispatchRunnable(0)
      if (Looper.myLooper() == Looper.getMainLooper()) {
        notifyTask.run()
      } else {
        AppPreferences.mainHandler.post(notifyTask)
      }
    }
    // Runs on every callback with the unclamped progress, whether or not the level changed.
    activity.applyTextLayout(progress)
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {
  }

  override fun onStopTrackingTouch(seekBar: SeekBar) {
  }
}
