/*
 * Binds five tappable rows to one listener class, told apart by index, and a seek bar whose level
 * drives a scaled text preview. The stored level seeds the bar. applyTextLayout labels the level
 * and posts a layout task against the preview, and applyPreview sets the preview text's size and
 * width. updateInputModeIcons mirrors the stored pinyin display as two check marks.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import app.support.Dimens
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SidebarSymbolType
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.ScrollOrLayoutTask
import com.velriria.funaudio.cosyvoice.ui.BaseActivity

/**
 * UI layout settings, from Settings' row: the candidates' text size (seven levels, stored as
 * keyboard_settings' candidate_text_size_level, which the keyboard reads through
 * AppPreferences.getCandidateTextSizeLevel), where pinyin shows while typing (pinyin_display), and
 * the way to the keyboards' sidebar symbols.
 */
class UiLayoutSettingsActivity : BaseActivity() {

    override fun getPageName(): String = "settings_ui_layout"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_layout_settings)
        findViewById<TextView>(R.id.title_text).setText(R.string.ui_layout_title)
        val clicks = listOf(R.id.back_button, R.id.ui_layout_pinyin_input, R.id.ui_layout_pinyin_candidate,
            R.id.ui_layout_sidebar_pinyin, R.id.ui_layout_sidebar_number)
        // Each row's action number is its index in the list above, so reordering that list changes
        // what each row does; the back button is action 0.
        clicks.forEachIndexed { action, id -> findViewById<View>(id).setOnClickListener(UiLayoutClickListener(this, action)) }
        val seekBar = findViewById<SeekBar>(R.id.ui_layout_text_size)
        // The stored level is shown before the listener is set, so showing it saves nothing.
        seekBar.progress = AppPreferences.getCandidateTextSizeLevel(this)
        seekBar.setOnSeekBarChangeListener(UiLayoutSeekBarListener(this))
        // The label and the preview are drawn once here, for the stored level.
        applyTextLayout(seekBar.progress)
        updateInputModeIcons()
    }

    /** Names the level of [progress] and previews its text size once the preview has its width. */
    fun applyTextLayout(progress: Int) {
        // Levels run from 0 to 6 and the label counts from 1; e.g. progress 2 equals
        // defaultPosition and shows the default label with 3, while progress 5 shows level 6.
        val level = progress.coerceIn(0, 6)
        findViewById<TextView>(R.id.ui_layout_text_size_value).text = getString(
            if (level == defaultPosition) R.string.ui_layout_text_size_default else R.string.ui_layout_text_size_level, level + 1
        )
        val preview = findViewById<FrameLayout>(R.id.ui_layout_preview)
        // Dimens.scales is indexed by the clamped level, so it needs at least seven entries.
        preview.post(ScrollOrLayoutTask(this, preview, Dimens.scales[level], 1))
    }

    /** The preview's candidates at the keyboard's candidate text size times [scale], within [width]. */
    fun applyPreview(width: Float, scale: Float) {
        val text = findViewById<TextView>(R.id.ui_layout_preview_text)
        // The size is set in pixels because getDimension already returns pixels; e.g. scale 1.2
        // makes the text 20% larger.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.ay_candidate_text_size) * scale)
        // A zero or negative width, as before layout, leaves the previous maxWidth in place.
        if (width > 0) text.maxWidth = width.toInt()
    }

    /** The check marks the stored pinyin display. */
    fun updateInputModeIcons() {
        val candidate = AppPreferences.getPinyinDisplay(this) == "candidate"
        // Any stored value other than "candidate" checks the input row; INVISIBLE keeps the hidden
        // mark's space, so the rows do not shift.
        findViewById<View>(R.id.ui_layout_pinyin_input_icon).visibility = if (candidate) View.INVISIBLE else View.VISIBLE
        findViewById<View>(R.id.ui_layout_pinyin_candidate_icon).visibility = if (candidate) View.VISIBLE else View.INVISIBLE
    }

    fun openSidebarSymbolSettings(type: SidebarSymbolType) {
        startActivity(Intent(this, T9SidebarSymbolsActivity::class.java).putExtra("sidebar_type", type.label))
    }

    companion object {
        /** The level a fresh install has (AppPreferences' default). */
        @JvmField
        val defaultPosition = 2
    }
}
