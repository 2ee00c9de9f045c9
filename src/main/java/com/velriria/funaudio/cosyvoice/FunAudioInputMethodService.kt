/*
 * Runs the keyboard as an Android input method. onCreate links the shared controllers, and
 * onCreateInputView builds the view tree (tab strip, candidate bar, stacked voice and key pages,
 * floating bubble) and hands its parts to those controllers. onStartInput queues the engine setup
 * on the IO worker, and runOnMainThread brings its result back to the main thread, where all view
 * work happens. Fields here hold state that the panels and controllers holding this service read
 * back: the input mode, the delete-swipe snapshot and the overlay card. Static code reaches the
 * running service through instance.
 */
package com.velriria.funaudio.cosyvoice

import android.content.ClipboardManager
import android.graphics.Color
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.dispatch.ActionDispatcher
import app.input.TextEditor
import callbacks.ContainerCallback
import listeners.ActivityListener
import redo.RedoController
import support.BridgeRegistry
import listeners.HeightChangeListener
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyListView
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardTab
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2
import com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleFanMenu
import com.velriria.funaudio.cosyvoice.ui.widgets.ClickAction
import com.velriria.funaudio.cosyvoice.ui.widgets.ClipboardHistoryPanel
import com.velriria.funaudio.cosyvoice.ui.widgets.FloatingPanelContainer
import fanmenu.FanMenuActions
import com.velriria.funaudio.cosyvoice.ui.widgets.FunctionPanelView
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardHeightAdjustOverlay
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardHeightManager
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardLabelSupplier
import com.velriria.funaudio.cosyvoice.ui.widgets.ModeTabSelectAction
import com.velriria.funaudio.cosyvoice.ui.widgets.QaSearchPanelView
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The keyboard's input-method service: it sets the keyboard engine up off the main thread, opens
 * the input session once the engine is ready, and shows the candidate bar over the keyboard.
 */
class FunAudioInputMethodService : InputMethodService(), ImeCallbacks {

    /**
     * Static members callable from Java. Both executors are shared by every service instance in
     * the process.
     */
    companion object {
        /** The running keyboard: global voice writes through it when it is the field's input method. */
        @JvmField
        var instance: FunAudioInputMethodService? = null

        /**
         * A single worker runs its tasks in order, so onCreate's startup task and onStartInput's
         * engine setup never overlap.
         */
        @JvmField
        val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /** Background work of the voice rounds (the history merge of a finished round). */
        @JvmField
        val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /** A tap on the keyboard's voice results, as the app's click events are tracked. */
        @JvmStatic
        fun reportEvent(name: String, params: Map<String, *>) {
            // Each value is turned into a string, and a position entry naming the event is added
            // last, so it replaces any position key in params. Example: name "undo" with {count:
            // 2} is tracked as {count: "2", position: "undo"}.
            Stat.track("click", 110, params.mapValues { it.value.toString() } + ("position" to name))
        }

        /** A gesture on the keyboard (the bubble's menu opened or dismissed), with its details. */
        @JvmStatic
        fun trackGestureWithExtras(name: String, params: Map<String, *>) {
            // Same shape as reportEvent, but tracked as a gesture event.
            Stat.track("gesture", 110, params.mapValues { it.value.toString() } + ("position" to name))
        }

        /** The keyboard of a Latin language's schema; null for a schema without one. */
        @JvmStatic
        fun languageNameToInputMode(schemaId: String?): InputMode? = when (schemaId) {
            "french" -> InputMode.AZERTY
            "german" -> InputMode.QWERTZ
            "spanish" -> InputMode.SPANISH_QWERTY
            "italian" -> InputMode.ITALIAN_QWERTY
            "portuguese" -> InputMode.PORTUGUESE_QWERTY
            else -> null
        }

        /** The keyboard_layout value of a Latin language's tab, as the language settings store it. */
        @JvmStatic
        fun languageToLayoutName(tabId: String): String? = when (tabId) {
            "fr" -> "azerty"
            "de" -> "qwertz"
            "es" -> "spanish_qwerty"
            "it" -> "italian_qwerty"
            "pt" -> "portuguese_qwerty"
            else -> null
        }

        /** The shortcut bar's clipboard entry: the clipboard history panel in the keyboard's place. */
        @JvmStatic
        fun onClipboardEntryTap(service: FunAudioInputMethodService) {
            // announceChanges only reaches switchMode's log line.
            service.switchMode(InputMode.CLIPBOARD_PANEL, announceChanges = false)
        }

        /** Closes the function panel if it shows; the shortcut bar's button goes back to opening it. */
        @JvmStatic
        fun closeFunctionPanelIfOpen(service: FunAudioInputMethodService) {
            // Returns when the panel was never built or is already hidden, so the call is valid in
            // any state.
            val panel = service.functionPanel ?: return
            if (panel.visibility != View.VISIBLE) return
            panel.visibility = View.GONE
            // The shortcut bar leaves back mode and hides its style intro chip together with the
            // panel.
            service.voicePanel?.shortcutBar?.let {
                it.setBackMode(false)
                it.setStyleIntroChipVisible(false)
            }
        }

        /** A tap on the keyboard's panels, as the app's click events are tracked. */
        @JvmStatic
        fun trackClickEvent(name: String, params: HashMap<String, String>) = reportEvent(name, params)

        /**
         * Tracks a tap with its position as the only parameter.
         */
        @JvmStatic
        fun trackClickPosition(position: String) = reportEvent(position, emptyMap<String, Any>())

        /**
         * Every keyboard tab the strip can show; onStartInputView picks from this list by language
         * and schema.
         */
        private val TABS = listOf(KeyboardTab.ZH, KeyboardTab.ZH_TW_CANGJIE, KeyboardTab.ZH_TW_SUCHENG, KeyboardTab.EN,
            KeyboardTab.JA, KeyboardTab.KO, KeyboardTab.FR, KeyboardTab.DE, KeyboardTab.ES, KeyboardTab.IT, KeyboardTab.PT)
    }

    /**
     * A handler on the main looper. It carries view work posted from other threads and the
     * overlay's timeout.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** Set while the engine is set up for the input session; cleared when the session attempt ends. */
    @JvmField
    val controllerStarting = AtomicBoolean(false)

    /**
     * Created along with the service; onCreate then gives it its callbacks and its task queue.
     */
    @JvmField
    val inputSession = InputController(this)

    /**
     * Null until onCreateInputView builds it, as is candidateView; every use checks for null.
     */
    @JvmField
    var keyboardView: KeyboardView2? = null

    @JvmField
    var candidateView: SelfDrawCandidateView? = null

    /** The candidate bar with its expand control over the keyboard's frame (the expanded grid's place). */
    @JvmField
    var keyboardContainer: KeyboardContainerView? = null

    /**
     * Built in onCreateInputView; until then every caller here finds null and does nothing.
     */
    @JvmField
    var voicePanel: VoiceInputPanelView? = null

    /** The input view around the keyboard, which collapses to the floating bubble and its fan menu. */
    @JvmField
    var bubbleView: FloatingPanelContainer? = null
    /** The function panel over the voice panel (under its shortcut bar), built when first opened. */
    @JvmField
    var functionPanel: FunctionPanelView? = null

    /** Commits the voice result an undo took back again (the voice panel's bridge). */
    @JvmField
    var redoController: RedoController? = null

    /** What the last voice round committed where, for its undo and redo. */
    @JvmField
    val commitContext = EditorFieldSnapshot(inputSession, ServiceRef(this))

    /** The editor in its IME role: the input connection, the caret, the main-thread queue. */
    @JvmField
    val callbackHolder = TextEditor()

    /** The shown voice result's state, and the result page's switch / organize / follow over it. */
    @JvmField
    val engineListener = VoiceImeController(ServiceHolder(this), ServiceHolder(this), commitContext, inputSession)

    /**
     * Created in onCreate, because it needs engineListener and callbackHolder to be linked first.
     */
    @JvmField
    var resultSwitchController: ResultSwitchController? = null

    /** Watches the last committed result for edits (text_modification); made by the first completed round. */
    @JvmField
    var modificationTracker: ModificationTracker? = null

    /** The keyboard shown: the letters, or the 9 keys for pinyin when the Chinese layout is t9. */
    @JvmField
    var inputMode = InputMode.QWERTY

    @JvmField
    var chineseFallback = false

    @JvmField
    var ignoreLayoutChange = false

    @JvmField
    var englishInlineFlag = false

    /**
     * The order matters. instance is published first. Then inputSession gets this service as its
     * callbacks, callbackHolder gets the adapter that engineListener reads back, and the main
     * handler becomes the shared queue. Only after that is ResultSwitchController built from them.
     * onDestroy removes the clipboard and settings listeners registered here.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        inputSession.callbacks = this
        callbackHolder.service = ImeCallbackAdapter(this)
        // The cast holds because the line above has just stored an ImeCallbackAdapter.
        engineListener.inputService = callbackHolder.service as ImeCallbackAdapter
        callbackHolder.sharedState = mainHandler
        inputSession.taskQueue = callbackHolder
        resultSwitchController = ResultSwitchController(engineListener, callbackHolder, commitContext, ImeSessionHelper(this))
        // ImeServiceTask kind 5 is queued on the IO worker first, so it runs before any engine
        // setup that onStartInput queues.
        ioExecutor.execute(ImeServiceTask(this, 5))
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).addPrimaryClipChangedListener(clipboardListener)
        // The same holder listens to both stores, and onDestroy removes it from each.
        AppPreferences.listeners.add(settingsListener)
        T9SidebarSymbols.listeners.add(settingsListener)
    }

    /** Settings screens reach the running keyboard through it: the candidate text size, the sidebar symbols. */
    private val settingsListener = ServiceHolder(this)

    /** The candidate text size changed: the candidate bar lays its candidates out again at the new size. */
    fun reset() {
        // Passing the current candidates back in makes the bar measure them again without changing
        // what it lists.
        candidateView?.let { it.updateCandidates(it.candidates) }
    }

    /** A new clip shows the voice panel's "copied" chip. */
    private val clipboardListener = ClipboardChangeListener(this)

    /**
     * Builds a new tree on every call and replaces every view field. From top to bottom: the tab
     * strip; the candidate bar, with the expand button at its end; and one frame that stacks the
     * voice page and the key frame. The whole tree is wrapped in the floating container, which is
     * the view the system shows.
     */
    override fun onCreateInputView(): View {
        val density = resources.displayMetrics.density
        val candidates = SelfDrawCandidateView(this)
        candidates.selectionListener = { _, text -> inputSession.pickCandidate(text) }
        // Any candidate other than a single space is trimmed before it becomes a hot word, so "
        // hello " is added as "hello", while " " is passed unchanged.
        candidates.longPressListener = { _, text -> addHotwordFromLongPress(if (text != " ") text.trim() else text) }
        val keyboard = KeyboardView2(this)
        keyboard.controller = inputSession
        keyboard.host = ActivityListener(this)
        candidateView = candidates
        keyboardView = keyboard
        val panel = VoiceInputPanelView(this)
        voicePanel = panel
        // The coordinator gets its pipeline and UI callbacks before inputSession takes it as the
        // active session, so later calls through activeSession find it complete.
        val coordinator = VoiceCoordinator(this, panel)
        coordinator.resultPipeline = ResultPipeline(this, coordinator)
        coordinator.uiCallbacks = engineListener
        inputSession.activeSession = coordinator
        panel.voiceInputListener = ActionDispatcher(this)
        // The cast holds only because the dispatcher set on the line above is also a
        // RedoController; one object serves both roles.
        redoController = panel.voiceInputListener as RedoController
        panel.binding.deleteButton.setOnTouchListener(KeyboardLabelSupplier(this, panel).invoke() as View.OnTouchListener)
        // Text the toast controller hands back is committed into the field at the caret.
        panel.toastController.pendingCallback = { text -> inputSession.commitText(text) }
        // Kind 3 runs at once on a tap, while kinds 2 and 4 are stored for the panel to call
        // later.
        panel.binding.resultSwitchEntry.setOnClickListener { ServiceValueSupplier(this, 3).invoke() }
        panel.onSearchEntryClick = ServiceValueSupplier(this, 2)
        panel.onSearchGuideExpandStart = ServiceValueSupplier(this, 4)
        panel.binding.voiceArea.setOnClickListener {
            // A tap toggles the recording: it stops one that is running, or else starts one, and
            // both are tagged "tap".
            if (coordinator.recording) stopVoiceInput("tap") else startVoiceInput("tap")
        }
        // The tab strip of the user's keyboards, in the switching order stored in user_keyboards,
        // and the voice tab after them: a tab switches the page at once.
        val tabs = ModeTabSwitcherView(this, null)
        // Tab picks go through ModeTabSelectAction for this panel, the same action
        // onStartInputView applies to the restored tab.
        tabs.listener = TabSelectionListener(ModeTabSelectAction(panel, 0f))
        panel.sharedModeTabSwitcher = tabs
        panel.modeSwipeListener = KeyboardStateAdapter(this, panel)
        // The cast holds because the line above stored a KeyboardStateAdapter; the bar and the
        // panel share that one object.
        panel.shortcutBar.stateAdapter = panel.modeSwipeListener as KeyboardStateAdapter
        val container = KeyboardContainerView(this, null, 0)
        panel.keyboardContainer = container
        // The bar is 44dp tall; at a density of 2.75 that is 121 px. The same size also sets the
        // expand button's square slot.
        val barHeight = (44 * density).toInt()
        val bar = FrameLayout(this)
        // Full width minus a marginEnd of barHeight leaves a square slot of barHeight at the end
        // of the bar for the expand button.
        bar.addView(candidates, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { marginEnd = barHeight })
        val expand = ImageView(this)
        expand.setImageResource(R.drawable.ic_chevron_down)
        expand.setOnClickListener(ClickAction(1, container))
        bar.addView(expand, FrameLayout.LayoutParams(barHeight, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END))
        val frame = FrameLayout(this)
        // Both -1 values are MATCH_PARENT, so the keys fill the frame.
        frame.addView(keyboard, -1, -1)
        // The 9 keys' sidebar: a reading picks the first digits' spelling, a symbol is typed.
        val sidebar = KeyListView(this)
        // A symbol first commits any pending composition, so it lands after the text typed so far.
        // A reading is passed to selectPinyin and the composition stays open.
        sidebar.onItemClick = { item, symbol ->
            if (symbol) {
                inputSession.commitComposition()
                inputSession.commitText(item)
            } else {
                inputSession.selectPinyin(item)
            }
        }
        // The sidebar starts at zero size; the container receives it as selfDrawT9Prefix below.
        frame.addView(sidebar, FrameLayout.LayoutParams(0, 0))
        // The height adjust: the keyboard's height (candidate bar and keys), bottom gap and side
        // insets stored per orientation, and its overlay, which the function panel adds over the pages.
        val heights = KeyboardHeightManager(this)
        // One HeightChangeListener fills both of the manager's listener slots and the overlay's
        // listener, so a drag and a stored change report to the same place.
        val heightListener = HeightChangeListener(this)
        heights.heightListener = heightListener
        heights.pendingListener = heightListener
        panel.heightManager = heights
        val heightOverlay = KeyboardHeightAdjustOverlay(this)
        heightOverlay.listener = heightListener
        // The overlay's drag offset is the candidate bar's height.
        heightOverlay.dragOffset = barHeight
        panel.popupPanel = heightOverlay
        container.selfDrawT9Prefix = sidebar
        container.candidateBar = bar
        container.candidateExpandBtn = expand
        container.keyboardFrame = frame
        container.selfDrawCandidateView = candidates
        container.selfDrawKeyboard = keyboard
        // A slide across the keys drags between the strip's pages (the keyboards and the voice page).
        keyboard.pageDragListener = { released -> panel.onKeyboardPageDrag(released) }
        container.sessionIdProvider = { inputSession.delegate.sessionId }
        container.onCandidateLongPressed = ServiceActionHandler(this, 0)
        container.onSingleCharCandidateSelected = ServiceActionHandler(this, 1)
        container.backspaceCallback = ContainerCallback { inputSession.handleDelete() }
        container.candidateClickListener = inputSession
        // The container starts on the letter keys whatever the stored layout is; onStartInputView
        // then selects the restored tab.
        container.showKeyboardMode(InputMode.QWERTY, inputSession.delegate.chineseMode, false)
        keyboardContainer = container
        container.apply {
            orientation = LinearLayout.VERTICAL
            // The strip wraps its width, is centred, and is as tall as the mode_tab_strip_height
            // dimension.
            addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                resources.getDimensionPixelSize(R.dimen.mode_tab_strip_height)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, barHeight)
            // The voice page and the keys stacked in one frame, the voice panel's parent, where the
            // function panel puts the height adjust's overlay: it shows over either page.
            addView(FrameLayout(context).apply {
                addView(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The stored height covers the candidate bar and the keys, so the key frame gets
                // what is left: 300 px minus a 121 px bar gives 179 px.
                addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, heights.currentHeight - barHeight)
            }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The bottom gap is bottom padding on the whole container, so it sits below both
            // pages.
            setPadding(0, 0, 0, heights.bottomGapPx)
        }
        // The stored side insets are applied by hand once here, as the listener applies them on a
        // change.
        heightListener.insetsCallback.onInsetsChanged(heights.leftInsetPx, heights.rightInsetPx)
        val floating = FloatingPanelContainer(this, container)
        floating.fanMenu = BubbleFanMenu(this, FanMenuActionHandler(this), ServiceActionHandler(this, 2), FanMenuActions(this))
        floating.menuProvider = BubbleMenuProvider(this)
        bubbleView = floating
        // The floating container is returned rather than the keyboard container, so collapsing to
        // the bubble acts on the whole input view.
        return floating
    }

    /** The keyboard collapses to its floating bubble (the shortcut bar's collapse). */
    fun collapseToBubble() {
        val floating = bubbleView ?: return
        // The composition is committed before the keys go away, so no composing text is left in
        // the field while collapsed.
        inputSession.commitComposition()
        floating.collapse()
        VoiceMinimalState.lastFormBubble = true
        // The bubble form is kept both in memory and in app_setting_prefs. apply writes the
        // preference asynchronously.
        getSharedPreferences("app_setting_prefs", 0).edit().putBoolean("voice_minimal_last_form_bubble", true).apply()
        Logger.i("FunAudioIME", "collapseToBubble")
    }

    /** The keyboard comes back from the bubble; false when it is not collapsed. */
    fun tryExpand(source: String): Boolean {
        val floating = bubbleView
        // A missing or disabled container returns false without expanding.
        if (floating == null || !floating.enabled) return false
        floating.expand()
        Logger.i("FunAudioIME", "expand: source=$source")
        return true
    }

    fun onFanMenuAction(action: Int) {
        // Only tracked; the item number goes into the gesture event as a string.
        trackGestureWithExtras("keyboard_bubble_menu_click", mapOf("item" to action))
    }

    /** The symbols in the keys' place (the symbol panel is not in the build). */
    fun showSymbolPanel() {
        voicePanel?.showKeyboardPanel()
        // The mode change comes after the keyboard page is shown.
        applyInputMode(InputMode.SYMBOL, false)
    }

    /** A shown result can be undone; an undone one completed again (redone). */
    fun isUndoAvailable(): Boolean = voicePanel?.panelState == VoiceInputPanelView.PanelState.COMPLETED && hasVoiceUndo()

    fun isCompleteAvailable(): Boolean = hasVoiceRedo()

    /**
     * True only when the panel exists and is recording; no panel counts as not recording.
     */
    fun isVoiceInputActive(): Boolean = voicePanel?.isRecordingState == true

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // The session is marked active before the setup check, so input in the meantime is taken.
        inputSession.isActive = true
        // The session is opened after the engine setup; a start before it is ready queues keys.
        if (!inputSession.delegate.isSessionActive() && controllerStarting.compareAndSet(false, true)) {
            ioExecutor.execute {
                // The setup runs on the IO worker, and its boolean result goes back to the main
                // thread in UiActionTask kind 0.
                val ok = KeyboardEngine.setup(this)
                runOnMainThread(UiActionTask(this, ok, 0))
            }
        }
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // The keyboards and the Chinese layout are read as the language settings last stored them.
        val strip = voicePanel?.sharedModeTabSwitcher
        if (strip != null) {
            // When nothing is stored, the strip gets Chinese and English qwerty.
            val keyboards = AppPreferences.getUserKeyboards(this) ?: listOf(UserKeyboard("zh", "qwerty", ""), UserKeyboard("en", "qwerty", ""))
            // Each stored keyboard maps to the tab of its language whose schemaId matches, or else
            // to that language's first tab in TABS. A language with no tab in TABS is dropped.
            // Example: a language with two tabs takes the one whose schemaId equals the stored
            // schema, or the earlier one if neither matches.
            strip.setTabs(keyboards.mapNotNull { k ->
                val matching = TABS.filter { it.tabId == k.language }
                matching.firstOrNull { it.schemaId == k.schema } ?: matching.firstOrNull()
            } + KeyboardTab.VOICE)
            // The non-null assertion on voicePanel holds because strip was read from it.
            // Reapplying the selected tab makes the shown page follow the new tab list.
            ModeTabSelectAction(voicePanel!!, 0f).invoke(strip.selectedTab)
        }
        // A missing EditorInfo counts as options 0, which resolves to an unspecified action and
        // the plain enter label.
        keyboardContainer?.setEditorAction(ActionKeyboardUtils.resolveEditorAction(this, info?.imeOptions ?: 0))
        keyboardContainer?.setHasDocumentText(hasTextAroundCursor())
    }

    /** The field's text or caret changed: the return key follows whether the field holds text. */
    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // Runs on every selection change and reads one character on each side of the caret through
        // the input connection.
        keyboardContainer?.setHasDocumentText(hasTextAroundCursor())
    }

    /** The keyboard hid: a running recording gets its grace, shown again it goes on (VoiceCoordinator). */
    override fun onWindowHidden() {
        super.onWindowHidden()
        inputSession.activeSession?.onKeyboardHidden()
    }

    override fun onWindowShown() {
        super.onWindowShown()
        // Mirrors onWindowHidden, so a recording kept through its grace period goes on.
        inputSession.activeSession?.onKeyboardShown()
    }

    override fun onFinishInput() {
        // The composition is committed while the connection is still open, before the base class
        // ends the input, and then the session stops taking keys.
        inputSession.commitComposition()
        inputSession.isActive = false
        super.onFinishInput()
    }

    override fun onDestroy() {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).removePrimaryClipChangedListener(clipboardListener)
        AppPreferences.listeners.remove(settingsListener)
        T9SidebarSymbols.listeners.remove(settingsListener)
        inputSession.delegate.destroy()
        // instance is cleared only if it still points to this service, so an older service's
        // destroy cannot clear a newer one.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Switches the keyboard to the tab at [index] of the strip. */
    private fun runTabTask(index: Int) {
        // An index outside the strip does nothing.
        val tab = voicePanel?.sharedModeTabSwitcher?.tabs?.getOrNull(index) ?: return
        // The Japanese mode is chosen now from the stored "ja" layout: "romaji" gives the Japanese
        // qwerty keys, and anything else gives kana. It is handed to InputStateTask kind 0, which
        // runs on the main thread.
        val japanese = if (resolveLayoutVariant("ja") == "romaji") InputMode.JAPANESE_QWERTY else InputMode.KANA
        runOnMainThread(InputStateTask(this, index, tab, japanese, 0))
    }

    fun selectTab(index: Int, animate: Boolean) {
        val strip = voicePanel?.sharedModeTabSwitcher ?: return
        // Without animation the strip jumps to the tab at once.
        if (animate) strip.setSelectedTab(index) else strip.setSelectedTabImmediate(index)
    }

    /** The strip's voice tab, a page of its own after the keyboards' tabs; -1 without the strip. */
    fun getVoiceModeIndex(): Int = voicePanel?.sharedModeTabSwitcher?.voiceTabIndex ?: -1

    /** Shows the voice page in the keyboard's place; the composition is committed first. */
    fun switchToVoiceMode(source: String, animate: Boolean, fromLeft: Boolean) {
        Logger.i("FunAudioIME", "switchToVoiceMode: source=$source")
        // Only the composition commit and the mode change happen here; the strip is not touched.
        inputSession.commitComposition()
        inputMode = InputMode.VOICE
    }

    /** Shows the keyboard of the strip's tab at [index]. */
    fun switchToKeyboardPage(index: Int, inPlace: Boolean, source: String, fromLeft: Boolean) {
        Logger.i("FunAudioIME", "switchToKeyboardPage: index=$index source=$source")
        // The index is passed on to runTabTask, which ignores indexes outside the strip.
        runTabTask(index)
    }

    /** The strip marks the page in use: the voice tab, or the keyboard's tab last chosen. */
    fun applyModeTabs(mode: InputMode) {
        val strip = voicePanel?.sharedModeTabSwitcher ?: return
        // Any mode other than voice marks textTab rather than a tab derived from the mode.
        strip.setSelectedTabImmediate(if (mode == InputMode.VOICE) strip.voiceTabIndex else strip.textTab)
    }

    /**
     * The mode and page (-1 none) a swipe between the pages holds until it lands, and whether the
     * keyboards' updates wait meanwhile; the page swipe is not in the build yet.
     */
    @JvmField
    var pendingInputMode: InputMode? = null
    @JvmField
    var pendingPageIndex = -1
    @JvmField
    var keyboardsSuppressed = false

    fun updateKeyboardTabs() {
        // A mode held by a swipe in progress takes precedence over the current inputMode.
        applyModeTabs(pendingInputMode ?: inputMode)
    }

    fun flushKoreanComposition() {
        inputSession.delegate.flushHangulComposition()
    }

    /** The layout of a language's keyboard: Chinese as its picker stored it (26 keys qwerty, 9 keys t9). */
    fun resolveLayoutVariant(language: String): String =
        if (language == "zh") AppPreferences.getChineseKeyboardLayout(this)
        else AppPreferences.getUserKeyboards(this)?.firstOrNull { it.language == language }?.layout ?: "qwerty"

    /** The keyboard the stored layout asks for: T9 for 9 keys, else the letters. */
    fun resolveInputMode(): InputMode =
        if (AppPreferences.getKeyboardLayout(this) == "t9") InputMode.T9 else InputMode.QWERTY

    /** Shows the keyboard of [mode]; on the 9 keys the engine composes pinyin from digits. */
    fun applyInputMode(mode: InputMode, animate: Boolean) {
        inputMode = mode
        // The container is passed the engine's Chinese flag along with the mode.
        keyboardContainer?.showKeyboardMode(mode, inputSession.delegate.chineseMode, animate)
        // The clipboard panel shows in the keyboard's place only in its own mode.
        keyboardContainer?.clipboardPanel?.visibility = if (mode == InputMode.CLIPBOARD_PANEL) View.VISIBLE else View.GONE
        val sessionId = inputSession.delegate.sessionId
        // The engine option is set only when the session id is not 0, so a mode change before the
        // session opens does not reach the engine.
        if (sessionId != 0L) KeyboardEngine.setOption(sessionId, "t9_mode", mode == InputMode.T9)
        // Entering T9 with an empty list fills the sidebar with the pinyin symbols in pinyin mode,
        // and empties it otherwise.
        if (mode == InputMode.T9) onT9PrefixSegmentsUpdated(emptyList())
    }

    /** Shows a panel in the keyboard's place (the clipboard history, read again as it opens). */
    fun switchMode(mode: InputMode, announceChanges: Boolean) {
        Logger.i("FunAudioIME", "switchMode: mode=$mode announce=$announceChanges")
        inputSession.commitComposition()
        val container = keyboardContainer ?: return
        // The clipboard panel is built on first use and added over the key frame; later calls
        // reuse it.
        if (mode == InputMode.CLIPBOARD_PANEL && container.clipboardPanel == null) {
            val panel = ClipboardHistoryPanel(this)
            panel.listener = ShortcutBarSync(this)
            // Over the voice page it hides the panel beneath, as the function panel does.
            panel.setBackgroundResource(R.color.voice_panel_background)
            // Both -1 values are MATCH_PARENT, so the panel covers the keys.
            container.keyboardFrame?.addView(panel, -1, -1)
            container.clipboardPanel = panel
        }
        // applyInputMode runs after the panel exists, so its visibility line finds the panel.
        applyInputMode(mode, false)
        if (mode == InputMode.CLIPBOARD_PANEL) {
            // On the voice page the panel shows under the shortcut bar, in the function panel's stead.
            closeFunctionPanelIfOpen(this)
            // The key frame is made visible because the panel lives inside it.
            container.keyboardFrame?.visibility = View.VISIBLE
            // The history is read again every time the panel opens.
            container.clipboardPanel?.refresh()
        }
    }

    /** The keyboard's shift state carries over to the new layout. */
    fun applyHostCapsShift() {
        keyboardView?.refreshShiftState()
    }

    /** A long-pressed candidate becomes a hot word; the store's answer comes back as a toast. */
    fun addHotwordFromLongPress(word: String) {
        // CallbackAdapter kind 0 receives the store's answer together with the word.
        HotwordManager.addHotwordsAsync(arrayOf(word), CallbackAdapter(0, this, word))
    }

    /** Before an editor operation (a caret move) the composition is committed as it stands. */
    fun prepareInput() {
        inputSession.commitComposition()
    }

    /** The text the delete key's swipe removed, kept for its undo; an arrow key move drops it. */
    @JvmField
    var deleteSnapshot: CharSequence? = null

    fun clearDeleteSnapshot() {
        deleteSnapshot = null
    }

    /** The field (package and id) the delete snapshot was taken from. */
    private var deleteSnapshotHost: String? = null

    /**
     * The host is the package and field id joined by "#", for example "pkg#7". It is null when
     * there is no editor.
     */
    private fun editorHost(): String? = currentInputEditorInfo?.let { it.packageName + "#" + it.fieldId }

    /** The delete key's swipe up: the text before the caret is removed and kept for its restore. */
    fun clearDeleteSwipe(source: String?) {
        prepareInput()
        val ic = currentInputConnection ?: return
        // Int.MAX_VALUE asks for all the text before the caret.
        val before = ic.getTextBeforeCursor(Int.MAX_VALUE, 0)
        // When there is nothing to remove, the earlier snapshot stays as it was.
        if (before.isNullOrEmpty()) return
        // The snapshot and its field are stored after the delete, so a restore puts back exactly
        // what was removed: "abc|def" deletes 3 characters and keeps "abc".
        ic.deleteSurroundingText(before.length, 0)
        deleteSnapshot = before
        deleteSnapshotHost = editorHost()
        Logger.i("FunAudioIME", "deleteSwipe: cleared len=${before.length} source=$source")
        // The shortcut bar is refreshed to reflect the new snapshot.
        refreshShortcutBar()
    }

    /** Puts the text the swipe removed back at the caret, in the field it came from. */
    fun restoreDeleteSwipe(source: String?) {
        val text = deleteSnapshot
        // The snapshot must be non-null and come from the field being edited now. In another field
        // it is kept but not used.
        if (text == null || !validateDeleteSnapshotHost()) return
        // newCursorPosition 1 puts the caret after the restored text.
        currentInputConnection?.commitText(text, 1)
        // The snapshot is cleared, so one swipe can be restored only once.
        clearDeleteSnapshot()
        Logger.i("FunAudioIME", "deleteSwipe: restored len=${text.length} source=$source")
        refreshShortcutBar()
    }

    /** A removed text can be restored only into the field it was taken from. */
    fun validateDeleteSnapshotHost(): Boolean = !deleteSnapshot.isNullOrEmpty() && deleteSnapshotHost == editorHost()

    fun hasTextAroundCursor(): Boolean {
        // With no connection the field counts as empty. Otherwise one character on either side of
        // the caret is enough.
        val ic = currentInputConnection ?: return false
        return !ic.getTextBeforeCursor(1, 0).isNullOrEmpty() || !ic.getTextAfterCursor(1, 0).isNullOrEmpty()
    }

    fun reportLegacyUserAction() {
        Logger.i("FunAudioIME", "user action")
    }

    /** An edit by [reason] ends what a voice result could still replace. */
    fun invalidateVoiceReplacement(reason: String) {
        Logger.i("FunAudioIME", "voice replacement invalidated: $reason")
    }

    fun recordAction(action: String) {
        Logger.i("FunAudioIME", "action: $action")
    }

    /** The editor's action runs as the return key does: go, search and send rest on a field known to be empty. */
    fun isEditorActionEnabled(actionId: Int): Boolean = ActionKeyboardUtils.isEnabled(actionId, hasTextAroundCursor())

    fun notifyEditorAction(actionId: Int) {
        Logger.i("FunAudioIME", "editor action: $actionId")
    }

    fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    /** Starts a dictation round in the voice panel; [source] names what asked for it. */
    fun startVoiceInput(source: String) {
        Logger.i("FunAudioIME", "startVoiceInput: source=$source")
        (voicePanel?.voiceInputListener as ActionDispatcher?)?.startRecording()
    }

    fun isPanelReady(): Boolean = voicePanel != null

    /** The recording's volume (0..1), from the voice core's thread: the panel's wave follows it. */
    fun onVolumeChanged(level: Float) {
        // Posted to the panel's view, so the wave updates on the main thread whatever thread
        // reports the level. With no panel the level is dropped.
        voicePanel?.post(VolumeUpdateTask(this, level, 0))
    }

    /** The last voice result can be taken back while its field and text are still there. */
    fun hasVoiceUndo(): Boolean = commitContext.matchesEditor()

    /** An undone voice result can be committed again while its field is unchanged. */
    fun hasVoiceRedo(): Boolean =
        voicePanel?.panelState == VoiceInputPanelView.PanelState.UNDO && !commitContext.undoRestoreText.isNullOrEmpty()

    /** The shortcut bar's action chip follows what can be redone or restored. */
    fun refreshShortcutBar() {
        voicePanel?.shortcutBar?.refresh()
    }

    /** Opens the function panel at its first level, or closes it. */
    fun toggleFunctionPanel() {
        val panel = voicePanel ?: return
        // Built on first open and kept; later toggles only change its visibility.
        val functions = functionPanel ?: FunctionPanelView(this, AppSupportUtils.isLandscapeScale(this)).also {
            it.listener = BridgeRegistry(this, it)
            it.setBackgroundResource(R.color.voice_panel_background)
            // A top margin equal to the shortcut bar's height puts the panel just below the bar.
            // The height is read once, when the panel is built.
            panel.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { topMargin = panel.shortcutBarRoot.height })
            functionPanel = it
        }
        // An open panel is closed through the same path the shortcut bar uses.
        if (functions.visibility == View.VISIBLE) {
            closeFunctionPanelIfOpen(this)
            return
        }
        // Every open starts at level 1, with the keyboard layout page as its level 2 page.
        functions.setLevel(FunctionPanelView.Level.LEVEL1, FunctionPanelView.Level2Page.KEYBOARD_LAYOUT)
        functions.visibility = View.VISIBLE
        // Back mode is turned on here and turned off again by closeFunctionPanelIfOpen.
        panel.shortcutBar.setBackMode(true)
    }

    /** The card shown over the keyboard by [showAutoHotwordToast] / [showNotice], until it times out or its action runs. */
    var overlay: View? = null

    /** A toast card over the keyboard: [message] and, when given, an action labelled [actionLabel]. */
    fun showAutoHotwordToast(message: String?, actionLabel: String?, action: View.OnClickListener?, logTag: String) {
        Logger.i("FunAudioIME", "AutoHotword: toast $logTag")
        // A null message shows as an empty card.
        showOverlay(message ?: "", actionLabel, action)
    }

    /** A notice card over the keyboard: [title] above [message]; a tap on it runs [action]. */
    fun showNotice(title: String, message: String, action: View.OnClickListener, tag: String) {
        Logger.i("FunAudioIME", "notice: $tag")
        // The card has no action label, and a tap anywhere on it runs the action.
        showOverlay("$title\n$message", null, null).setOnClickListener(action)
    }

    private fun showOverlay(message: String, actionLabel: String?, action: View.OnClickListener?): View {
        // Only one card shows at a time; a new card replaces the old one.
        removeOverlay()
        // 12dp of padding, for example 36 px at a density of 3.
        val pad = (12 * resources.displayMetrics.density).toInt()
        val card = LinearLayout(this)
        card.gravity = Gravity.CENTER_VERTICAL
        card.setPadding(pad, pad, pad, pad)
        card.setBackgroundResource(R.color.toast_default)
        // Width 0 with weight 1 gives the message all the room the action label leaves.
        card.addView(TextView(this).apply { text = message; setTextColor(Color.WHITE) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (actionLabel != null) {
            card.addView(TextView(this).apply {
                text = actionLabel
                setTextColor(Color.WHITE)
                setPadding(pad, 0, 0, 0)
                setOnClickListener(action)
            })
        }
        // The card is added at the top of the floating container.
        bubbleView?.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        overlay = card
        // After 5 seconds the card is removed only if it is still the current one, so an older
        // card's timeout cannot remove its replacement.
        mainHandler.postDelayed({ if (overlay === card) removeOverlay() }, 5000L)
        return card
    }

    fun removeOverlay() {
        // The card is detached from whatever parent holds it; a card that is already detached is
        // simply forgotten.
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }

    /** Opens a screen of the app from the keyboard, in its own task. */
    fun routeDeeplink(intent: Intent) {
        // A service has no activity task, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /** The panel shows again whether the result can be undone or redone. */
    fun refreshUndoState() {
        voicePanel?.let { it.setPanelState(it.panelState) }
    }

    /** The keyboard itself replaces text (a result switch or organize); nothing tracks user edits yet. */
    fun markProgrammaticEdit() {}

    /** Closes the result page; a pending organize or translation is dropped with it. */
    fun closeResultPage(reason: String) {
        val controller = resultSwitchController ?: return
        // Nothing happens when no page is open.
        val page = controller.organizeView ?: return
        Logger.i("FunAudioIME", "result switch page: from=open to=closed reason=$reason")
        // Pending work is cancelled first, then the page is forgotten and detached from its
        // parent.
        controller.cancelPending(reason)
        controller.cancelTranslate()
        controller.organizeView = null
        (page.parent as ViewGroup?)?.removeView(page)
    }

    fun closeResultSilently(reason: String) = closeResultPage(reason)

    /** The result can no longer be found in the field: the panel rests. */
    fun dismissResultPanel() {
        voicePanel?.setPanelState(VoiceInputPanelView.PanelState.IDLE)
    }

    fun stopVoiceInput(source: String) {
        Logger.i("FunAudioIME", "stopVoiceInput: source=$source")
        (voicePanel?.voiceInputListener as ActionDispatcher?)?.stopRecording()
    }

    /** A round started without the internet records offline; [recordingSeq] tells its delayed tasks apart. */
    @JvmField
    var offlineSession = false
    @JvmField
    var offlineStopped = false

    /** The bubble's microphone was raised for a silent host (its probe is not in the build): an empty result says so. */
    @JvmField
    var inputStarted2 = false

    /** A result was delivered: the panel shows the round completed, its result page with the new options. */
    fun updateResultSwitchEntry() {
        voicePanel?.setPanelState(VoiceInputPanelView.PanelState.COMPLETED)
        // The panel state is set before the options are refreshed.
        resultSwitchController?.refreshOptions()
    }

    @JvmField
    var recordingSeq = 0
    @JvmField
    var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun isNetworkAvailable(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return false
        // Any missing piece gives false: no manager, no active network, or no capabilities.
        // NET_CAPABILITY_INTERNET means the network reports internet access, not that the access
        // was checked.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun stopNetworkWatch() {
        val callback = networkCallback ?: return
        // The field is cleared before unregistering, so a second call finds null and returns.
        networkCallback = null
        getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
    }

    /** The voice Q&A: its panel over the voice panel, about the selected text, recording the question at once. */
    fun openQaSearch() {
        val panel = voicePanel ?: return
        val coordinator = inputSession.activeSession ?: return
        // Only one Q&A panel can be open at a time, and none is opened during a recording.
        if (coordinator.qaPanel != null || coordinator.recording) return
        val qa = QaSearchPanelView(this)
        // The selection as plain text; null when there is no connection or nothing is selected.
        val selected = currentInputConnection?.getSelectedText(0)?.toString()
        qa.selectedContext = selected
        qa.host = CandidateSelectionListener(this, coordinator, selected, "keyboard_qa")
        coordinator.qaPanel = qa
        // A fixed height of 260dp, placed at the top of the voice panel over its content.
        panel.addView(qa, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (260 * resources.displayMetrics.density).toInt()))
        trackQaAction("keyboard_qa_open")
        qa.reset()
    }

    /** The Q&A panel is closed. */
    fun notifyButtonDismiss() {
        val coordinator = inputSession.activeSession ?: return
        val qa = coordinator.qaPanel ?: return
        // The coordinator's reference is cleared before the view is detached.
        coordinator.qaPanel = null
        (qa.parent as? ViewGroup)?.removeView(qa)
    }

    fun trackQaAction(position: String) {
        Stat.track("click", 110, mapOf("position" to position))
    }

    fun getEditorPackageName(): String? = currentInputEditorInfo?.packageName

    fun runTask(task: Runnable) {
        // Always posts, even on the main thread; runOnMainThread instead runs the action at once
        // there.
        mainHandler.post(task)
    }

    fun runOnMainThread(action: Runnable) {
        // On the main thread the action runs synchronously before this returns; on any other
        // thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run() else mainHandler.post(action)
    }

    override fun updateComposingText(text: String) {
        currentInputConnection?.setComposingText(text, 1)
        // newCursorPosition 1 keeps the caret after the composing text. An empty text tells the
        // container that the preedit has ended.
        keyboardContainer?.setPreeditActive(text.isNotEmpty())
    }

    /** The T9 sidebar lists the readings of the digits typed, else the pinyin sidebar's symbols. */
    override fun onT9PrefixSegmentsUpdated(segments: List<String>) {
        val container = keyboardContainer ?: return
        // The number keyboard's sidebar keeps its own symbols.
        if (inputMode == InputMode.NUMBER) return
        if (segments.isNotEmpty()) {
            // The second argument is true only for the symbol list.
            container.setCandidates(segments, false)
        } else if (inputSession.isPinyinMode) {
            container.setCandidates(T9SidebarSymbols.getSymbols(this, SidebarSymbolType.PINYIN), true)
        } else {
            container.setCandidates(emptyList(), false)
        }
    }

    override fun updateLanguageButton(chinese: Boolean) {
        // The keyboard view is redrawn.
        keyboardView?.invalidate()
    }

    override fun showStatus(status: String) {
        Logger.i("FunAudioIME", "status: $status")
    }
}
