package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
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
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.FragmentSettingsBinding
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设置页（主界面的设置 tab）：用户卡片、输入与剪贴板开关、清空用户词典、邀请入口、退出登录。
 * Each switch row redraws from the stored value, never from the switch's own state.
 */
class SettingsFragment : BaseFragment() {

    /** Null outside the view lifecycle; posted tasks check it. */
    var binding: FragmentSettingsBinding? = null
        private set

    private val accountListener = SettingsAccountStateListener(this)

    override fun getPageName(): String = "settings"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentSettingsBinding.inflate(inflater, container, false)
        binding = b
        b.rowAutoHotword.setOnClickListener(SettingsClickListener(this, 0))
        b.rowRoundMerge.setOnClickListener(SettingsClickListener(this, 1))
        b.rowEnterSend.setOnClickListener(SettingsClickListener(this, 2))
        b.rowClearUserDict.setOnClickListener(SettingsClickListener(this, 3))
        b.rowClipboardSync.setOnClickListener(SettingsClickListener(this, 8))
        b.rowClipboardTopbar.setOnClickListener(SettingsClickListener(this, 9))
        b.rowAutoSpace.setOnClickListener(SettingsClickListener(this, 10))
        b.rowAbout.setOnClickListener { startActivity(android.content.Intent(requireContext(), com.velriria.funaudio.cosyvoice.ui.AboutActivity::class.java)) }
        b.rowLogout.setOnClickListener { showLogoutConfirm() }
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        AccountManager.addStateChangeListener(accountListener)
        refreshUserCard()
        refreshAutoHotwordItem()
        refreshHistoryRoundMergeItem()
        refreshEnterKeySendItem()
        refreshClipboardHistoryItem()
        refreshAutoSpaceItem()
        view.post(SettingsTask(this, 0))
    }

    override fun onDestroyView() {
        AccountManager.removeStateChangeListener(accountListener)
        binding = null
        super.onDestroyView()
    }

    /** Name and tag from the account core; the logout row only while signed in. */
    fun refreshUserCard() {
        val b = binding ?: return
        val signedIn = AccountManager.getState() == AccountManager.AccountState.AUTHENTICATED
        val user = AccountManager.getUserInfo()
        b.tvUserName.text = if (signedIn) user?.optString("nickname")?.ifEmpty { null }
            ?: user?.optString("userId") else getString(R.string.settings_user_not_signed_in)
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
        binding?.switchAutoHotword?.isChecked = HotwordManager.isAutoHotwordUserEnabled()
    }

    fun refreshHistoryRoundMergeItem() {
        binding?.switchRoundMerge?.isChecked = HistoryManager.isHistoryRoundMergeUserEnabled()
    }

    fun toggleEnterKeySend() {
        val context = requireContext()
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

    /**
     * Either way the change needs a confirmation: turning off also clears the stored history
     * (result 1), turning on starts storing what is copied (result 2).
     */
    fun showClipboardToggleConfirm() {
        val turnOff = ClipboardHistoryManager.isSyncEnabled(requireContext())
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
        hideUnusedRow()
    }

    fun toggleClipboardTopbarEntry() {
        val context = requireContext()
        AppPreferences.setClipboardTopbarEntryEnabled(context, !ClipboardHistoryManager.isTopbarEntryEnabled(context))
        refreshClipboardHistoryItem()
    }

    /** The topbar entry opens the clipboard history, so its row shows only while sync is on. */
    fun hideUnusedRow() {
        binding?.rowClipboardTopbar?.visibility =
            if (ClipboardHistoryManager.isSyncEnabled(requireContext())) View.VISIBLE else View.GONE
    }

    private fun showLogoutConfirm() {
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
    withContext(Dispatchers.IO) { KeyboardEngine.clearUserDict() }
    ToastUtils.showResourceText(context, R.string.settings_clear_user_dict_done, ToastUtils.Style.SUCCESS)
}
