/*
 * Shows two switches for the dictation-audio and record-audio settings held by CoCreationManager,
 * plus a submit button that sends both values again. onCreate builds the x_2 binding by hand from
 * the inflated layout, binds each switch row and registers stateListener so that manager changes
 * redraw the screen; onDestroy removes it. The submitting flag makes calls run one at a time: the
 * refresh in onResume and every update disable the switches first. Their callbacks, posted to the
 * UI thread, clear the flag, copy the manager's state into the switches and enable them again.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.x_2
import androidx.viewbinding.ViewBindings
import com.velriria.funaudio.cosyvoice.Action
import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.equity.EquityCallbackRouter
import com.velriria.funaudio.cosyvoice.tools.Logger
import header.HeaderBinding
import layouts.IncludedLayoutBinding
import app.ui2.bindSwitchItemView

class CoCreationActivity : BaseActivity() {
    lateinit var binding: x_2
    /**
     * Fixed at true here. If it were false, the record row would be hidden, record audio would
     * always be submitted as false, and the fun-audio description would be shown.
     */
    val showRecordAudio: Boolean = true

    override fun getPageName(): String {
        return "co_creation"
    }

    /**
     * True while a refresh or update is in flight. Switch callbacks and submit calls are dropped
     * until the manager's callback clears it.
     */
    var submitting = false
    /**
     * Posts refreshUi to the UI thread so view updates run there whatever thread the manager
     * notifies on. The same instance must be passed to both add and remove.
     */
    val stateListener = Action {
        runOnUiThread {
            refreshUi()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_co_creation, null, false)
        // Builds the exception message from the resource name of the absent id, so a broken layout
        // fails at once with a readable message.
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val submitButton = ViewBindings.findChildViewById<TextView>(view, R.id.submit_button)
            ?: throw missingView(R.id.submit_button)
        val dictationRowView = ViewBindings.findChildViewById<View>(view, R.id.dictation_row)
            ?: throw missingView(R.id.dictation_row)
        val dictationRowBinding = IncludedLayoutBinding.bind(dictationRowView)
        val recordRowView = ViewBindings.findChildViewById<View>(view, R.id.record_row)
            ?: throw missingView(R.id.record_row)
        val recordRowBinding = IncludedLayoutBinding.bind(recordRowView)
        val audioSection = ViewBindings.findChildViewById<LinearLayout>(view, R.id.audio_section)
            ?: throw missingView(R.id.audio_section)
        val headerView = ViewBindings.findChildViewById<View>(view, R.id.header)
            ?: throw missingView(R.id.header)
        val headerBinding = HeaderBinding.bind(headerView)
        val description = ViewBindings.findChildViewById<TextView>(view, R.id.description)
            ?: throw missingView(R.id.description)
        // Looked up only so that a missing title view fails here; the view itself is not kept.
        ViewBindings.findChildViewById<TextView>(view, R.id.title_text)
            ?: throw missingView(R.id.title_text)
        val root = view as LinearLayout
        binding = x_2(root, submitButton, dictationRowBinding, recordRowBinding, audioSection, headerBinding, description)
        setContentView(root)

        (binding.e as HeaderBinding).back.setOnClickListener { finish() }
        (binding.e as HeaderBinding).title.text = getString(R.string.easy_memo_co_creation_page_title)
        (binding.f as TextView).setText(if (showRecordAudio) R.string.easy_memo_co_creation_description else R.string.fun_audio_co_creation_description)
        val dictationRow = (binding.b as IncludedLayoutBinding).root as LinearLayout
        val dictationTitle = getString(R.string.easy_memo_co_creation_dictation_title)
        val dictationSummary = getString(R.string.easy_memo_co_creation_dictation_summary)
        val dictationEnabled = CoCreationManager.isDictationAudioEnabled()
        // Sends the new dictation value together with the record switch's current state, or false
        // when the record row is not offered. For example, turning dictation on while record is
        // off submits (true, false).
        val onDictationChanged: (Boolean) -> Unit = { checked ->
            if (!submitting) {
                submitUpdate(checked, if (showRecordAudio) recordSwitch.isChecked else false)
            }
        }
        dictationRow.bindSwitchItemView(
            null,
            dictationTitle,
            dictationEnabled,
            dictationSummary,
            helpCallback = EquityCallbackRouter(8),
            switchCallback = { _: CompoundButton?, checked: Boolean -> onDictationChanged(checked) }
        )
        if (showRecordAudio) {
            val recordRow = (binding.c as IncludedLayoutBinding).root as LinearLayout
            val recordTitle = getString(R.string.easy_memo_co_creation_record_title)
            val recordSummary = getString(R.string.easy_memo_co_creation_record_summary)
            val recordEnabled = CoCreationManager.isRecordAudioEnabled()
            // Pairs the new record value with the dictation switch's current state, so each update
            // always carries both settings.
            val onRecordChanged: (Boolean) -> Unit = { checked ->
                if (!submitting) {
                    submitUpdate(dictationSwitch.isChecked, checked)
                }
            }
            recordRow.bindSwitchItemView(
                null,
                recordTitle,
                recordEnabled,
                recordSummary,
                helpCallback = EquityCallbackRouter(8),
                switchCallback = { _: CompoundButton?, checked: Boolean -> onRecordChanged(checked) }
            )
        } else {
            ((binding.c as IncludedLayoutBinding).root as LinearLayout).visibility = View.GONE
        }
        (binding.a as TextView).setOnClickListener { submitCurrentSettings() }
        // Registered only after binding is assigned, so the listener's refreshUi can reach the
        // switches.
        CoCreationManager.addStateChangeListener(stateListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        CoCreationManager.removeStateChangeListener(stateListener)
    }

    /**
     * Reloads manager state each time the page returns to the foreground, with the switches
     * disabled until the refresh callback runs. This is skipped while a submit is still pending.
     */
    override fun onResume() {
        super.onResume()
        if (!submitting) {
            submitting = true
            setControlsEnabled(false)
            CoCreationManager.refresh {
                runOnUiThread {
                    submitting = false
                    refreshUi()
                    setControlsEnabled(true)
                }
            }
        }
    }

    fun submitCurrentSettings() {
        if (!submitting) {
            submitUpdate(dictationSwitch.isChecked, if (showRecordAudio) recordSwitch.isChecked else false)
        }
    }

    /**
     * Repeats the callers' guard so that a direct call cannot start a second update. The
     * "settings" source tag is both logged and passed to the manager.
     */
    fun submitUpdate(dictationAudio: Boolean, recordAudio: Boolean) {
        if (submitting) {
            return
        }

        submitting = true
        setControlsEnabled(false)
        Logger.i(
            "CoCreationActivity",
            "submitUpdate source=settings dictationAudio=$dictationAudio recordAudio=$recordAudio"
        )
        // Once the update callback runs, the switches are set from what the manager now reports,
        // not from the requested values.
        CoCreationManager.update(dictationAudio, recordAudio, "settings") {
            runOnUiThread {
                submitting = false
                refreshUi()
                setControlsEnabled(true)
            }
        }
    }

    /**
     * Returns without doing anything if called before onCreate has assigned binding.
     */
    fun refreshUi() {
        if (!::binding.isInitialized) {
            return
        }

        dictationSwitch.setChecked(CoCreationManager.isDictationAudioEnabled())
        if (showRecordAudio) {
            recordSwitch.setChecked(CoCreationManager.isRecordAudioEnabled())
        }
        // The section is hidden only when every offered option is on. With the record row shown,
        // dictation on and record off gives VISIBLE, and only both on gives GONE. Without the
        // record row, dictation alone decides.
        val visibility = if (showRecordAudio)
            if (CoCreationManager.isDictationAudioEnabled() && CoCreationManager.isRecordAudioEnabled())
                View.GONE
            else
                View.VISIBLE
        else
            if (CoCreationManager.isDictationAudioEnabled()) View.GONE else View.VISIBLE
        // Writes visibility only when it actually changes.
        if ((binding.d as LinearLayout).visibility != visibility) {
            (binding.d as LinearLayout).visibility = visibility
        }
    }

    fun setControlsEnabled(enabled: Boolean) {
        if (!::binding.isInitialized) {
            return
        }

        dictationSwitch.setEnabled(enabled)
        if (showRecordAudio) {
            recordSwitch.setEnabled(enabled)
        }
    }

    /**
     * Looks up switch_wap inside the row's own root on each access. Both included rows use that
     * same id, so the search must be scoped to the row.
     */
    val dictationSwitch: SwitchCompat
        get() {
            return ((binding.b as IncludedLayoutBinding).root as LinearLayout).findViewById(R.id.switch_wap)
        }

    val recordSwitch: SwitchCompat
        get() {
            return ((binding.c as IncludedLayoutBinding).root as LinearLayout).findViewById(R.id.switch_wap)
        }
}
