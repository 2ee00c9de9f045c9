package com.velriria.funaudio.cosyvoice

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.ScrollAfterLayoutListener
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraTodoFragment
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Runnable that carries a target and up to three payloads into a later run; kind picks the action
 * and fixes how target, data and extra are cast, so a mismatched kind fails with
 * ClassCastException inside run().
 *
 * Build copy: only the keyboard's long-press hot word result (kind 1) and the memo todo tab's scroll
 * to a row (kind 4); the whole file stays in src/pending until the tab strip, the voice input
 * manager, memos and history retries join.
 */
class InputStateTask : Runnable {
    // Selects which action run() performs.
    val kind: Int
    /**
     * Receiver of the action; its expected type depends on kind (service, fragment, manager or
     * view).
     */
    val target: Any?
    val code: Int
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

    override fun run() {
        val code = this.code
        val extra = this.extra
        val data = this.data
        val target = this.target
        when (this.kind) {
            1 -> {
                val executor = FunAudioInputMethodService.ioExecutor
                val service = target as FunAudioInputMethodService
                val hashMap = HashMap<String, String>()
                hashMap.put("position", "hot_words_add_from_keyboard_finish")
                val priority = Stat.Priority.LOW
                val result = data as HotwordManager.HotwordOperationResult?
                if (code != 0 || result == null || result.hasInvalidItems()) {
                    Logger.e("FunAudioIME", "longpress add hotword failed: rc=" + code + if (result != null && result.hasInvalidItems()) ", invalid=" + result.invalidItems.size else "")
                    hashMap.put("success", "0")
                    Stat.track("result", 114, hashMap, priority)
                    if (result != null && result.hasInvalidItems()) {
                        // Only the first invalid item decides the toast text.
                        service.showToast(HotwordStatusText.messageRes(result.invalidItems[0].status))
                    } else {
                        service.showToast(2131886886)
                    }
                } else {
                    Logger.i("FunAudioIME", "longpress add hotword success: " + extra as String)
                    hashMap.put("success", "1")
                    Stat.track("result", 114, hashMap, priority)
                    // On success the keyboard engine's hotwords are resynced from the manager so
                    // the new word takes effect.
                    KeyboardEngine.syncHotwordsFromManager()
                    service.showToast(2131886887)
                }
            }
            4 -> {
                val nestedScrollView = data as NestedScrollView
                val recyclerView = extra as RecyclerView
                val fragment2 = target as SelreTraTodoFragment
                // If the child cannot be scrolled into view yet, the scroll is retried from a
                // global-layout listener after the next layout pass.
                if (!fragment2.scrollChildIntoView(nestedScrollView, recyclerView, code)) {
                    val viewTreeObserver = nestedScrollView.viewTreeObserver
                    viewTreeObserver.addOnGlobalLayoutListener(ScrollAfterLayoutListener(nestedScrollView, fragment2, recyclerView, code))
                }
            }
        }
    }
}
