package com.velriria.funaudio.cosyvoice

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.CustomUploadHistoryFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.ScrollAfterLayoutListener
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraTodoFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.StringMatchPredicate
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardTab

/**
 * Runnable that carries a target and up to three payloads into a later run; kind picks the action
 * and fixes how target, data and extra are cast, so a mismatched kind fails with
 * ClassCastException inside run().
 *
 * Build copy: only the keyboard's tab switch (kind 0, without the shortcut bar), long-press hot word result (kind 1), the upload list's offline failure (kind 3)
 * and the memo todo tab's scroll to a row (kind 4); the whole file stays in src/pending until the
 * shortcut bar, the voice input manager, memos and history retries join.
 */
class InputStateTask : Runnable {
    // Selects which action run() performs.
    val kind: Int
    val target: Any?
    val code: Int
    /**
     * data is the KeyboardTab (0), the possibly null hot word result (1), the file URL key (3) or
     * the NestedScrollView (4). extra is the InputMode, read only for a japanese tab (0), the
     * optional failure message (3) or the RecyclerView (4).
     */
    val data: Any?
    val extra: Any?

    constructor(service: FunAudioInputMethodService?,
                code: Int,
                data: Any?,
                extra: Any?,
                kind: Int) {
        this.kind = kind
        this.target = service
        this.code = code
        this.data = data
        this.extra = extra
    }

    /**
     * Accepts any target with code last; it sets the same fields as the service constructor, so
     * only kind decides how run() reads them.
     */
    constructor(target: Any?,
                data: Any?,
                extra: Any?,
                code: Int,
                kind: Int) {
        this.kind = kind
        this.target = target
        this.data = data
        this.extra = extra
        this.code = code
    }

    /**
     * Fixes kind at 3 and types the arguments as the fragment, the file URL and the message,
     * matching the casts in run()'s kind 3 branch.
     */
    constructor(code: Int,
                target: CustomUploadHistoryFragment?,
                data: String?,
                extra: String?) {
        this.kind = 3
        this.target = target
        this.data = data
        this.code = code
        this.extra = extra
    }

    override fun run() {
        val code = this.code
        val extra = this.extra
        val data = this.data
        val target = this.target
        when (this.kind) {
            0 -> {
                // Kind 0: selectTab receives the tab index first, before the keyboard panel is
                // shown and the schema-specific setup below runs.
                val service = target as FunAudioInputMethodService
                service.selectTab(code, true)
                service.chineseFallback = false
                val panel2 = service.voicePanel
                panel2?.showKeyboardPanel()
                val tab = data as KeyboardTab
                val schemaId = tab.schemaId
                // Every schema except korean flushes the Korean composition, so a switch to the
                // korean tab leaves it untouched.
                if ("korean" != schemaId) {
                    service.flushKoreanComposition()
                }
                // funaudio stores the zh variant from resolveLayoutVariant and turns Chinese input
                // on with Japanese mode off. resolveInputMode, rather than a fixed mode, decides
                // what is applied.
                if ("funaudio" == schemaId) {
                    service.ignoreLayoutChange = false
                    val variant = service.resolveLayoutVariant("zh")
                    AppPreferences.setKeyboardLayout(service, variant)
                    val controller = service.inputSession
                    if (controller != null) {
                        controller.setChineseInput(true)
                        val delegate = controller.delegate
                        delegate?.isJapaneseMode = false
                    }
                    val mode = service.resolveInputMode()
                    service.applyInputMode(mode, false)
                } else if ("sucheng" != schemaId && "cangjie" != schemaId) {
                    if ("english" == schemaId) {
                        service.ignoreLayoutChange = false
                        AppPreferences.saveKeyboardLayout(service, "qwerty")
                        val controller2 = service.inputSession
                        if (controller2 != null) {
                            controller2.setChineseInput(false)
                            val delegate2 = controller2.delegate
                            delegate2?.isJapaneseMode = false
                        }
                        service.applyInputMode(InputMode.QWERTY, false)
                    } else if ("japanese" == schemaId) {
                        val controller3 = service.inputSession
                        if (controller3 != null) {
                            controller3.setChineseInput(false)
                            val delegate3 = controller3.delegate
                            delegate3?.isJapaneseMode = true
                        }
                        service.applyInputMode(extra as InputMode, false)
                    } else if ("korean" == schemaId) {
                        service.ignoreLayoutChange = false
                        AppPreferences.saveKeyboardLayout(service, "hangul")
                        val controller4 = service.inputSession
                        if (controller4 != null) {
                            controller4.setChineseInput(false)
                            val delegate4 = controller4.delegate
                            if (delegate4 != null) {
                                delegate4.isJapaneseMode = false
                                service.inputSession.delegate.isKoreanMode = true
                            }
                        }
                        service.applyInputMode(InputMode.HANGUL, false)
                    } else {
                        // Any remaining schema must map to an InputMode by name. The layout name
                        // comes from the tab's tabId, not its schemaId, and is stored only when
                        // that lookup succeeds.
                        val languageToInputMode = FunAudioInputMethodService.languageNameToInputMode(schemaId)
                        if (languageToInputMode != null) {
                            service.ignoreLayoutChange = false
                            val languageToLayoutName = FunAudioInputMethodService.languageToLayoutName(tab.tabId)
                            if (languageToLayoutName != null) {
                                AppPreferences.saveKeyboardLayout(service, languageToLayoutName)
                            }
                            val controller5 = service.inputSession
                            if (controller5 != null) {
                                // A non-null schema turns the language toggle off and updates its
                                // button before the delegate receives the Latin schema.
                                if (schemaId != null) {
                                    controller5.isLanguageOn = false
                                    val callbacks = controller5.callbacks
                                    callbacks?.updateLanguageButton(false)
                                }
                                controller5.delegate.setLatinSchema(schemaId)
                            }
                            service.applyInputMode(languageToInputMode, false)
                        } else {
                            // An unmapped schema returns here, so the englishInlineFlag reset and
                            // applyHostCapsShift at the end are skipped.
                            Logger.e("FunAudioIME", "unknown tab schema=$schemaId")
                            return
                        }
                    }
                } else {
                    // sucheng or cangjie: qwerty is stored, Japanese and Korean modes are cleared,
                    // and the language toggle is turned on. setTraditionalChineseSchema receives
                    // the schemaId, and both schemas end in CANGJIE.
                    service.ignoreLayoutChange = false
                    AppPreferences.saveKeyboardLayout(service, "qwerty")
                    val controller6 = service.inputSession
                    if (controller6 != null) {
                        val delegate5 = controller6.delegate
                        if (delegate5 != null) {
                            delegate5.isJapaneseMode = false
                            service.inputSession.delegate.isKoreanMode = false
                        }
                        if (schemaId != null) {
                            controller6.isLanguageOn = true
                            val callbacks2 = controller6.callbacks
                            callbacks2?.updateLanguageButton(true)
                        }
                        controller6.delegate.setTraditionalChineseSchema(schemaId)
                    }
                    service.applyInputMode(InputMode.CANGJIE, false)
                }
                service.englishInlineFlag = false
                service.applyHostCapsShift()
            }
            1 -> {
                val executor = FunAudioInputMethodService.ioExecutor
                // Kind 1 succeeds only with code 0, a non-null result and no invalid items. For
                // example, code 0 with one invalid item is a failure, and so is code 3 with a
                // valid result.
                val service = target as FunAudioInputMethodService
                val hashMap = HashMap<String, String>()
                // Both outcomes send this map to Stat.track with 114; only the success entry, 0 or
                // 1, differs.
                hashMap.put("position", "hot_words_add_from_keyboard_finish")
                val priority = Stat.Priority.LOW
                val result = data as HotwordManager.HotwordOperationResult?
                if (code != 0 || result == null || result.hasInvalidItems()) {
                    Logger.e("FunAudioIME", "longpress add hotword failed: rc=" + code + if (result != null && result.hasInvalidItems()) ", invalid=" + result.invalidItems.size else "")
                    hashMap.put("success", "0")
                    Stat.track("result", 114, hashMap, priority)
                    // When invalid items exist, the toast uses the first item's status; a non-zero
                    // code or a null result gets the generic failure text.
                    if (result != null && result.hasInvalidItems()) {
                        service.showToast(HotwordStatusText.messageRes(result.invalidItems[0].status))
                    } else {
                        service.showToast(R.string.keyboard_hotword_add_failed)
                    }
                } else {
                    Logger.i("FunAudioIME", "longpress add hotword success: " + extra as String)
                    hashMap.put("success", "1")
                    Stat.track("result", 114, hashMap, priority)
                    // On success the engine resyncs its hot words from the manager before the
                    // confirmation toast.
                    KeyboardEngine.syncHotwordsFromManager()
                    service.showToast(R.string.keyboard_hotword_added)
                }
            }
            3 -> {
                // Kind 3 does nothing once the fragment is detached; this also guards
                // requireContext, which throws when no host is attached.
                val fragment = target as CustomUploadHistoryFragment
                if (fragment.isAdded) {
                    val fileUrl = data as String
                    Logger.e("CustomUploadHistFrag", "offline onFailed cause=queue fileUrl=" + fileUrl + " code=" + code + " msg=" + (extra as String?))
                    // The URL's presence in retryRecordIds separates a retry of an existing record
                    // from a first upload, and the remove consumes that entry in both cases.
                    val recordId = fragment.retryRecordIds.remove(fileUrl)
                    val style = ToastUtils.Style.ERROR
                    val audioUrlByKey = fragment.audioUrlByKey
                    val localRecords = fragment.localRecords
                    val localToRecordId = fragment.localToRecordId
                    if (recordId != null) {
                        val adapter = fragment.adapter
                        // Retry path: the record id leaves the adapter's pending set, then any
                        // local entry mapped from the URL is removed from localRecords through a
                        // StringMatchPredicate.
                        adapter.pendingIds.remove(recordId)
                        val recordId2 = localToRecordId.remove(fileUrl)
                        if (recordId2 != null) {
                            localRecords.removeAll(StringMatchPredicate(recordId2, 2))
                        }
                        // Both paths drop the URL from audioUrlByKey and refresh the list before
                        // an error toast. Only the retry path uses the retry-failed text and logs
                        // the record id.
                        audioUrlByKey.remove(fileUrl)
                        fragment.refreshList()
                        val requireContext = fragment.requireContext()
                        val string = fragment.getString(R.string.custom_upload_retry_failed)
                        ToastUtils.showMessage(requireContext, string, null, style, 28)
                        Logger.e("CustomUploadHistFrag", "retry transcribe failed cause=offline_task_failed recordId=" + recordId + " code=" + code)
                    } else {
                        val recordId3 = localToRecordId.remove(fileUrl)
                        if (recordId3 != null) {
                            localRecords.removeAll(StringMatchPredicate(recordId3, 2))
                        }
                        audioUrlByKey.remove(fileUrl)
                        fragment.refreshList()
                        val requireContext2 = fragment.requireContext()
                        val string2 = fragment.getString(R.string.custom_upload_transcribe_failed)
                        ToastUtils.showMessage(requireContext2, string2, null, style, 28)
                    }
                }
            }
            4 -> {
                // Kind 4: if scrollChildIntoView returns false, a ScrollAfterLayoutListener with
                // the same views and code is added to the scroll view's tree observer, so the
                // scroll can be tried after a layout pass.
                val nestedScrollView = data as NestedScrollView
                val recyclerView = extra as RecyclerView
                val fragment2 = target as SelreTraTodoFragment
                if (!fragment2.scrollChildIntoView(nestedScrollView, recyclerView, code)) {
                    val viewTreeObserver = nestedScrollView.viewTreeObserver
                    viewTreeObserver.addOnGlobalLayoutListener(ScrollAfterLayoutListener(nestedScrollView, fragment2, recyclerView, code))
                }
            }
        }
    }
}
