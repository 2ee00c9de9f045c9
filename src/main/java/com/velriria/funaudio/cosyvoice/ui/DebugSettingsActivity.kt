/*
 * Builds a debug screen that wires a log-level spinner, seven click targets and two
 * fragment-result listeners to small listener classes that call back into this activity. The
 * fields ignoreSpinnerEvent, pendingEnvSwitch and recentTaskIds carry state between those
 * listeners. The latency tracker's state is drawn by showState once on creation and again on each
 * change it reports, through a listener added in onCreate and removed in onDestroy.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.BuildInfo
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.RunState
import com.velriria.funaudio.cosyvoice.ServerLatencyService
import com.velriria.funaudio.cosyvoice.ServerLatencyTracker
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Debug settings, reached from About's debug row: log level, environment switch, clearing the
 * tutorial flags, copying the recent voice task ids, and the server latency run with its report.
 */
class DebugSettingsActivity : BaseActivity() {

    /**
     * Computed once, on first access. The spinner's labels come from this list and its selection
     * is set from the logger's priority, so the list's order must match the priorities as
     * positions.
     */
    @JvmField
    val logLevels: Lazy<List<LogLevelItem>> = lazy {
        @Suppress("UNCHECKED_CAST")
        (SettingsActionFunction(2, this).invoke() as List<LogLevelItem>)
    }

    /** Set while the spinner's selection is set in code, so it is not taken as a user change. */
    @JvmField
    var ignoreSpinnerEvent = false

    /** The environment picked and waiting for the confirm dialog's answer. */
    var pendingEnvSwitch: String? = null

    /**
     * Filled once in onCreate; a null from VoiceInputManager becomes an empty string, so the field
     * is never null.
     */
    var recentTaskIds = ""

    /**
     * Resolved on its first use in onCreate; onDestroy reaches the same runner when it removes the
     * listener.
     */
    val latency: ServerLatencyTracker by lazy { ServerLatencyService.get(this).runner }

    /**
     * A single stored lambda, so the instance onDestroy removes is the one onCreate added; it
     * expects every value it is notified with to be a RunState.
     */
    private val stateListener: (Any?) -> Unit = { showState(it as RunState) }

    override fun getPageName(): String = "debug_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_settings)
        findViewById<TextView>(R.id.title_text).setText(R.string.settings_debug_mode)
        recentTaskIds = VoiceInputManager.getRecentTaskIds() ?: ""

        val spinner = findViewById<Spinner>(R.id.debug_log_level)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, logLevels.value.map { it.displayName })
        ignoreSpinnerEvent = true
        // The logger's priority is used directly as the list position, so the adapter's first
        // entry must be priority 0.
        spinner.setSelection(Logger.level.priority, false)
        ignoreSpinnerEvent = false
        spinner.onItemSelectedListener = LogLevelSelectedListener(this)

        findViewById<TextView>(R.id.debug_env_value).text = BuildInfo.env
        val clicks = listOf(R.id.back_button, R.id.debug_copy_task_ids, R.id.debug_clear_onboarding,
            R.id.debug_clear_keyboard_guide, R.id.debug_latency_start, R.id.debug_latency_retry, R.id.debug_env_row)
        // Each listener gets the view's index in clicks as its kind, so back_button is 0 and
        // debug_env_row is 6; reordering the list changes which action a view runs.
        clicks.forEachIndexed { kind, id -> findViewById<View>(id).setOnClickListener(DebugSettingsClickListener(this, kind)) }

        // Both result keys use EnvSwitchListener, told apart by kind: 1 for env_selection_result
        // and 0 for request_env_switch_confirm. Both are tied to this activity's lifecycle.
        supportFragmentManager.setFragmentResultListener("env_selection_result", this, EnvSwitchListener(this, 1))
        supportFragmentManager.setFragmentResultListener("request_env_switch_confirm", this, EnvSwitchListener(this, 0))

        latency.listeners.add(stateListener)
        // Draws the current state at once, so the screen is filled before any change is reported.
        showState(latency.state)
    }

    override fun onDestroy() {
        latency.listeners.remove(stateListener)
        super.onDestroy()
    }

    /**
     * Any outcome other than success or api_error, an empty string included, reads as failed.
     */
    fun getStatusText(outcome: String): String = getString(
        when (outcome) {
            "success" -> R.string.debug_latency_status_success
            "api_error" -> R.string.debug_latency_status_api_error
            else -> R.string.debug_latency_status_failed
        }
    )

    /** The run's progress, each sample's line, and the report's delivery on each channel. */
    private fun showState(state: RunState) {
        // Always builds ten lines, for sample indexes 1 through 10, whatever state.samples.size
        // is.
        val lines = (1..10).map { SettingsLambda(state, this, 0).invoke(it) }
        findViewById<TextView>(R.id.debug_latency_state).text = getString(
            R.string.debug_latency_state, state.samples.size, state.local, state.sls, state.oss, state.message
        ) + "\n" + lines.joinToString("\n")
        // Each button mirrors one flag of the state and is updated on every change the tracker
        // reports.
        findViewById<Button>(R.id.debug_latency_start).isEnabled = state.canStart
        findViewById<Button>(R.id.debug_latency_retry).isEnabled = state.failed
    }
}
