/*
 * Builds the lab features settings screen. onCreate inflates the layout, looks up four required
 * child views, wraps them into binding and throws if any view is absent. The theme row opens
 * ThemePreviewActivity. The minimal-input row is a switch: toggling it runs
 * toggleVoiceMinimalInput, which stores the flipped value and calls updateMinimalInputRow to
 * redraw the row from it.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.EdgeToEdgeHelper
import rowbinder.SettingRowBinder
import settingrow.ActivityListener
import shared.KeepAliveService
import titlebar.IncludedLayoutBinding
import androidx.viewbinding.ViewBindings

class LabActivity : BaseActivity() {

  /**
   * Assigned in onCreate; updateMinimalInputRow reads it, so that method must not run before
   * onCreate has set it.
   */
  lateinit var binding: KeepAliveService

  override fun getPageName(): String = "about_lab_features"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val view = layoutInflater.inflate(R.layout.activity_lab, null, false)
    // 逐个绑定布局中的子视图，缺失任一视图时抛出异常
    var missingId = R.id.lab_theme_row
    val themeRowView: View? = ViewBindings.findChildViewById<View>(view, R.id.lab_theme_row)
    if (themeRowView != null) {
      val themeRow = ActivityListener.bind(themeRowView)
      missingId = R.id.lab_minimal_input_row
      val minimalInputRowView: View? = ViewBindings.findChildViewById<View>(view, R.id.lab_minimal_input_row)
      if (minimalInputRowView != null) {
        val minimalInputRow = ActivityListener.bind(minimalInputRowView)
        missingId = R.id.settings_scroll_view
        val scrollView = ViewBindings.findChildViewById<ScrollView>(view, R.id.settings_scroll_view)
        if (scrollView != null) {
          missingId = R.id.title_bar
          val titleBarView: View? = ViewBindings.findChildViewById<View>(view, R.id.title_bar)
          if (titleBarView != null) {
            val titleBar = IncludedLayoutBinding.bind(titleBarView)
            val layout = view as LinearLayout
            // Slots second to fifth hold the theme row, minimal-input row, scroll view and title
            // bar in that order, and the casts below rely on that order.
            binding = KeepAliveService(layout, themeRow, minimalInputRow, scrollView, titleBar, 17)
            setContentView(layout)
            EdgeToEdgeHelper.addSystemBarsPadding(binding.fourth as ScrollView)

            (binding.fifth as IncludedLayoutBinding).backButton.setOnClickListener(LabClickListener(this, 0))
            (binding.fifth as IncludedLayoutBinding).titleView.text = getString(R.string.settings_lab_features)

            ((binding.third as ActivityListener).root as LinearLayout).setOnClickListener(LabClickListener(this, 1))
            // Draws the switch row once from the stored value; later redraws come from
            // toggleVoiceMinimalInput.
            updateMinimalInputRow()

            SettingRowBinder.bindArrowRow(
              (binding.second as ActivityListener).root as LinearLayout,
              null,
              getString(R.string.theme_settings_title),
              onClickListener = {
                startActivity(Intent(this, ThemePreviewActivity::class.java))
              }
            )
            return
          }
        }
      }
    }
    // Reached only when a lookup failed; the resource name of missingId goes into the exception
    // message.
    val resourceName = view.resources.getResourceName(missingId)
    throw NullPointerException("Missing required view with ID: " + resourceName)
  }

  fun toggleVoiceMinimalInput() {
    val prefs = getSharedPreferences("app_setting_prefs", MODE_PRIVATE)
    val current = AppPreferences.isVoiceMinimalInputEnabled(this)
    val newValue = !current
    // 检测「开」事件：当前为关、操作后将变为开。关→开 时将上次的极简输入形态重置为气泡。
    val isEnableEvent = !current && !AppPreferences.isVoiceMinimalInputEnabled(this)
    val editor = prefs.edit()
        .putBoolean("voice_minimal_input_enabled", newValue)
    // True only when the setting goes from off to on. If current is false, newValue is true and
    // the last form is reset to bubble; if current is true, newValue is false and nothing is
    // reset.
    if (isEnableEvent) {
      editor.putBoolean("voice_minimal_last_form_bubble", true)
      AppPreferences.cachedVoiceMinimalLastFormBubble = true
      Logger.i("AppPreferences", "voiceMinimalInput: from=false to=true reason=enable_reset")
    }
    // The cached value is set before apply writes to disk in the background, and before
    // updateMinimalInputRow reads the setting back to redraw the switch.
    AppPreferences.cachedVoiceMinimalInputEnabled = newValue
    editor.apply()
    updateMinimalInputRow()
  }

  fun updateMinimalInputRow() {
    val enabled = AppPreferences.isVoiceMinimalInputEnabled(this)
    SettingRowBinder.bindSwitchRow(
      (binding.third as ActivityListener).root as LinearLayout,
      null,
      getString(R.string.about_lab_feature_voice_minimal_input),
      enabled,
      getString(R.string.about_lab_feature_voice_minimal_input_desc),
      R.string.about_lab_feature_voice_minimal_input_on,
      R.string.about_lab_feature_voice_minimal_input_off,
      onSwitchChanged = { toggleVoiceMinimalInput() }
    )
  }
}
