/*
 * Supplies the login SDK's app settings by overriding DefaultTaobaoAppProvider hooks. Most hooks
 * return fixed values: the site id, feature switches and the resource ids for the cancel and main
 * buttons. Only getAuthSDKInfo and getCurrentLanguage read state, and both go through the
 * inherited context: the first reads Security Guard's static data store, the second reads the
 * language stored by LocaleManager.
 */
package com.velriria.funaudio.cosyvoice

import android.util.Log
import com.alibaba.wireless.security.open.SecException
import com.alibaba.wireless.security.open.SecurityGuardManager
import com.taobao.login4android.login.DefaultTaobaoAppProvider
import java.util.Locale

class AuthDataProvider : DefaultTaobaoAppProvider() {
    override fun getSite() = 122

    // Reads the auth SDK info from the Security Guard static data store; empty if unavailable.
    override fun getAuthSDKInfo(): String {
        // Stays empty when the manager, the data store or the stored value is null, so callers get
        // "" rather than null.
        var ret = ""
        try {
            val securityGuardManager = SecurityGuardManager.getInstance(context)
            if (securityGuardManager != null) {
                val staticDataStoreComp =
                    securityGuardManager.staticDataStoreComp
                if (staticDataStoreComp != null) {
                    val customInfo = staticDataStoreComp.getExtraData(
                        "auth_sdk_info",
                        ""
                    )
                    if (customInfo != null) {
                        ret = customInfo
                    }
                }
            }
        } catch (e: SecException) {
            // Only SecException is caught and logged; any other exception reaches the SDK.
            Log.e(
                "MyDataProvider",
                "Failed to get auth SDK info, error code: ${e.errorCode}",
                e
            )
        }
        return ret
    }

    // Uses the IME's own selected language instead of the phone locale.
    override fun getCurrentLanguage(): Locale {
        // On first use getSavedLanguage also saves a default language and notifies LocaleManager
        // listeners.
        return LocaleManager.toLocale(LocaleManager.getSavedLanguage(context))
    }

    override fun useNewMtopApi(): Boolean {
        return true
    }

    override fun hideLoadingWhenSuccess(): Boolean {
        return true
    }

    override fun getMaxHistoryAccount(): Int {
        return 0
    }

    override fun supportPwdLogin(): Boolean {
        // Password login is off while one-key login and registration are on, and SMS login is
        // preferred.
        return false
    }

    override fun supportOneKeyRegister(): Boolean {
        return true
    }

    override fun supportOneKeyLogin(): Boolean {
        return true
    }

    override fun getCancelBtnTextColor(): Int {
        return R.color.login_cancel_button_text
    }

    override fun getCancelBtnDrawable(): Int {
        return R.drawable.ut_login_back
    }

    override fun getBtnTextColor(): Int {
        return R.color.brand_button_text
    }

    override fun getBtnDrawable(): Int {
        return R.drawable.ut_login_btn_enable
    }

    override fun alwaysSMSLoginPriority(): Boolean {
        return true
    }
}
