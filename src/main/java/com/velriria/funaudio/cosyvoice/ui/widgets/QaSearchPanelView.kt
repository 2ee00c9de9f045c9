/*
 * Shows a voice question-and-answer panel as three stacked sub-panels, one visible per State:
 * recording (live transcript, sound wave, mic dot), searching (loading wave, cancel button) and
 * result (answer view with retry and copy). Every state change goes through setState, which resets
 * the recording UI when entering RECORDING, and through updateVisibility, which shows the matching
 * sub-panel and drives both wave views. Callers push the transcript with updateQuestion, streamed
 * answers with showAnswer and failures with showError. A final answer or an error sets
 * resultLocked, so later partial answers are dropped until reset. Close, share and toast views
 * float above the sub-panels, and setActionCenterY can move the action buttons from a bottom
 * anchor to a given vertical center.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.CandidateSelectionListener
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R

/**
 * All child views are built once in init and stay attached; switching state only changes
 * visibility and layout params and never re-creates views.
 */
class QaSearchPanelView(context: Context) : FrameLayout(context) {

    /**
     * In this class, RECORDING moves to SEARCHING only through stopRecording, RESULT is entered
     * from showAnswer or showError, and only reset returns to RECORDING.
     */
    enum class State { RECORDING, SEARCHING, RESULT }

    companion object {
        /**
         * Top margin of each sub-panel. It leaves room for the close and share buttons, which sit
         * at 16dp with a 32dp height, ending at 48dp. setActionCenterY subtracts it to turn a y
         * position in this view into a margin inside a sub-panel.
         */
        private const val CONFIG_PANEL_TOP_DP = 54f

        // Ends the recording and switches the panel to the searching state
        @JvmStatic
        fun stopRecording(panel: QaSearchPanelView) {
            // Stops outside RECORDING are ignored, so a repeated stop, or a stop after a result,
            // does not notify the host again.
            if (panel.state != State.RECORDING) return
            // The host is called while the panel still reports RECORDING; the switch to SEARCHING
            // happens only after the callback returns.
            panel.host?.onQaSearchStopRecording()
            panel.setState(State.SEARCHING)
        }
    }

    /**
     * Used by toPx and by every text size below.
     */
    private val density = resources.displayMetrics.density
    /**
     * Callbacks use a safe call, so with no host the panel still changes state but notifies no
     * one. showError also needs the host to be a CandidateSelectionListener to report errors.
     */
    var host: PanelListener? = null
    /**
     * When non-empty, withContext prefixes this text, in curly quotes, to every question shown.
     */
    var selectedContext: String? = null

    /**
     * Writable only inside the class, and changed only by setState.
     */
    var state = State.RECORDING
        private set
    /**
     * Latest transcript and answer. reset clears both to an empty string; setting them directly
     * does not refresh any view.
     */
    var question = ""
    var answer = ""
    /** Set while the answer's image is being saved. */
    var expanded = false

    private val panelColor = ContextCompat.getColor(context, R.color.panel_bg)
    private val textPrimaryColor = ContextCompat.getColor(context, R.color.text_primary)
    private val textSecondaryColor = ContextCompat.getColor(context, R.color.text_secondary)
    private val recordPanelColor = ContextCompat.getColor(context, R.color.qa_record_recording)
    private val recordPanelActiveColor = ContextCompat.getColor(context, R.color.qa_record_recording_active)

    private val closeBtn = ImageView(context)

    // Recording state UI
    private val recordingPanel = FrameLayout(context)
    private val transcriptText = TextView(context)
    private val placeholderText = TextView(context)
    val waveView = SoundWaveView(context)
    val micView = View(context)
    private val recordingTitle = TextView(context)
    private val recordingSubtext = TextView(context)
    val pulseStrength = 0.33846155f

    // Searching state UI
    private val searchingPanel = FrameLayout(context)
    private val loadingWave = SoundWaveView(context)
    private val searchBtn = TextView(context)

    // Result state UI
    private val resultPanel = FrameLayout(context)
    /**
     * Set by a final showAnswer or by showError; while true, partial answers are ignored. Only
     * reset clears it.
     */
    private var resultLocked = false
    /**
     * Receives the context-prefixed question and the current answer through setContent on every
     * answer, error or question update.
     */
    private val resultScrollView = AnswerView(context)
    private val retryBtn = TextView(context)
    private val copyBtn = ImageView(context)
    private val shareBtn = TextView(context)
    private val toastCard = TextView(context)
    /**
     * Only used to auto-hide the toast; pending hides are cancelled in onDetachedFromWindow.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel an earlier pending hide before a
     * new one is posted.
     */
    private val hideToast = Runnable { toastCard.visibility = View.GONE }

    init {
        setBackgroundColor(panelColor)
        isClickable = true
        isFocusable = true
        // Disabling clipping lets children such as the wave and the mic dot draw past their own
        // bounds.
        clipChildren = false
        clipToPadding = false

        // === Recording State ===
        recordingPanel.clipChildren = false

        transcriptText.setTextColor(textPrimaryColor)
        // Text sizes are pixels computed from density, so text scales with screen density but not
        // with the user's font-scale setting.
        transcriptText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density)
        transcriptText.setLineSpacing(0f, 1.15f)

        // Long transcripts scroll inside this view instead of growing over the recording bar.
        val transcriptScrollView = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            addView(transcriptText, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        recordingPanel.addView(transcriptScrollView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            leftMargin = toPx(18f)
            topMargin = toPx(12f)
            rightMargin = toPx(18f)
            // The large bottom margin keeps the scrolling transcript above the recording bar,
            // which is anchored to the bottom with a 24dp margin.
            bottomMargin = toPx(84f)
        })

        // The placeholder overlaps the transcript at the same margins. updateQuestion hides it
        // once text arrives, and setState(RECORDING) shows it again.
        placeholderText.text = context.getString(R.string.search_voice_input)
        placeholderText.setTextColor(textSecondaryColor)
        placeholderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density)
        recordingPanel.addView(placeholderText, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = toPx(18f)
            topMargin = toPx(12f)
            rightMargin = toPx(18f)
        })

        val recordingBar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false

            val waveContainer = FrameLayout(context).apply {
                clipChildren = false
                clipToPadding = false
                waveView.setBgColorRes(R.color.persona_glow)
                waveView.setTransparentMode(false)
                waveView.setWaveInsetDp(8f)
                waveView.setAmplitudeScale(110f / 650f)
                // The mic dot is larger than the 44dp wave view and both are centered, so the dot
                // shows as a ring about 3.4dp wide around the wave.
                val containerSize = toPx(50.76923f)
                val recordDotDrawable = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ContextCompat.getColor(context, R.color.qa_record_dot))
                }
                micView.background = recordDotDrawable
                // micView is public and may be changed from outside; setState(RECORDING) restores
                // this alpha and unit scale.
                micView.alpha = 0.4f
                addView(micView, LayoutParams(containerSize, containerSize, Gravity.CENTER))
                addView(waveView, LayoutParams(toPx(44f), toPx(44f), Gravity.CENTER))
            }
            // Same rounding as toPx, so the container matches the dot size given to micView.
            val cs = (50.76923f * density + 0.5f).toInt()
            addView(waveContainer, LinearLayout.LayoutParams(cs, cs))

            val textColumn = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL

                recordingTitle.text = context.getString(R.string.qa_record_title)
                recordingTitle.setTextColor(textPrimaryColor)
                recordingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density)
                recordingTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                recordingTitle.maxLines = 1
                recordingTitle.ellipsize = TextUtils.TruncateAt.END

                recordingSubtext.text = context.getString(R.string.qa_record_subtext)
                recordingSubtext.setTextColor(textSecondaryColor)
                recordingSubtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density)
                recordingSubtext.maxLines = 1
                recordingSubtext.ellipsize = TextUtils.TruncateAt.END

                addView(recordingTitle, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = toPx(4f) })
                addView(recordingSubtext, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }
            // Zero width with weight 1 gives the text column all width left after the wave
            // container; the title and subtext ellipsize to one line.
            addView(textColumn, LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply { leftMargin = toPx(12f) })
        }
        recordingPanel.addView(recordingBar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.START
            leftMargin = toPx(16f)
            rightMargin = toPx(16f)
            bottomMargin = toPx(24f)
        })

        // One listener with code 5 is shared by the wave, title and subtext, so tapping any of
        // them triggers the same action.
        val recordBarListener = QaSearchActionListener(this, 5)
        waveView.setOnClickListener(recordBarListener)
        recordingTitle.setOnClickListener(recordBarListener)
        recordingSubtext.setOnClickListener(recordBarListener)

        // === Searching State ===
        loadingWave.setBgColorRes(R.color.persona_glow)
        loadingWave.setLoadingLabel(context.getString(R.string.search_loading))
        // The loading wave is sized from dimension resources; it is centered here until
        // setActionCenterY moves it.
        searchingPanel.addView(loadingWave, FrameLayout.LayoutParams(
            resources.getDimensionPixelSize(R.dimen.voice_handle_loading_wave_size),
            resources.getDimensionPixelSize(R.dimen.voice_handle_loading_wave_center_space)
        ).apply { gravity = Gravity.CENTER })

        styleButton(searchBtn, context.getString(R.string.search_cancel))
        // The cancel button is given action code 4; its bottom anchor is replaced by a top margin
        // if setActionCenterY runs.
        searchBtn.setOnClickListener(QaSearchActionListener(this, 4))
        searchingPanel.addView(searchBtn, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            resources.getDimensionPixelSize(R.dimen.search_action_button_size)
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = toPx(24f)
        })

        // === Result State ===
        resultPanel.addView(resultScrollView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            // Reserving the button height plus 24dp keeps the answer clear of the retry and copy
            // buttons; setActionCenterY replaces this with a fixed height.
            bottomMargin = toPx(24f) + resources.getDimensionPixelSize(R.dimen.search_action_button_size)
        })

        styleButton(retryBtn, context.getString(R.string.search_retry))
        // The retry button uses action code 2.
        retryBtn.setOnClickListener(QaSearchActionListener(this, 2))
        resultPanel.addView(retryBtn, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            resources.getDimensionPixelSize(R.dimen.search_action_button_size)
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = toPx(24f)
        })

        val iconSize = resources.getDimensionPixelSize(R.dimen.qa_search_action_icon_touch_target)
        copyBtn.setImageResource(R.drawable.ic_action_copy)
        copyBtn.setBackgroundResource(R.drawable.bg_action_icon_ripple)
        copyBtn.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                context,
                R.color.qa_search_action_icon
            )
        )
        copyBtn.scaleType = ImageView.ScaleType.CENTER_INSIDE
        copyBtn.setPadding(toPx(9f), toPx(9f), toPx(9f), toPx(9f))
        copyBtn.contentDescription = context.getString(R.string.search_copy)
        // The copy button uses action code 3.
        copyBtn.setOnClickListener(QaSearchActionListener(this, 3))
        resultPanel.addView(
            copyBtn,
            FrameLayout.LayoutParams(
                iconSize,
                iconSize
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = toPx(16f)
                bottomMargin = toPx(24f)
            }
        )
        // Retry and copy start disabled at half opacity, and share starts hidden, until a final
        // answer or an error leaves a non-empty answer.
        setTerminalActionsEnabled(false)

        // Add all states to root
        addView(recordingPanel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply { topMargin = toPx(CONFIG_PANEL_TOP_DP) })

        addView(searchingPanel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply { topMargin = toPx(CONFIG_PANEL_TOP_DP) })

        addView(resultPanel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply { topMargin = toPx(CONFIG_PANEL_TOP_DP) })

        // Close button
        closeBtn.setImageResource(R.drawable.ic_action_close)
        closeBtn.setBackgroundResource(0)
        val closeDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(context, R.color.ic_close_bg))
        }
        closeBtn.background = closeDrawable
        closeBtn.scaleType = ImageView.ScaleType.CENTER_INSIDE
        closeBtn.setPadding(toPx(6f), toPx(6f), toPx(6f), toPx(6f))
        closeBtn.contentDescription = context.getString(R.string.search_cancel)
        // The close button uses action code 0; its content description reuses the cancel string.
        closeBtn.setOnClickListener(QaSearchActionListener(this, 0))
        val closeIconSize = toPx(32f)
        // Added after the three sub-panels so it draws above whichever one is visible.
        addView(closeBtn, FrameLayout.LayoutParams(closeIconSize, closeIconSize).apply {
            gravity = Gravity.START or Gravity.TOP
            leftMargin = toPx(16f)
            topMargin = toPx(16f)
        })

        // Share button
        shareBtn.text = context.getString(R.string.share_to_social_2)
        shareBtn.setTextColor(ContextCompat.getColor(context, R.color.qa_search_action_icon))
        shareBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density)
        shareBtn.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        shareBtn.gravity = Gravity.CENTER_VERTICAL
        shareBtn.includeFontPadding = false
        shareBtn.maxLines = 1
        // mutate gives this button its own copy of the drawable's state. Bounds must be set by
        // hand because setCompoundDrawables uses the drawable's current bounds, here a 16dp
        // square.
        val shareIcon = ContextCompat.getDrawable(context, R.drawable.ic_search_share)?.mutate()
        val shareIconSize = toPx(16f)
        shareIcon?.setBounds(0, 0, shareIconSize, shareIconSize)
        shareBtn.setCompoundDrawables(shareIcon, null, null, null)
        shareBtn.compoundDrawablePadding = toPx(6f)
        shareBtn.setPadding(toPx(10f), 0, toPx(14f), 0)
        val shareBtnBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ContextCompat.getColor(context, R.color.ic_close_bg))
            // A corner radius of half the 32dp button height gives fully rounded ends.
            cornerRadius = toPx(32f) / 2f
        }
        shareBtn.background = shareBtnBg
        shareBtn.contentDescription = context.getString(R.string.share_to_social_2)
        shareBtn.visibility = View.GONE // Enabled in result state, hidden in recording/searching state
        // The share button uses action code 1.
        shareBtn.setOnClickListener(QaSearchActionListener(this, 1))
        val shareBtnHeight = toPx(32f)
        addView(shareBtn, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            shareBtnHeight
        ).apply {
            gravity = Gravity.END or Gravity.TOP
            rightMargin = toPx(16f)
            topMargin = toPx(16f)
        })

        // Toast card
        toastCard.background = ContextCompat.getDrawable(context, R.drawable.bg_voice_handle_toast_card)
        toastCard.setTextColor(ContextCompat.getColor(context, R.color.white))
        toastCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density)
        toastCard.gravity = Gravity.CENTER
        val toastPadding = toPx(12f)
        toastCard.setPadding(toastPadding, 0, toastPadding, 0)
        toastCard.visibility = View.GONE
        val toastHeightPx = toPx(44f)
        // Added last and centered, so the toast draws above every other child.
        addView(toastCard, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            toastHeightPx
        ).apply { gravity = Gravity.CENTER })

        // Applies the initial RECORDING state: the recording panel is shown and the record wave is
        // set to RECORDING while the loading wave stays idle.
        updateVisibility()
    }

    private var lastActionCenterY: Int? = null

    /**
     * Converts centerY, in this view's coordinates, into a top margin inside the sub-panels. For
     * example, with a 96px button, density 2 and centerY 800: buttonTop is 752, the panel top is
     * 108px, and topMarginPx is 644. The buttons, the loading wave and the answer height are then
     * laid out from the top. Nothing in this class restores the bottom anchors afterwards.
     */
    fun setActionCenterY(centerY: Int) {
        // The value is cached before the range check below, so repeating a rejected centerY is
        // also skipped.
        if (lastActionCenterY == centerY) return
        lastActionCenterY = centerY
        val buttonHeight = resources.getDimensionPixelSize(R.dimen.search_action_button_size)
        val buttonTop = centerY - buttonHeight / 2
        val topMarginPx = buttonTop - toPx(CONFIG_PANEL_TOP_DP)
        // A non-positive margin means the button would start above the sub-panels; the current
        // layout is kept.
        if (topMarginPx <= 0) return
        
        val lp = searchBtn.layoutParams as LayoutParams
        lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        lp.topMargin = topMarginPx
        lp.bottomMargin = 0
        searchBtn.layoutParams = lp

        val retryLp = retryBtn.layoutParams as LayoutParams
        retryLp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        retryLp.topMargin = topMarginPx
        retryLp.bottomMargin = 0
        retryBtn.layoutParams = retryLp

        val copyLp = copyBtn.layoutParams as LayoutParams
        copyLp.gravity = Gravity.TOP or Gravity.END
        copyLp.topMargin = topMarginPx
        copyLp.bottomMargin = 0
        copyLp.rightMargin = toPx(16f)
        copyBtn.layoutParams = copyLp

        val voiceCircleSize = resources.getDimensionPixelSize(R.dimen.voice_handle_loading_wave_center_space)
        val loadingParams = loadingWave.layoutParams as LayoutParams
        loadingParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        // Centers the loading wave's height in the space above the buttons; with 644px available
        // and a 200px center space, the top margin is 222.
        loadingParams.topMargin = (topMarginPx - voiceCircleSize) / 2
        loadingWave.layoutParams = loadingParams

        val scrollLp = resultScrollView.layoutParams as LayoutParams
        scrollLp.gravity = Gravity.TOP
        // The answer view ends exactly where the buttons start, since its height equals their top
        // margin.
        scrollLp.height = topMarginPx
        scrollLp.bottomMargin = 0
        resultScrollView.layoutParams = scrollLp
    }

    /**
     * Rounds to the nearest pixel; for example, 12dp at density 2.625 gives 31.5 + 0.5, which
     * becomes 32.
     */
    private fun toPx(dp: Float): Int = (dp * density + 0.5f).toInt()

    /**
     * Setting the same state only refreshes visibility. Entering RECORDING from another state
     * clears the transcript and restores the placeholder and the mic dot's look.
     */
    private fun setState(newState: State) {
        if (state == newState) {
            updateVisibility()
            return
        }
        state = newState
        if (newState == State.RECORDING) {
            transcriptText.text = ""
            placeholderText.visibility = View.VISIBLE
            micView.scaleX = 1f
            micView.scaleY = 1f
            micView.alpha = 0.4f
        }
        updateVisibility()
    }

    /**
     * Exactly one sub-panel is visible. Share is forced hidden outside RESULT, but inside RESULT
     * it keeps whatever setTerminalActionsEnabled chose. Each wave view goes idle when its state
     * is not active.
     */
    private fun updateVisibility() {
        recordingPanel.visibility = if (state == State.RECORDING) View.VISIBLE else View.GONE
        searchingPanel.visibility = if (state == State.SEARCHING) View.VISIBLE else View.GONE
        resultPanel.visibility = if (state == State.RESULT) View.VISIBLE else View.GONE
        if (state != State.RESULT) shareBtn.visibility = View.GONE

        waveView.setState(if (state == State.RECORDING) SoundWaveView.State.RECORDING else SoundWaveView.State.IDLE)
        loadingWave.setState(if (state == State.SEARCHING) SoundWaveView.State.LOADING else SoundWaveView.State.IDLE)
    }

    /**
     * Clears the answer view, the texts and the lock before switching to RECORDING, then asks the
     * host to start recording, so the host sees a fresh panel.
     */
    fun reset() {
        resultScrollView.reset()
        answer = ""
        question = ""
        resultLocked = false
        setState(State.RECORDING)
        host?.onQaSearchStartRecording()
    }

    /**
     * Empty or unchanged questions are ignored. Outside RECORDING, the question refreshes the
     * answer view together with the existing answer, so late transcript updates still reach the
     * result, even while the searching panel is showing.
     */
    fun updateQuestion(question: String) {
        if (question.isEmpty()) return
        if (question == this.question) return
        this.question = question
        if (state == State.RECORDING) {
            transcriptText.text = withContext(question)
            placeholderText.visibility = View.GONE
        } else {
            resultScrollView.setContent(withContext(question), answer)
        }
    }

    /**
     * For context "Paris" and question "weather", the result is “Paris” weather. With an empty
     * question it is just “Paris”, and with a null or empty context the question is returned
     * unchanged.
     */
    fun withContext(q: String): String {
        val ctx = selectedContext?.takeIf { it.isNotEmpty() } ?: return q
        val prefix = "\u201C$ctx\u201D"
        return if (q.isEmpty()) prefix else "$prefix $q"
    }

    /**
     * A final answer always locks the result and moves to RESULT, even when empty, but enables the
     * actions only if it is non-empty. Partial answers are dropped after the lock or when empty. A
     * partial answer moves SEARCHING to RESULT, but in RECORDING it is stored and rendered while
     * the recording panel stays visible.
     */
    fun showAnswer(answer: String, isFinal: Boolean) {
        if (isFinal) {
            resultLocked = true
            this.answer = answer
            setState(State.RESULT)
            resultScrollView.setContent(withContext(question), this.answer)
            setTerminalActionsEnabled(this.answer.isNotEmpty())
        } else {
            if (resultLocked) {
                return
            }
            if (answer.isEmpty()) return
            this.answer = answer
            if (state == State.SEARCHING) setState(State.RESULT)
            resultScrollView.setContent(withContext(question), this.answer)
        }
    }

    /**
     * Shows any partial answer already received and enables the actions only if that answer is
     * non-empty. It then reports the code through the service's voice panel, and stops quietly if
     * the host, service or voice panel is missing.
     */
    fun showError(code: Int) {
        resultLocked = true
        setState(State.RESULT)
        resultScrollView.setContent(withContext(question), answer)
        setTerminalActionsEnabled(answer.isNotEmpty())
        val service = (host as? CandidateSelectionListener)?.service ?: return
        val voicePanel = service.voicePanel ?: return
        // Code 401, for an anonymous account while the editor belongs to this app's own package,
        // shows the auth hint instead of the generic error code.
        if (code == 401 &&
            AccountManager.getState() == AccountManager.AccountState.ANONYMOUS &&
            TextUtils.equals(service.getEditorPackageName(), service.getPackageName())
        ) {
            voicePanel.showAuthErrorHint(true, true)
            return
        }
        voicePanel.showErrorCode(code)
    }

    /**
     * The text is resolved through LocaleManager's localized context. Each call cancels any
     * pending hide, so the toast stays visible for 3 seconds after the latest call.
     */
    fun showToast(messageRes: Int) {
        toastCard.text = LocaleManager.applyLocale(context).getString(messageRes)
        toastCard.visibility = View.VISIBLE
        mainHandler.removeCallbacks(hideToast)
        mainHandler.postDelayed(hideToast, 3000L)
    }

    private fun setTerminalActionsEnabled(enabled: Boolean) {
        retryBtn.isEnabled = enabled
        retryBtn.alpha = if (enabled) 1f else 0.5f
        copyBtn.isEnabled = enabled
        copyBtn.alpha = if (enabled) 1f else 0.5f
        // Share appears only when enabled on API level 29 or higher; otherwise it stays gone.
        shareBtn.visibility = if (enabled && Build.VERSION.SDK_INT >= 29) View.VISIBLE else View.GONE
    }

    /**
     * Shared styling for the cancel and retry buttons, so both text buttons look the same.
     */
    private fun styleButton(btn: TextView, text: String) {
        btn.text = text
        btn.setTextColor(ContextCompat.getColor(context, R.color.search_action_btn_text))
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * density)
        btn.gravity = Gravity.CENTER
        btn.includeFontPadding = false
        val px = resources.getDimensionPixelSize(R.dimen.search_action_button_horizontal_padding)
        btn.setPadding(px, 0, px, 0)
        btn.setBackgroundResource(R.drawable.bg_search_action_btn)
    }

    /**
     * Stops the loading animation and cancels any pending toast hide, so the handler holds no
     * reference to this view after detach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        loadingWave.setState(SoundWaveView.State.IDLE)
        mainHandler.removeCallbacks(hideToast)
    }
}
