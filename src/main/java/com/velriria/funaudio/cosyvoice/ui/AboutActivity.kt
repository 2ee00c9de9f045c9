/*
 * Shows the app's about screen: a version row, link rows, a co-creation row, a debug row and two
 * footer texts with tappable spans. onCreate must run first because it inflates the binding and
 * fills every row; onResume then refreshes the version label, the debug row and the co-creation
 * row each time the screen returns. Each row gets an AboutActionFunction with its own index (0 for
 * debug, 1 to 8 for the others), and the footer spans get BeianLinkSpan indices 0 and 1.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.R
import databinding.HistoryFragmentBinding
import settings.SettingRow

/**
 * 关于页面
 */
class AboutActivity : BaseActivity() {
    /**
     * Assigned in onCreate; updateDebugRow and onResume read it without checking, so they rely on
     * onCreate having run, while updateCoCreationRow checks isInitialized first.
     */
    lateinit var binding: HistoryFragmentBinding

    /**
     * Stays "1.0.0" unless onCreate reads a non-null versionName from the package manager.
     */
    var versionName: String = "1.0.0"
    var tapCount = 0
    var lastTapTime = 0L
    var debugUnlocked = false
    /** Set while an update check started here is running. */
    var debugFlag = false
    val tapThreshold = 5
    val tapWindowMillis = 10_000L

    /**
     * Joins the version name with a fixed code and adds "_debug" in debug mode, e.g. "2.3.0" with
     * debug mode on gives "2.3.0(60080112)_debug".
     */
    fun getVersionLabel(): String {
        val versionCode = if (AppPreferences.isDebugMode(this)) "(60080112)_debug" else "(60080112)"
        return versionName + versionCode
    }

    /**
     * Starts WebViewActivity with the url and title in the "extra_url" and "extra_title" extras.
     */
    fun openWebPage(
        url: String,
        title: String,
    ) {
        val intent =
            Intent(this, WebViewActivity::class.java).apply {
                putExtra("extra_url", url)
                putExtra("extra_title", title)
            }
        startActivity(intent)
    }

    /**
     * Does nothing before the binding exists. When logged out the row is hidden and its text is
     * left as is; otherwise the row is shown and its value text reads on or off.
     */
    fun updateCoCreationRow() {
        if (::binding.isInitialized) {
            if (!CoCreationManager.isLoggedIn()) {
                binding.coCreationRow.root.visibility = View.GONE
                return
            }
            binding.coCreationRow.root.visibility = View.VISIBLE
            val valueView = binding.coCreationRow.root.findViewById<TextView>(R.id.valueText)
            valueView.text = if (CoCreationManager.isAnyEnabled()) {
                getString(R.string.profile_cocreation_on)
            } else {
                getString(R.string.profile_cocreation_off)
            }
        }
    }

    /**
     * Reads the preference on every call, so a change made elsewhere shows when onResume calls
     * this again.
     */
    fun updateDebugRow() {
        val debugMode = AppPreferences.isDebugMode(this)

        binding.debugRow.root.visibility = if (debugMode) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding =
            HistoryFragmentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.titleLayout.backButton.setOnClickListener(NavigationClickListener(this, 0))
        binding.titleLayout.titleText.text = getString(R.string.about_title)

        // 获取版本信息
        versionName = try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }

        // 初始化点击事件
        SettingRow.bind(
            root = binding.versionRow.root,
            iconColorRes = null,
            title = getString(R.string.about_version),
            value = getVersionLabel(),
            action = AboutActionFunction(this, 1),
        )
        // The version row reacts to a long press as well as the tap action passed to bind.
        binding.versionRow.root.setOnLongClickListener(AboutLongClickListener(this, 0))

        SettingRow.bind(
            root = binding.row2.root,
            iconColorRes = null,
            title = getString(R.string.settings_official_website),
            value = null,
            action = AboutActionFunction(this, 2),
        )

        SettingRow.bind(
            root = binding.row3.root,
            iconColorRes = null,
            title = getString(R.string.profile_privacy_policy),
            value = null,
            action = AboutActionFunction(this, 3),
        )

        SettingRow.bind(
            root = binding.row4.root,
            iconColorRes = null,
            title = getString(R.string.profile_user_agreement),
            value = null,
            action = AboutActionFunction(this, 4),
        )

        SettingRow.bind(
            root = binding.row5.root,
            iconColorRes = null,
            title = getString(R.string.settings_contact_us_row),
            value = null,
            action = AboutActionFunction(this, 5),
        )

        SettingRow.bind(
            root = binding.row6.root,
            iconColorRes = null,
            title = getString(R.string.settings_write_off_account),
            value = null,
            action = AboutActionFunction(this, 6),
        )

        // The value set here is then recomputed by updateCoCreationRow, which also hides the row
        // for logged-out users.
        SettingRow.bind(
            root = binding.coCreationRow.root,
            iconColorRes = null,
            title = getString(R.string.profile_cocreation_settings),
            value = if (CoCreationManager.isAnyEnabled()) getString(R.string.profile_cocreation_on) else getString(R.string.profile_cocreation_off),
            action = AboutActionFunction(this, 7),
        )
        updateCoCreationRow()

        SettingRow.bind(
            root = binding.row8.root,
            iconColorRes = null,
            title = getString(R.string.settings_deactivate_account),
            value = null,
            action = AboutActionFunction(this, 8),
        )

        // Debug 设置
        SettingRow.bind(
            root = binding.debugRow.root,
            iconColorRes = null,
            title = getString(R.string.settings_debug_mode),
            value = null,
            action = AboutActionFunction(this, 0),
        )

        // Shows the debug row only when debug mode is on, even though its binding was set up
        // above.
        updateDebugRow()

        // 设置 ICP 备案和公司信息

        val domesticLabel = getString(R.string.settings_version_domestic)
        // The span covers the whole label, from 0 to its length.
        val spannableDomestic = android.text.SpannableString(domesticLabel)
        val linkColor = getColor(R.color.common_primary)
        spannableDomestic.setSpan(
            BeianLinkSpan(this, domesticLabel, linkColor, 0),
            0,
            domesticLabel.length,
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        binding.policyText.text = spannableDomestic
        // LinkMovementMethod lets the TextView pass taps on to clickable spans in its text.
        binding.policyText.movementMethod = android.text.method.LinkMovementMethod.getInstance()
        // A transparent highlight keeps a tapped span from showing a colored background.
        binding.policyText.highlightColor = android.graphics.Color.TRANSPARENT

        val beianNumber = "3301"
        val rawIcp = getString(R.string.settings_icp_beian_domestic)
        // The span starts at the first occurrence of beianNumber and runs to the end of the
        // string, e.g. with a 20-character string and a match at index 8 it covers 8 to 20. With
        // no match no span is set and the text stays plain.
        val beianIndex = rawIcp.indexOf(beianNumber)
        val spannableIcp = android.text.SpannableString(rawIcp)
        if (beianIndex >= 0) {
            spannableIcp.setSpan(
                BeianLinkSpan(this, rawIcp, linkColor, 1),
                beianIndex,
                rawIcp.length,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        binding.beianText.text = spannableIcp
        binding.beianText.movementMethod = android.text.method.LinkMovementMethod.getInstance()
        binding.beianText.highlightColor = android.graphics.Color.TRANSPARENT
    }

    /**
     * The debug suffix in the version label, the debug row and the co-creation state may all have
     * changed while another screen was open, so all three are refreshed.
     */
    override fun onResume() {
        super.onResume()
        binding.versionRow.root.findViewById<TextView>(R.id.valueText).text = getVersionLabel()
        updateDebugRow()
        updateCoCreationRow()
    }
}
