/*
 * Key, delete, space and enter presses go to the engine session held by delegate while a
 * composition is open, and to the editor's InputConnection otherwise. Every engine call is
 * followed by delegate.pullEngineState() to bring the engine's state back. In init the controller
 * registers itself as delegate.candidateView. Keys that arrive before a session exists are only
 * queued here. A language switch changes the delegate's schema and then clears the engine state,
 * and the language button follows through callbacks.
 */
package com.velriria.funaudio.cosyvoice

import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * The typing path of the keyboard: keys go to the engine session of [delegate], its commits and
 * candidates come back here and go to the editor and the candidate bar.
 */
class InputController(@JvmField val service: FunAudioInputMethodService) : editor.SelectionCoordinator {

    enum class State {
        IDLE, MODIFY_APPLYING
    }

    @JvmField
    val delegate = FunaudioInputDelegate()

    @JvmField
    var callbacks: ImeCallbacks? = null

    /** Keys typed before the engine session exists; replayed once it is created. */
    @JvmField
    val pendingKeys = ArrayList<Char>()

    @JvmField
    var isActive = false

    /** The editor's queue (the IME role of [app.input.TextEditor]) that caret moves run on. */
    @JvmField
    var taskQueue: app.input.TextEditor? = null

    @JvmField
    var isLanguageOn = false

    /** Candidates shown in the bar, as the engine last reported them. */
    @JvmField
    var candidates: List<String> = emptyList()

    /** The voice session of the keyboard's voice panel. */
    @JvmField
    var activeSession: VoiceCoordinator? = null

    /**
     * Runs at construction, so the delegate points back at this controller before any key is
     * handled.
     */
    init {
        delegate.candidateView = this
    }

    val inputConnection: InputConnection?
        get() = service.currentInputConnection

    /**
     * True only for plain Chinese mode. Any Latin or traditional schema, or Japanese or Korean
     * mode, makes it false.
     */
    val isPinyinMode: Boolean
        get() = delegate.chineseMode && delegate.latinSchema == null && delegate.traditionalSchema == null &&
            !delegate.japaneseMode && !delegate.koreanMode

    /** A typed character: letters go to the engine, anything else ends the composition and is committed. */
    fun handleKey(key: Char) {
        if (!delegate.isSessionActive()) {
            pendingKeys.add(key)
            Logger.i("InputController", "[KEY-DEAD] reason=no_session queued=" + pendingKeys.size)
            return
        }
        // When the engine declines the key, the composition is committed before the character. For
        // example, a pending composition followed by a comma then comes out in typed order.
        if (KeyboardEngine.processKey(key.code, delegate.sessionId)) {
            delegate.pullEngineState()
            return
        }
        commitComposition()
        commitChar(key)
    }

    fun handleDelete() {
        if (delegate.hasComposition()) {
            // With a composition open, backspace edits the composition in the engine and leaves
            // the editor's text alone.
            KeyboardEngine.processKey(KEY_BACKSPACE, delegate.sessionId)
            delegate.pullEngineState()
            return
        }
        val ic = inputConnection ?: return
        // A selection is deleted whole; else the character before the caret.
        if (!ic.getSelectedText(0).isNullOrEmpty()) ic.commitText("", 1) else ic.deleteSurroundingText(1, 0)
    }

    fun handleSpace() {
        if (delegate.hasComposition()) {
            // The delegate handles a space inside a composition. A literal space is committed only
            // when there is no composition.
            delegate.commitSpace()
            return
        }
        commitChar(' ')
    }

    /** Enter commits the composition as typed; with none it runs the editor's action or starts a new line. */
    fun handleEnter() {
        if (delegate.hasComposition()) {
            KeyboardEngine.processKey(KEY_ENTER, delegate.sessionId)
            delegate.pullEngineState()
            return
        }
        // sendDefaultEditorAction returns false when the editor has no action to run, and only
        // then is a newline committed.
        if (!service.sendDefaultEditorAction(true)) commitChar('\n')
    }

    /** Picking a candidate of the bar. */
    fun pickCandidate(text: String) {
        delegate.selectCandidateByText(text)
    }

    /** Picking a pinyin segment of the expanded panel's column (T9). */
    fun selectPinyin(pinyin: String) {
        KeyboardEngine.selectT9Segment(delegate.sessionId, pinyin)
        delegate.pullEngineState()
    }

    fun setChineseInput(chinese: Boolean) {
        // Returns early when the mode already matches and no Latin schema overrides it. Every call
        // that gets past this line clears any Latin schema.
        if (delegate.chineseMode == chinese && delegate.latinSchema == null) return
        // Leaving Chinese commits the open composition before clearEngineState runs below.
        if (!chinese) delegate.commitPreeditIfComposing("setChineseInput")
        delegate.latinSchema = null
        delegate.chineseMode = chinese
        delegate.applyEngineSchema()
        delegate.clearEngineState("setChineseInput")
        // isLanguageOn is the inverse of the Chinese flag: it becomes true after switching to
        // non-Chinese input.
        isLanguageOn = !chinese
        callbacks?.updateLanguageButton(chinese)
    }

    fun commitComposition() {
        if (delegate.hasComposition()) {
            KeyboardEngine.processKey(KEY_ENTER, delegate.sessionId)
            delegate.pullEngineState()
        }
    }

    fun commitText(text: String) {
        inputConnection?.commitText(text, 1)
    }

    fun commitString(text: String) = commitText(text)

    /** The [n] characters before the cursor, or null without an editor. */
    fun textBeforeCursor(n: Int): CharSequence? = inputConnection?.getTextBeforeCursor(n, 0)

    /** Replaces the [n] characters before the cursor with [text] in one edit. */
    fun replaceBeforeCursor(n: Int, text: String) {
        val ic = inputConnection ?: return
        // The editor applies the delete and the commit together at endBatchEdit. If n exceeds the
        // text before the cursor, only what exists is deleted.
        ic.beginBatchEdit()
        ic.deleteSurroundingText(n, 0)
        ic.commitText(text, 1)
        ic.endBatchEdit()
    }

    /**
     * Returns -1 when there is no editor or it returns no extracted text.
     */
    override fun getSelectionEnd(): Int =
        inputConnection?.getExtractedText(ExtractedTextRequest(), 0)?.selectionEnd ?: -1

    /**
     * Returns the length of the extracted text, or 0 when none is available.
     */
    override fun getTextLength(): Int =
        inputConnection?.getExtractedText(ExtractedTextRequest(), 0)?.text?.length ?: 0

    fun commitChar(c: Char) = commitText(c.toString())

    fun setCandidates(list: List<String>) {
        candidates = list
        service.candidateView?.updateCandidates(list)
        // An open expanded grid follows the candidates through its filter; it closes when they end.
        val container = service.keyboardContainer ?: return
        val panel = container.candidateExpandPanel ?: return
        if (!panel.expanded) return
        if (list.isNotEmpty()) {
            panel.updateCandidates(container.loadCandidates(panel.filterMode))
        } else {
            // Along with the reset, the expand button's icon returns to the down chevron.
            panel.reset()
            container.candidateExpandBtn?.setImageResource(R.drawable.ic_chevron_down)
        }
    }

    companion object {
        /**
         * These are the key codes that handleDelete, handleEnter and commitComposition pass to
         * KeyboardEngine.processKey.
         */
        const val KEY_BACKSPACE = 65288
        const val KEY_ENTER = 65293
    }
}
