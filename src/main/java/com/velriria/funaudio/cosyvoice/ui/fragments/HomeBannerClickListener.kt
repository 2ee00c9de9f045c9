/*
 * Runs the action for one home-screen entry, chosen by the type value the listener was built with:
 * a usage-stats query, a jump to the daily-review or hot-words tab, dismissing or opening the
 * announcement, picking an audio file, opening Wi-Fi settings, or setting up the input method.
 * Every branch works through the HomeFragment passed in, using its binding, upload launcher,
 * keyboardRequested flag and host activity. Any type value without its own case falls into the
 * hot-words branch. The two tab-jump branches act only when the host is a MainActivity whose
 * tabHome is non-null. They then close open dialog fragments, switch the fragment, update the tab
 * highlight, and finally call into the target fragment, in that order.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.BuildInfo
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.StatsManager
import com.velriria.funaudio.cosyvoice.selretra.AudioMimeTypes
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.WebViewActivity
import app.support.InputMethodUtils

/**
 * 首页卡片与入口按钮共用的点击监听器, type 区分点击的入口.
 */
class HomeBannerClickListener(
    private val fragment: HomeFragment,
    private val type: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val fragment = fragment
        when (type) {
            // 今日使用情况
            6 -> {
                // The stats replace the offline placeholder before the query starts, and the result
                // is handled in the view lifecycle scope.
                if (fragment.isNetworkAvailable()) {
                    // The binding is asserted non-null, so this branch needs the fragment's view
                    // to still exist when the click arrives.
                    val binding = fragment.binding!!
                    binding.layoutStatsOffline.visibility = View.GONE
                    binding.layoutStats.visibility = View.VISIBLE
                    StatsManager.queryUsageAsync(
                        FragmentResultHandler(
                            0, fragment.viewLifecycleOwner.lifecycleScope, fragment
                        )
                    )
                }
            }

            // 每日复习入口: 跳转历史 Tab 的每日复习模块
            0 -> {
                // The click is tracked before the activity check, so it is recorded even when no
                // navigation follows.
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "home_banner_review"),
                    Stat.Priority.LOW
                )
                val activity = fragment.activity as? com.velriria.funaudio.cosyvoice.ui.MainActivity
                if (activity != null && activity.tabHome != null) {
                    // Dialogs are dismissed first so the tab switch is not hidden behind a dialog
                    // left open on the home tab.
                    com.velriria.funaudio.cosyvoice.ui.MainActivity.dismissDialogFragments(activity.supportFragmentManager)
                    activity.switchFragment(activity.historyFragment)
                    activity.updateTabSelection(activity.tabHistory, activity.tabs)
                    val historyFragment = activity.historyFragment
                    // If the history fragment has no view yet, the tab has already been switched
                    // but the daily-review module is not selected.
                    if (historyFragment.binding == null) return
                    historyFragment.switchModule(HistoryFragment.ModuleTab.DAILY_REVIEW)
                }
            }

            // 关闭公告
            5 -> {
                val context = fragment.requireContext()
                // The dismissed flag is saved before updateAnnouncement runs, so the refresh reads
                // the new preference.
                com.velriria.funaudio.cosyvoice.AppPreferences.setHomeAnnouncementDismissed(
                    context,
                    true
                )
                fragment.updateAnnouncement()
            }

            // 上传音频
            2 -> {
                // The intent type below accepts any audio, while this list passed as
                // EXTRA_MIME_TYPES narrows what pickers that honour it will show.
                val mimeTypes = AudioMimeTypes.SUPPORTED_MIME_TYPES
                val uploadLauncher = fragment.uploadLauncher
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "home_banner_upload"),
                    Stat.Priority.LOW
                )
                val logTag = "HomeFragment"
                // OPEN_DOCUMENT is tried first. If no activity handles it, the same filters are
                // retried with GET_CONTENT. If that also fails, the error is logged and an error
                // toast is shown, and nothing is launched.
                try {
                    val buildDocumentPickerIntent = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
                        .apply {
                            addCategory(android.content.Intent.CATEGORY_OPENABLE)
                            // Inside apply, the receiver is the Intent, so this sets the intent's
                            // MIME type and not the listener's type field.
                            type = "audio/*"
                            putExtra(android.content.Intent.EXTRA_MIME_TYPES, mimeTypes)
                        }
                    uploadLauncher.launch(buildDocumentPickerIntent)
                } catch (err: ActivityNotFoundException) {
                    Logger.w(
                        logTag,
                        "openUploadPicker OPEN_DOCUMENT unavailable cause=no_documents_ui, fallback to GET_CONTENT"
                    )
                    try {
                        val buildGetContentIntent = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).apply {
                            addCategory(android.content.Intent.CATEGORY_OPENABLE)
                            type = "audio/*"
                            putExtra(android.content.Intent.EXTRA_MIME_TYPES, mimeTypes)
                        }
                        uploadLauncher.launch(buildGetContentIntent)
                    } catch (fallbackErr: ActivityNotFoundException) {
                        Logger.w(
                            logTag,
                            "openUploadPicker failed cause=no_picker_app msg=${fallbackErr.message}"
                        )
                        ToastUtils.showResourceText(
                            fragment.requireContext(),
                            R.string.toast_upload_picker_unavailable,
                            style = ToastUtils.Style.ERROR
                        )
                    }
                }
            }

            // 打开 Wi-Fi 设置
            1 -> {
                // Opens the system Wi-Fi settings screen directly, and no click event is tracked
                // for this entry.
                fragment.startActivity(
                    Intent(Settings.ACTION_WIFI_SETTINGS)
                )
            }

            // 切换输入法
            3 -> {
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "home_feature_demo_switch_ime"),
                    Stat.Priority.LOW
                )
                val context = fragment.requireContext()
                // An input method that is not enabled goes to the in-app setup screen. Otherwise
                // the system input-method picker is shown.
                if (!InputMethodUtils.isInputMethodEnabled(context)) {
                    val logTag = "HomeFragment"
                    Logger.i(logTag, "openInputMethodSetup: ime not enabled, launch InputMethodSetupActivity")
                    fragment.startActivity(
                        android.content.Intent(
                            context,
                            com.velriria.funaudio.cosyvoice.ui.InputMethodSetupActivity::class.java
                        )
                    )
                } else {
                    val imm = context.getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE
                    ) as? android.view.inputmethod.InputMethodManager
                    if (imm == null) {
                        val logTag = "HomeFragment"
                        Logger.e(logTag, "openInputMethodSetup: InputMethodManager unavailable, skip ime picker")
                        // This return leaves onClick, so neither the picker nor the toast appears.
                        return
                    }
                    val logTag = "HomeFragment"
                    Logger.i(logTag, "openInputMethodSetup: ime enabled but not selected, show system ime picker")
                    // The permission_request event is sent only while the fragment's
                    // keyboardRequested flag is false. Setting the flag stops repeat events on
                    // later clicks for as long as it stays true.
                    if (!fragment.keyboardRequested) {
                        Stat.track(
                            "permission_request",
                            102,
                            mapOf("permission" to "keyboard", "source" to "homepage"),
                            Stat.Priority.LOW
                        )
                        fragment.keyboardRequested = true
                    }
                    imm.showInputMethodPicker()
                    // The toast text takes the localized tab_ime label as its format argument.
                    ToastUtils.showMessage(
                        context,
                        fragment.getString(
                            R.string.toast_switch_to_cosy_ime,
                            fragment.getString(R.string.tab_ime)
                        )
                    )
                }
            }

            // 公告详情页
            4 -> {
                val intent = Intent(fragment.requireContext(), WebViewActivity::class.java)
                // The page address is chosen by BuildInfo.isProductionENV, and it is passed with
                // the title under the extra_url and extra_title keys.
                intent.putExtra(
                    "extra_url",
                    if (BuildInfo.isProductionENV)
                        "https://market.example/app/voice-app/website/flow/notice.html"
                    else
                        "https://market-staging.example/app/voice-app/website/flow/notice.html"
                )
                intent.putExtra("extra_title", fragment.getString(R.string.home_announcement_title))
                fragment.startActivity(intent)
            }

            // 热词入口
            else -> {
                // Any type not matched above, not only the hot-words entry, runs this branch.
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "home_banner_hot_words"),
                    Stat.Priority.LOW
                )
                val activity = fragment.activity as? com.velriria.funaudio.cosyvoice.ui.MainActivity
                if (activity != null && activity.tabHome != null) {
                    com.velriria.funaudio.cosyvoice.ui.MainActivity.dismissDialogFragments(activity.supportFragmentManager)
                    activity.switchFragment(activity.hotWordsFragment)
                    activity.updateTabSelection(activity.tabHotWords, activity.tabs)
                    // Hot words are loaded after the fragment and tab switch, so the list is
                    // requested for the screen now showing.
                    activity.hotWordsFragment.loadHotwords()
                }
            }
        }
    }
}
