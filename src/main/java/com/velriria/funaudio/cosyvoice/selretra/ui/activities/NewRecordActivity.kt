/*
 * Takes its session from SelreTraHolder.startSession in onCreate, adds eventBridge to it and
 * starts a recording only while that session is still IDLE, so reopening the screen mid-recording
 * just redraws it. Starting waits for the microphone permission, then registers the volume
 * callback and the foreground service. updateUiForState and setStatusText switch to the UI thread
 * themselves, while the other view-updating methods touch the views directly and need the main
 * thread. The screen publishes itself in SelreTraHolder.activityRef and clears that reference on
 * destroy only if it still points here.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.bridge.core.TaskRunnable
import app.tasks.PlatformHelper
import app.ui.HistoryDetailBinding
import com.velriria.funaudio.cosyvoice.AudioRecordBridge
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.VolumeListener
import com.velriria.funaudio.cosyvoice.VolumeUpdateTask
import com.velriria.funaudio.cosyvoice.databinding.ActivityNewRecordBinding
import com.velriria.funaudio.cosyvoice.selretra.FloatingBarState
import com.velriria.funaudio.cosyvoice.selretra.RecordingForegroundService
import com.velriria.funaudio.cosyvoice.selretra.RecordingOverlayHost
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService.RecordingState
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.RecordingMarkerSheetFragment
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import selretra.data.AsrDelta
import java.lang.ref.WeakReference

/**
 * The live memo recording screen: starts the held recording session once the microphone is
 * allowed, shows its timer, state and the live transcript, and keeps the foreground service with
 * its notification running while it records.
 */
class NewRecordActivity : BaseActivity() {

    companion object {
        const val DEFAULT_INDEX = 0

        /** Redraws the screen for the service's current state. */
        @JvmStatic
        fun refreshState(activity: NewRecordActivity, reason: Int) {
            activity.updateUiForState(activity.service.state)
        }

        /** Shows the transcript's translation column once translations arrive (mode 1). */
        @JvmStatic
        fun updateTranslationLabel(activity: NewRecordActivity, mode: Int) {
            // Example: mode 1 with a target such as en shows the column; mode 1 with an empty
            // target, or any other mode, hides it.
            val show = mode == 1 && activity.targetLanguage.isNotEmpty()
            // Rows are rebuilt only when the flag flips, so repeated calls with the same mode
            // leave the list alone.
            if (activity.transcriptAdapter.showTranslation != show) {
                activity.transcriptAdapter.showTranslation = show
                activity.transcriptAdapter.rebuildRows(null)
            }
        }
    }

    lateinit var binding: ActivityNewRecordBinding
    /**
     * Assigned in onCreate before any early return, so onDestroy and the companion helpers can
     * rely on it.
     */
    lateinit var service: SelreTraService
    internal val transcriptAdapter = SentenceAdapter()
    /**
     * The same instance goes to addListener in onCreate and removeListener in onDestroy, so both
     * calls must see this one object.
     */
    private val eventBridge = NewRecordEventBridge(this)

    /**
     * Both languages go to service.startRecording; an empty targetLanguage keeps the translation
     * column hidden in updateTranslationLabel.
     */
    var audioLanguage = "cn"
    var targetLanguage = ""

    /** Partial texts of sentences by index, applied together by [flushPendingTranscripts]. */
    val pendingTranscripts = HashMap<Int, String>()
    var recordingStopped = false
    val scrollDelayHandler = Handler(Looper.getMainLooper())
    val navigateRunnable = NewRecordRunnable(this, 6)
    var layoutPending = false
    var scrollScheduled = false
    var recordingErrorHandled = false

    /** The microphone's level, handed to the wave bars on the main thread (VolumeUpdateTask kind 2). */
    private val volumeListener = VolumeListener { level -> binding.waveBars.post(VolumeUpdateTask(this, level, 2)) }
    /**
     * The bridge the listener was added to, kept so removeVolumeCallbacks detaches from that same
     * bridge even if registeredBridge changes later.
     */
    private var volumeBridge: AudioRecordBridge? = null

    /**
     * A refused microphone closes the screen rather than leaving an idle recording page.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewRecordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.transcriptList.layoutManager = LinearLayoutManager(this)
        binding.transcriptList.adapter = transcriptAdapter
        // A tapped marked sentence opens the marker sheet on its marker.
        transcriptAdapter.rowsListener = SearchResultHandler(this, 0)
        // The session returned here is used for the whole life of this screen; its state decides
        // below whether a recording starts.
        service = SelreTraHolder.startSession()
        // Without a page_source extra the source is tab_bar.
        service.source = intent.getStringExtra("page_source") ?: "tab_bar"
        service.addListener(eventBridge)
        binding.markerButton.setOnClickListener(RecordClickListener(this, 0))
        binding.languageButton.setOnClickListener(RecordClickListener(this, 1))
        // Tied to this activity's lifecycle, so a language pick is delivered only while it is
        // started and the listener goes away on destroy.
        supportFragmentManager.setFragmentResultListener("request_translation_language", this, NewRecordResultHandler(this))
        binding.pauseButton.setOnClickListener(RecordClickListener(this, 4))
        binding.finishButton.setOnClickListener(RecordClickListener(this, 5))
        binding.minimizeButton.setOnClickListener(RecordClickListener(this, 3))
        onBackPressedDispatcher.addCallback(this, BackPressCallback(1, this))
        // Set before any early return, so other code can reach this screen even when it only shows
        // a running recording.
        SelreTraHolder.activityRef = WeakReference(this)
        RecordingOverlayHost.attachToActivity(this)
        updateTitle()
        // The current state is drawn first, so a screen reopened mid-recording shows it at once.
        updateUiForState(service.state)
        // Any state other than IDLE means a recording is already under way, so it is not started
        // again.
        if (service.state != RecordingState.IDLE) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else {
            // The answer comes back in permissionLauncher's callback, which starts recording or
            // finishes.
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onDestroy() {
        // The volume callback is detached first, since it posts to this activity's wave bars.
        removeVolumeCallbacks()
        service.removeListener(eventBridge)
        // Cleared only while it still points here, so a newer screen that set it meanwhile keeps
        // its reference.
        if (SelreTraHolder.activityRef?.get() === this) SelreTraHolder.activityRef = null
        super.onDestroy()
    }

    /**
     * Starts the recording under the title from the intent, then the foreground service; a page
     * launched with enter_pip_immediately goes to picture-in-picture once it records.
     */
    fun startRecording() {
        // On false nothing else happens: no volume callback, no foreground service and no
        // picture-in-picture.
        if (!service.startRecording(recordTitle(), audioLanguage, targetLanguage)) return
        // With no registeredBridge the wave bars get no levels and volumeBridge stays null.
        volumeBridge = AudioRecordBridge.registeredBridge?.also { it.addVolumeCallback(volumeListener) }
        PlatformHelper.startRecordingService(this, Intent(this, RecordingForegroundService::class.java))
        if (intent.getBooleanExtra("enter_pip_immediately", false)) minimizeToFloatingBar("enter_pip_immediately")
    }

    /**
     * Keeps the recording going out of the way: in a picture-in-picture window showing the timer
     * and the latest transcript, or, where that is not allowed, with the task moved back.
     */
    fun minimizeToFloatingBar(reason: String) {
        Logger.i("NewRecordActivity", "minimizeToFloatingBar: reason=$reason state=${service.state}")
        val entered = try {
            // enterPictureInPictureMode throws IllegalStateException where picture-in-picture is
            // not supported; that counts like a refusal.
            enterPictureInPictureMode(PlatformHelper.newPipParamsBuilder().build())
        } catch (e: IllegalStateException) {
            false
        }
        // The true argument moves the whole task back even when this activity is not the task's
        // root.
        if (!entered) moveTaskToBack(true)
    }

    /** Brings the recording screen back from picture-in-picture; false when it is not in one. */
    fun restoreFromPipFromHome(): Boolean {
        if (!isInPictureInPictureMode) return false
        // moveTaskToFront needs the REORDER_TASKS permission.
        getSystemService(ActivityManager::class.java).moveTaskToFront(taskId, 0)
        return true
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The main screen's floating bar stands aside while the page floats in picture-in-picture.
        FloatingBarState.pipActive = isInPictureInPictureMode
        HistoryDetailBinding.lastInstance?.syncState()
        transcriptAdapter.isPipRecording = isInPictureInPictureMode
        // The bottom controls hide in the small window and come back when it closes.
        setSecondaryControlsVisible(!isInPictureInPictureMode)
        binding.root.post(NewRecordRunnable(this, 3))
    }

    /**
     * A missing extra gives an empty title, which updateTitle replaces with
     * new_record_default_title.
     */
    private fun recordTitle(): String = intent.getStringExtra("record_title").orEmpty()

    /** Timer state text, indicator and controls follow the state; a finished recording leaves. */
    fun updateUiForState(state: RecordingState) {
        // runOnUiThread runs at once on the main thread and posts otherwise, so this may be called
        // from any thread.
        runOnUiThread {
            binding.stateText.text = when (state) {
                // Example: RESUMING shows the connecting text like CONNECTING; any state not
                // listed here shows an empty text.
                RecordingState.CONNECTING, RecordingState.RESUMING -> getString(R.string.new_record_state_connecting)
                RecordingState.RECORDING -> getString(R.string.new_record_state_recording)
                RecordingState.PAUSED -> getString(R.string.new_record_state_paused)
                RecordingState.STOPPING -> getString(R.string.new_record_state_stopping)
                else -> ""
            }
            binding.pauseButton.setText(if (state == RecordingState.PAUSED) R.string.new_record_resume else R.string.new_record_pause)
            // Pause is enabled only in RECORDING and PAUSED, so it never fires while connecting,
            // resuming or stopping.
            binding.pauseButton.isEnabled = state == RecordingState.RECORDING || state == RecordingState.PAUSED
            refreshControls()
            // FINISHED still redraws first, then leaves; leavePage skips finish when the activity
            // is already finishing.
            if (state == RecordingState.FINISHED) leavePage()
        }
    }

    /** The recording screen is live: neither finishing nor destroyed. */
    fun isActive(): Boolean = !isFinishing && !isDestroyed

    fun leavePage() {
        if (!isFinishing) finish()
    }

    fun setStatusText(text: String) {
        runOnUiThread { binding.statusText.text = text }
    }

    fun updateTitle() {
        binding.titleText.text = recordTitle().ifEmpty { getString(R.string.new_record_default_title) }
    }

    /** Folds one speech delta into the transcript (TaskRunnable kind 9). */
    fun applyAnnotationDelta(delta: AsrDelta) {
        // Runs synchronously on the calling thread; nothing is posted.
        TaskRunnable(9, this, delta).run()
    }

    /** Applies the cached partial texts to their sentences. */
    fun flushPendingTranscripts() {
        // Example: a pending entry for index 3 with no sentence of index 3 in the adapter is
        // dropped. The map is cleared either way, then rows are rebuilt once and the list scrolls
        // to the end.
        for ((index, text) in pendingTranscripts) {
            transcriptAdapter.sentences.firstOrNull { it.index == index }?.text = text
        }
        pendingTranscripts.clear()
        transcriptAdapter.rebuildRows(null)
        scrollToLatest()
    }

    fun scrollToLatest() {
        scrollTranscriptToEnd(1)
    }

    /** Scrolls so that the last [count] rows show. */
    fun scrollTranscriptToEnd(count: Int) {
        // With no rows last is -1 and nothing scrolls.
        val last = transcriptAdapter.itemCount - 1
        if (last >= 0) binding.transcriptList.scrollToPosition(maxOf(last - count + 1, last))
    }

    fun refreshTranslationState() {
        transcriptAdapter.rebuildRows(null)
    }

    /** A connection warning of the engine shows as a notice line. */
    fun onSentenceFinished(text: String, code: Int, attempt: Int, maxAttempts: Int) {
        binding.noticeText.text = text
        // An empty text hides the line instead of showing a blank one.
        binding.noticeText.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Opens the marker sheet on the marker, its text seeded with [prefillText] when one is given. */
    fun showMarkerSheet(annotationId: String, prefillText: String) {
        Logger.i("NewRecordActivity", "showMarkerSheet: annotationId=$annotationId")
        val sheet = RecordingMarkerSheetFragment()
        // The sheet gets focus_id and prefill_text through its arguments, which the
        // FragmentManager restores if the sheet is recreated.
        sheet.arguments = Bundle().apply {
            putString("focus_id", annotationId)
            putString("prefill_text", prefillText)
        }
        sheet.show(supportFragmentManager, "marker_sheet")
    }

    fun onFailToConnect() {
        // Posted to the root view, so the work runs on the main thread whatever thread calls this.
        binding.root.post(NewRecordRunnable(this, 9))
    }

    /** The picture-in-picture window shows the latest transcript row. */
    fun updatePipTranscript() {
        if (isInPictureInPictureMode) scrollToLatest()
    }

    fun setSecondaryControlsVisible(visible: Boolean) {
        binding.bottomControls.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun removeVolumeCallbacks() {
        // Clearing volumeBridge makes a second call do nothing, so onDestroy may run it after an
        // earlier detach.
        volumeBridge?.removeVolumeCallback(volumeListener)
        volumeBridge = null
    }

    fun collapseBottomToLogo() = setSecondaryControlsVisible(false)

    /**
     * These entry points all redraw through refreshControls from the service state; their
     * arguments do not change what is drawn.
     */
    fun setTranslateHintDotVisible(visible: Boolean) = refreshControls()

    fun setTranslateSwitchForZh() = refreshControls()

    /** Drops the translation column and the target language. */
    fun disableBilingualMode() {
        targetLanguage = ""
        // Only the adapter flag changes here; the list shows it on the next rebuildRows.
        transcriptAdapter.showTranslation = false
    }

    fun updateTranslateControlsVisibility() = refreshControls()
    fun updatePlayerBanner() = refreshControls()
    fun updateExportButtonVisibility() = refreshControls()
    fun updateDeleteButtonVisibility() = refreshControls()
    fun updateRecordBadgeVisibility() = refreshControls()
    fun updateLongPressHintVisibility() = refreshControls()
    fun updateLangFabStatus() = refreshControls()
    fun updatePlayerButton() = refreshControls()

    /** The interruption notice shows while the audio focus is lost during a recording. */
    fun updateInterruptedHintVisibility() {
        // The interrupted text goes through onSentenceFinished, so it shares the notice line with
        // engine warnings and replaces whatever was there.
        if (service.audioFocusLost) {
            onSentenceFinished(getString(R.string.new_record_interrupted), 7, 0, 0)
        } else {
            // Only hides the line; its old text stays for the next time it shows.
            binding.noticeText.visibility = View.GONE
        }
    }

    /** The indicator records while RECORDING; the controls show while a recording is live. */
    private fun refreshControls() {
        // Example: in PAUSED the indicator and wave bars are off but finish stays enabled; only
        // STOPPING and FINISHED disable finish.
        val state = service.state
        binding.recordIndicator.setActive(state == RecordingState.RECORDING)
        binding.waveBars.active = state == RecordingState.RECORDING
        binding.finishButton.isEnabled = state != RecordingState.STOPPING && state != RecordingState.FINISHED
    }
}
