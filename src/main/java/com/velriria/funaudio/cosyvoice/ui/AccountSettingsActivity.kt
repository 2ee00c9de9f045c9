/*
 * Shows the account settings page, with a bound-phone row filled from the login library's phone
 * number and a delete-account row whose action goes to a handler object. A state listener is added
 * to AccountManager in onResume and removed in onPause and again in onDestroy, so it stays
 * registered only while the page is resumed. onResume also refreshes the phone row, so on first
 * launch that row is bound twice.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import callbacks.DeletionLinkResultListener
import com.taobao.login4android.Login
import com.velriria.funaudio.cosyvoice.AccountDisplay
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.R
import settings.SettingRow

class AccountSettingsActivity : BaseActivity() {

    private val accountStateListener = AccountStateListener(this, 3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before the content view is set, under the key request_account_deletion_link.
        // It is tied to this activity as lifecycle owner, so results are delivered only while the
        // activity is at least started.
        supportFragmentManager.setFragmentResultListener(
            "request_account_deletion_link",
            this,
            DeletionLinkResultListener(11)
        )
        setContentView(R.layout.activity_account_settings)

        // Setup back button
        val header = findViewById<View>(R.id.header)
        header.findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            finish()
        }
        header.findViewById<TextView>(R.id.header_title).text = getString(R.string.setting_account)

        updatePhoneDisplay()

        // Setup deleteAccount row
        SettingRow.bind(
            findViewById(R.id.row_delete_account),
            null,
            getString(R.string.setting_delete_account),
            null,
            SettingsActionFunction(0, this)
        )
    }

    override fun onDestroy() {
        AccountManager.removeStateChangeListener(accountStateListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        AccountManager.addStateChangeListener(accountStateListener)
        updatePhoneDisplay()
    }

    override fun onPause() {
        AccountManager.removeStateChangeListener(accountStateListener)
        super.onPause()
    }

    fun updatePhoneDisplay() {
        // A missing phone number becomes an empty string, so the row shows a blank value rather
        // than null.
        val phone = Login.getLoginPhone() ?: ""
        val display = AccountDisplay(phone)
        val row = findViewById<View>(R.id.row_bind_phone)
        SettingRow.bind(
            row,
            null,
            getString(R.string.setting_bind_phone),
            phone,
            null
        )
        // The long-click handler is replaced each time this method runs, with an AccountDisplay
        // built from the current phone value.
        row.setOnLongClickListener(MultiLongClickListener(0, this, display))
    }
}
