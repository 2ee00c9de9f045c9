/*
 * Builds a settings screen with three on/off rows: key effect, key bubble and swipe-up numbers.
 * onCreate inflates the layout, requires each child view, wraps them in a HistoryDetailBinding,
 * and attaches click listeners before each row is first bound. Each bind method reads the row's
 * current state and passes it to SettingRowBinder.bind with on/off string ids and a
 * KeyEffectToggleTask. The bubble and swipe-up toggles flip the current value, write it to an
 * AppPreferences cached field and to the "app_setting_prefs" shared preferences, then rebind the
 * row. No toggle method for the key effect row is defined here; that row reads HapticState.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.content.edit
import settingrow.ActivityListener
import titlebar.IncludedLayoutBinding
import holders.HistoryDetailBinding
import haptics.HapticState
import rowbinder.SettingRowBinder
import androidx.viewbinding.ViewBindings
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.EdgeToEdgeHelper

class KeyEffectSettingsActivity : BaseActivity() {
    /**
     * Assigned in onCreate; calling a bind or toggle method before that throws
     * UninitializedPropertyAccessException because the property is lateinit.
     */
    lateinit var binding: HistoryDetailBinding

    override fun getPageName(): String = "settings_key_effect"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent and without attaching, so the root can be cast to LinearLayout
        // and handed to setContentView below.
        val view = layoutInflater.inflate(R.layout.activity_key_effect_settings, null, false)
        // Finds a child view the layout has to contain, failing with its resource name otherwise.
        fun requireChild(id: Int): View = ViewBindings.findChildViewById<View>(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // Each row view is wrapped by ActivityListener.bind, and later code reaches the row's
        // LinearLayout through that wrapper's root.
        val bubbleRow = ActivityListener.bind(requireChild(R.id.key_effect_bubble_row))
        val optionRow = ActivityListener.bind(requireChild(R.id.key_effect_option_row))
        val swipeUpRow = ActivityListener.bind(requireChild(R.id.key_effect_swipe_up_row))
        val scrollView = requireChild(R.id.settings_scroll_view) as ScrollView
        val header = IncludedLayoutBinding.bind(requireChild(R.id.title_bar))
        val layout = view as LinearLayout
        // Later reads cast these fields back to concrete types, such as binding.header as
        // IncludedLayoutBinding, so each argument must sit in the constructor slot those casts
        // expect.
        binding = HistoryDetailBinding(layout, bubbleRow, optionRow, swipeUpRow, scrollView, header)
        setContentView(layout)
        // System-bar padding goes on the scroll view rather than on the root layout.
        EdgeToEdgeHelper.addSystemBarsPadding(binding.scrollView as ScrollView)
        (binding.header as IncludedLayoutBinding).backButton.setOnClickListener(KeyEffectClickListener(this, 0))
        (binding.header as IncludedLayoutBinding).titleView.text = getString(R.string.setting_key_effect_title)
        ((binding.optionRow as ActivityListener).root as LinearLayout).setOnClickListener(KeyEffectClickListener(this, 3))
        // The listener's second argument differs per view: 0 for the back button, 3 for the option
        // row, 1 for the bubble row and 2 for the swipe-up row; each row is bound right after its
        // listener is set.
        bindOptionRow()
        ((binding.bubbleRow as ActivityListener).root as LinearLayout).setOnClickListener(KeyEffectClickListener(this, 1))
        bindBubbleRow()
        ((binding.swipeUpRow as ActivityListener).root as LinearLayout).setOnClickListener(KeyEffectClickListener(this, 2))
        bindSwipeUpRow()
    }

    fun bindOptionRow() {
        // The key effect value comes from HapticState, while the other two rows read
        // AppPreferences.
        val enabled = HapticState.isHapticEnabled
        // The onClick tasks are numbered by row: 0 here, 1 for the bubble row and 2 for the
        // swipe-up row.
        SettingRowBinder.bind(
            row = (binding.optionRow as ActivityListener).root as LinearLayout,
            icon = null,
            title = getString(R.string.setting_key_effect_option),
            enabled = enabled,
            onText = R.string.setting_key_effect_on,
            offText = R.string.setting_key_effect_off
        ,
            onClick = KeyEffectToggleTask(this, 0)
        )
    }

    /**
     * Reads the stored flag on every call, which is why the toggle method calls this again after
     * writing.
     */
    fun bindBubbleRow() {
        val enabled = AppPreferences.isKeyBubbleEnabled(this)
        SettingRowBinder.bind(
            row = (binding.bubbleRow as ActivityListener).root as LinearLayout,
            icon = null,
            title = getString(R.string.key_bubble_title),
            enabled = enabled,
            onText = R.string.key_bubble_on,
            offText = R.string.key_bubble_off
        ,
            onClick = KeyEffectToggleTask(this, 1)
        )
    }

    fun bindSwipeUpRow() {
        val enabled = AppPreferences.isSwipeUpNumberEnabled(this)
        SettingRowBinder.bind(
            row = (binding.swipeUpRow as ActivityListener).root as LinearLayout,
            icon = null,
            title = getString(R.string.t9_keyboard_swipe_up_number_title),
            enabled = enabled,
            onText = R.string.t9_keyboard_swipe_up_number_on,
            offText = R.string.t9_keyboard_swipe_up_number_off
        ,
            onClick = KeyEffectToggleTask(this, 2)
        )
    }

    /**
     * Flips the stored value; for example, if it reads true, false goes into both the cached field
     * and "key_bubble_enabled". The edit block applies the write to disk asynchronously.
     */
    fun toggleBubbleEnabled() {
        val enabled = !AppPreferences.isKeyBubbleEnabled(this)
        AppPreferences.cachedKeyBubbleEnabled = enabled
        getSharedPreferences("app_setting_prefs", MODE_PRIVATE).edit {
            putBoolean("key_bubble_enabled", enabled)
        }
        // Rebinding after the write makes the row show the new state.
        bindBubbleRow()
    }

    /**
     * Follows the same order as toggleBubbleEnabled: negate, write the cache, write
     * "swipe_up_number_enabled", then rebind the row.
     */
    fun toggleSwipeUpNumber() {
        val enabled = !AppPreferences.isSwipeUpNumberEnabled(this)
        AppPreferences.cachedSwipeUpNumberEnabled = enabled
        getSharedPreferences("app_setting_prefs", MODE_PRIVATE).edit {
            putBoolean("swipe_up_number_enabled", enabled)
        }
        bindSwipeUpRow()
    }
}
