/*
 * Builds the settings screen, wiring each row to a SettingsClickListener kind, an option sheet or
 * another activity, and draws every value from its store through the refresh methods. Option
 * sheets are shown on the child manager and report back there to SettingsDialogResultListener kind
 * 4. The clipboard and logout confirmations are shown on the parent manager, each with its own key
 * and kind. The account listener and the result listeners live from onViewCreated to
 * onDestroyView, and every refresh does nothing while binding is null.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.ClipboardHistoryManager
import com.velriria.funaudio.cosyvoice.HistoryManager
import com.velriria.funaudio.cosyvoice.HotwordManager
import com.velriria.funaudio.cosyvoice.KeyboardEngine
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.FragmentSettingsBinding
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.FeedbackActivity
import com.velriria.funaudio.cosyvoice.ui.activities.KeyEffectSettingsActivity
import com.velriria.funaudio.cosyvoice.ui.activities.LabActivity
import com.velriria.funaudio.cosyvoice.ui.activities.UiLayoutSettingsActivity
import haptics.HapticState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设置页（主界面的设置 tab）：用户卡片、输入与剪贴板开关、语言与输入选项、清空用户词典、邀请入口、退出登录。
 * Each switch row redraws from the stored value, never from the switch's own state.
 */
class SettingsFragment : BaseFragment() {

    /** Null outside the view lifecycle; posted tasks check it. */
    var binding: FragmentSettingsBinding? = null
        /**
         * Only this fragment assigns it; listeners and tasks outside it may only read it.
         */
        private set

    /**
     * A single instance, so onDestroyView removes the same listener that onViewCreated added.
     */
    private val accountListener = SettingsAccountStateListener(this)

    override fun getPageName(): String = "settings"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentSettingsBinding.inflate(inflater, container, false)
        binding = b
        // The kind numbers do not follow row order: 0 to 3 and 8 to 10 serve the toggle and
        // dictionary rows, 4 to 7 the option rows, and 11 the invite entry.
        b.rowAutoHotword.setOnClickListener(SettingsClickListener(this, 0))
        b.rowRoundMerge.setOnClickListener(SettingsClickListener(this, 1))
        b.rowEnterSend.setOnClickListener(SettingsClickListener(this, 2))
        b.rowClearUserDict.setOnClickListener(SettingsClickListener(this, 3))
        b.rowClipboardSync.setOnClickListener(SettingsClickListener(this, 8))
        b.rowClipboardTopbar.setOnClickListener(SettingsClickListener(this, 9))
        b.rowAutoSpace.setOnClickListener(SettingsClickListener(this, 10))
        b.rowLanguage.setOnClickListener(SettingsClickListener(this, 4))
        b.rowTranslationLanguage.setOnClickListener(SettingsClickListener(this, 5))
        b.rowPunctuation.setOnClickListener(SettingsClickListener(this, 6))
        // Sheets go on the child manager, the same one the result listeners in onViewCreated are
        // registered on.
        b.rowPolishLevel.setOnClickListener { PolishLevelSettingSheetFragment().show(childFragmentManager, "polish_level_sheet") }
        b.rowAsrInputLanguage.setOnClickListener {
            ASRInputLanguageSheetFragment().show(childFragmentManager, "asr_input_language_sheet")
        }
        b.rowKeyboardVibration.setOnClickListener {
            KeyboardVibrationSettingSheetFragment().show(childFragmentManager, "keyboard_vibration_sheet")
        }
        b.rowPinyinDisplay.setOnClickListener { PinyinDisplaySettingSheetFragment().show(childFragmentManager, "pinyin_display_sheet") }
        b.rowKeyboardLayout.setOnClickListener(SettingsClickListener(this, 7))
        // These rows open separate activities and expect no result back.
        b.rowKeyEffect.setOnClickListener { startActivity(Intent(requireContext(), KeyEffectSettingsActivity::class.java)) }
        b.rowUiLayout.setOnClickListener { startActivity(Intent(requireContext(), UiLayoutSettingsActivity::class.java)) }
        b.rowAbout.setOnClickListener { startActivity(android.content.Intent(requireContext(), com.velriria.funaudio.cosyvoice.ui.AboutActivity::class.java)) }
        b.rowLab.setOnClickListener { startActivity(Intent(requireContext(), LabActivity::class.java)) }
        b.rowFeedback.setOnClickListener { startActivity(Intent(requireContext(), FeedbackActivity::class.java)) }
        b.tvInviteEntry.setOnClickListener(SettingsClickListener(this, 11))
        // Signed out, the card goes through the main screen's login gate again, as a logout does: a new
        // main-screen entry is what lets a flow start after a cancelled or failed one.
        b.userCard.setOnClickListener {
            if (AccountManager.getState() != AccountManager.AccountState.AUTHENTICATED) requireActivity().recreate()
            else startActivity(Intent(requireContext(), com.velriria.funaudio.cosyvoice.ui.AccountSettingsActivity::class.java))
        }
        b.rowLogout.setOnClickListener { showLogoutConfirm() }
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Removed again in onDestroyView, so the listener never outlives the view's binding.
        AccountManager.addStateChangeListener(accountListener)
        refreshUserCard()
        refreshAutoHotwordItem()
        refreshHistoryRoundMergeItem()
        refreshEnterKeySendItem()
        refreshClipboardHistoryItem()
        refreshAutoSpaceItem()
        refreshInputModeItem()
        // Each option sheet reports its change on this fragment's child manager.
        for (key in listOf("request_translation_language", "request_punctuation", "request_polish_level",
            "request_keyboard_vibration", "request_pinyin_display", ASRInputLanguageSheetFragment.RESULT_KEY)) {
            // All six keys share one listener of kind 4, registered per view, so results are
            // dropped once the view is gone.
            childFragmentManager.setFragmentResultListener(key, viewLifecycleOwner, SettingsDialogResultListener(this, 4))
        }
        // view.post runs the task later from the view's message queue, after onViewCreated has
        // returned.
        view.post(SettingsTask(this, 0))
    }

    override fun onDestroyView() {
        // The listener is removed before binding is cleared, and both happen before super.
        AccountManager.removeStateChangeListener(accountListener)
        binding = null
        super.onDestroyView()
    }

    /** Name and tag from the account core; the logout row only while signed in. */
    fun refreshUserCard() {
        val b = binding ?: return
        // Example: signed in with an empty nickname, the card shows the userId; signed out, it
        // shows the not-signed-in text whatever the user info holds.
        val signedIn = AccountManager.getState() == AccountManager.AccountState.AUTHENTICATED
        val user = AccountManager.getUserInfo()
        b.tvUserName.text = if (signedIn) user?.optString("nickname")?.ifEmpty { null }
            ?: user?.optString("userId") else getString(R.string.settings_user_not_signed_in)
        // GONE rather than INVISIBLE, so the row takes no space when signed out.
        b.rowLogout.visibility = if (signedIn) View.VISIBLE else View.GONE
        refreshUserTypeTag()
    }

    fun refreshUserTypeTag() {
        val b = binding ?: return
        b.tvUserTag.setText(
            if (AccountManager.getState() == AccountManager.AccountState.AUTHENTICATED) R.string.settings_user_tag_account
            else R.string.settings_user_tag_guest
        )
    }

    fun refreshAutoHotwordItem() {
        // Reads the manager's user setting, so the switch matches the store even after a tap has
        // changed its checked state.
        binding?.switchAutoHotword?.isChecked = HotwordManager.isAutoHotwordUserEnabled()
    }

    fun refreshHistoryRoundMergeItem() {
        binding?.switchRoundMerge?.isChecked = HistoryManager.isHistoryRoundMergeUserEnabled()
    }

    fun toggleEnterKeySend() {
        val context = requireContext()
        // The new value is the stored one flipped, not the switch's checked state, and the row
        // then redraws from the store.
        AppPreferences.setEnterKeySendEnabled(context, !AppPreferences.isEnterKeySendEnabled(context))
        refreshEnterKeySendItem()
    }

    private fun refreshEnterKeySendItem() {
        binding?.switchEnterSend?.isChecked = AppPreferences.isEnterKeySendEnabled(requireContext())
    }

    fun toggleAutoSpace() {
        val context = requireContext()
        AppPreferences.setKeyboardAutoSpaceEnabled(context, !AppPreferences.isKeyboardAutoSpaceEnabled(context))
        refreshAutoSpaceItem()
    }

    private fun refreshAutoSpaceItem() {
        binding?.switchAutoSpace?.isChecked = AppPreferences.isKeyboardAutoSpaceEnabled(requireContext())
    }

    /** The rows that open option sheets show the stored choice, named as the sheets name it. */
    fun refreshInputModeItem() {
        // Unknown stored values fall back to a default label: smart punctuation, standard polish,
        // all ASR languages, and lang_zh_title for the app language.
        val b = binding ?: return
        val context = requireContext()
        b.tvLanguageValue.text = languageLabel(LocaleManager.getSavedLanguage(context))
        b.tvTranslationLanguageValue.setText(AppPreferences.getTranslationLanguage(context).labelRes)
        b.tvPunctuationValue.setText(
            when (AppPreferences.getPunctuationMode(context)) {
                AppPreferences.PunctuationMode.SPACE -> R.string.punctuation_space
                AppPreferences.PunctuationMode.NO_END -> R.string.punctuation_no_end
                else -> R.string.punctuation_smart
            }
        )
        b.tvPolishLevelValue.setText(
            when (AppPreferences.getPolishLevel(context)) {
                AppPreferences.PolishLevel.LIGHT -> R.string.polish_level_light
                AppPreferences.PolishLevel.HEAVY -> R.string.polish_level_aggressive
                else -> R.string.polish_level_standard
            }
        )
        b.tvAsrInputLanguageValue.setText(
            when (ASRInputLanguageSheetFragment.getStoredLanguage(context)) {
                "ja" -> R.string.asr_input_language_ja
                "ko" -> R.string.asr_input_language_ko
                else -> R.string.asr_input_language_all
            }
        )
        // Vibration reads HapticState.isHapticEnabled rather than AppPreferences.
        b.tvKeyboardVibrationValue.setText(
            if (HapticState.isHapticEnabled) R.string.home_keyboard_vibration_on_label else R.string.home_keyboard_vibration_off_label
        )
        // Any pinyin display value other than candidate shows the input label.
        b.tvPinyinDisplayValue.setText(
            if (AppPreferences.getPinyinDisplay(context) == "candidate") R.string.home_pinyin_display_candidate_label
            else R.string.home_pinyin_display_input_label
        )
    }

    /**
     * Example: zh_TW gives lang_zh_twn, while zh_CN or any other unlisted code gives
     * lang_zh_title.
     */
    private fun languageLabel(language: String): String = getString(
        when (language) {
            "zh_TW" -> R.string.lang_zh_twn
            "en" -> R.string.lang_ed_title
            "ja" -> R.string.lang_ja_title
            "ko" -> R.string.lang_ko_title
            else -> R.string.lang_zh_title
        }
    )

    /**
     * Either way the change needs a confirmation: turning off also clears the stored history
     * (result 1), turning on starts storing what is copied (result 2).
     */
    fun showClipboardToggleConfirm() {
        // The direction is fixed when the dialog opens: kind 1 if sync is on now, kind 2 if it is
        // off.
        val turnOff = ClipboardHistoryManager.isSyncEnabled(requireContext())
        // Registering again under the same key replaces the earlier listener, so only the kind of
        // the latest dialog applies.
        parentFragmentManager.setFragmentResultListener(
            "request_clipboard_sync", viewLifecycleOwner, SettingsDialogResultListener(this, if (turnOff) 1 else 2)
        )
        FragmentFactory.newConfirmDialog(
            title = getString(if (turnOff) R.string.settings_clipboard_off_title else R.string.settings_clipboard_on_title),
            message = getString(if (turnOff) R.string.settings_clipboard_off_message else R.string.settings_clipboard_on_message),
            confirmText = getString(if (turnOff) R.string.settings_clipboard_off_cta else R.string.settings_clipboard_on_cta),
            cancelText = getString(R.string.dialog_btn_cancel),
            requestKey = "request_clipboard_sync",
            style = if (turnOff) "warning" else "normal",
        ).show(parentFragmentManager, "confirm_clipboard_sync")
    }

    fun refreshClipboardHistoryItem() {
        binding?.switchClipboardSync?.isChecked = ClipboardHistoryManager.isSyncEnabled(requireContext())
        binding?.switchClipboardTopbar?.isChecked = ClipboardHistoryManager.isTopbarEntryEnabled(requireContext())
        // Runs after both switches are set, so the topbar row hides as soon as sync reads as off.
        hideUnusedRow()
    }

    fun toggleClipboardTopbarEntry() {
        val context = requireContext()
        // The flipped value is read through ClipboardHistoryManager but written through
        // AppPreferences, and then both switches redraw.
        AppPreferences.setClipboardTopbarEntryEnabled(context, !ClipboardHistoryManager.isTopbarEntryEnabled(context))
        refreshClipboardHistoryItem()
    }

    /** The topbar entry opens the clipboard history, so its row shows only while sync is on. */
    fun hideUnusedRow() {
        binding?.rowClipboardTopbar?.visibility =
            if (ClipboardHistoryManager.isSyncEnabled(requireContext())) View.VISIBLE else View.GONE
    }

    private fun showLogoutConfirm() {
        // The kind-3 listener is registered before the dialog shows and on the same parent
        // manager, so the confirm result reaches it.
        parentFragmentManager.setFragmentResultListener("request_logout", viewLifecycleOwner, SettingsDialogResultListener(this, 3))
        FragmentFactory.newConfirmDialog(
            title = getString(R.string.settings_logout_confirm_title),
            message = getString(R.string.settings_logout_confirm_message),
            confirmText = getString(R.string.settings_logout),
            cancelText = getString(R.string.dialog_btn_cancel),
            requestKey = "request_logout",
            style = "warning",
        ).show(parentFragmentManager, "confirm_logout")
    }
}

/** Clears the keyboard's user dictionary off the main thread, then tells the user. */
suspend fun onClearUserDictClickedTask(context: Context) {
    // The dictionary is cleared on the IO dispatcher; if that throws, the exception reaches the
    // caller and no toast appears.
    withContext(Dispatchers.IO) { KeyboardEngine.clearUserDict() }
    // withContext returns to the caller's dispatcher, so the toast is shown from there.
    ToastUtils.showResourceText(context, R.string.settings_clear_user_dict_done, ToastUtils.Style.SUCCESS)
}
