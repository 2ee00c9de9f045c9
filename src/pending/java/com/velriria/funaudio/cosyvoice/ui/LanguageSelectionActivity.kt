/*
 * Shows a list of language choices in a RecyclerView, and how it behaves depends on the "mode"
 * intent extra. onCreate inflates the layout, finds the back button and the list, and builds the
 * binding. It then reads the mode before calling setupClickListeners and setupLanguageList,
 * because both the list contents and the tap handling read isUiLanguageMode. In UI-language mode a
 * tap saves a language code through LanguagePreferences, shows a toast and closes the screen; in
 * any other mode a tap only closes it.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bindings.LanguageSelectionBinding
import com.velriria.funaudio.cosyvoice.LanguagePreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.adapters.LanguageListAdapter
import com.velriria.funaudio.cosyvoice.ui.adapters.LanguageOption
import viewlookup.ViewFinder

class LanguageSelectionActivity : BaseActivity() {

    lateinit var binding: LanguageSelectionBinding
    /**
     * Set once in onCreate. It stays false unless the "mode" extra equals "ui_language", so a
     * missing extra gives the fixed eight-entry list.
     */
    var isUiLanguageMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = layoutInflater.inflate(2131427364, null, false)
        // Set to the ID of each view just before that view is looked up, so the exception below
        // names the view that was not found.
        var missingId = 2131230987
        val backButton = ViewFinder.findChildView(view, 2131230987) as ImageView?
        if (backButton != null) {
            missingId = 2131231445
            val languageList = ViewFinder.findChildView(view, 2131231445) as RecyclerView?
            if (languageList != null) {
                // Assumes the inflated layout's root is a LinearLayout; any other root type throws
                // ClassCastException here.
                val root = view as LinearLayout
                binding = LanguageSelectionBinding(root, backButton, languageList, 18)
                setContentView(root)

                // 检查是否为UI语言切换模式
                isUiLanguageMode = intent.getStringExtra("mode") == "ui_language"

                // Must run after isUiLanguageMode is set, because setupLanguageList picks both the
                // entries and the tap behaviour from that flag.
                setupClickListeners()
                setupLanguageList()
                return
            }
        }
        // Reached only when a lookup returned null. If the back button was found but the list was
        // not, missingId already holds the list's ID.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    private fun setupClickListeners() {
        // 返回按钮
        (binding.backButton as ImageView).setOnClickListener { finish() }
    }

    private fun setupLanguageList() {
        val languages = if (isUiLanguageMode) {
            // UI语言切换模式：只显示界面支持的语言
            val currentLanguage = LanguagePreferences.getLanguage(this)
            // The order of these five entries must match the position-to-code mapping in the tap
            // handler. The third argument is true only for the stored language, and that entry
            // also shows the selected text. If the stored code matches none of the five, no entry
            // is marked.
            listOf(
                LanguageOption(getString(R.string.language_name_zh_cn), 
                    if (currentLanguage == "zh_CN") getString(R.string.language_selected) else getString(2131755508), 
                    currentLanguage == "zh_CN"),
                LanguageOption(getString(2131755509), 
                    if (currentLanguage == "zh_TW") getString(R.string.language_selected) else getString(2131755510), 
                    currentLanguage == "zh_TW"),
                LanguageOption(getString(R.string.language_name_en), 
                    if (currentLanguage == "en") getString(R.string.language_selected) else getString(2131755490), 
                    currentLanguage == "en"),
                LanguageOption(getString(2131755497), 
                    if (currentLanguage == "ja") getString(R.string.language_selected) else getString(2131755498), 
                    currentLanguage == "ja"),
                LanguageOption(getString(R.string.language_name_ko), 
                    if (currentLanguage == "ko") getString(R.string.language_selected) else getString(2131755500), 
                    currentLanguage == "ko")
            )
        } else {
            // 其他模式：固定列表，第一项为已选
            listOf(
                LanguageOption(getString(R.string.language_name_zh_cn), getString(2131755508), true),
                LanguageOption(getString(R.string.language_name_en), getString(2131755490), false),
                LanguageOption(getString(R.string.language_name_ko), getString(2131755500), false),
                LanguageOption(getString(2131755502), getString(2131755503), false),
                LanguageOption(getString(2131755505), getString(2131755506), false),
                LanguageOption(getString(2131755495), getString(2131755496), false),
                LanguageOption(getString(2131755491), getString(2131755492), false),
                LanguageOption(getString(2131755493), getString(2131755494), false)
            )
        }

        // The callback receives the tapped row's index within the list built above.
        val adapter = LanguageListAdapter(languages) { position ->
            if (isUiLanguageMode) {
                // UI语言切换模式
                val selectedLanguage = when (position) {
                    // Index 0 maps to the first entry of the UI-language list, and so on, so
                    // reordering either list changes which code is saved. Any other index falls
                    // back to "zh_CN".
                    0 -> "zh_CN"  // 中文（简体）
                    1 -> "zh_TW" // 中文（繁體）
                    2 -> "en"             // English
                    3 -> "ja"            // 日本語
                    4 -> "ko"              // 한국어
                    else -> "zh_CN"
                }
                
                // 设置语言偏好
                LanguagePreferences.setLanguage(this, selectedLanguage)
                
                // 显示语言切换成功消息
                android.widget.Toast.makeText(this, getString(R.string.language_changed), android.widget.Toast.LENGTH_SHORT).show()
                // Closes the screen right after saving, so the toast is the only confirmation the
                // user sees.
                finish()
            } else {
                // 其他模式：直接返回，不传递结果
                finish()
            }
        }

        // Without a layout manager the RecyclerView shows no rows, even with an adapter attached.
        val layoutManager = LinearLayoutManager(this)
        (binding.languageList as RecyclerView).layoutManager = layoutManager
        (binding.languageList as RecyclerView).adapter = adapter
    }

}
