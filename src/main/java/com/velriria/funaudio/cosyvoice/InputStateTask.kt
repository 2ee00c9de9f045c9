package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.CustomUploadHistoryFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.StringMatchPredicate
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/**
 * Runnable that carries a target and up to three payloads into a later run; kind picks the action
 * and fixes how target, data and extra are cast, so a mismatched kind fails with
 * ClassCastException inside run().
 *
 * Build copy: only the keyboard's long-press hot word result (kind 1) and the upload list's offline
 * failure (kind 3); the whole file stays in
 * src/pending until the tab strip, the voice input manager, memos and history retries join.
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

    /**
     * Fixes kind to 3, the offline-upload failure path for CustomUploadHistoryFragment, where data
     * is the file URL and extra the error message.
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
            3 -> {
                val fragment = target as CustomUploadHistoryFragment
                // Skips all work once the fragment is detached, because requireContext() and
                // getString() below would throw.
                if (fragment.isAdded) {
                    val fileUrl = data as String
                    Logger.e("CustomUploadHistFrag", "offline onFailed cause=queue fileUrl=" + fileUrl + " code=" + code + " msg=" + (extra as String?))
                    // A URL found in retryRecordIds marks a retry of an existing record, which
                    // gets the retry-failed toast and a pending id cleared from the adapter;
                    // otherwise it is a fresh upload with its own toast.
                    val recordId = fragment.retryRecordIds.remove(fileUrl)
                    val style = ToastUtils.Style.ERROR
                    val audioUrlByKey = fragment.audioUrlByKey
                    val localRecords = fragment.localRecords
                    val localToRecordId = fragment.localToRecordId
                    if (recordId != null) {
                        val adapter = fragment.adapter
                        adapter.pendingIds.remove(recordId)
                        val recordId2 = localToRecordId.remove(fileUrl)
                        if (recordId2 != null) {
                            // Drops the local placeholder record tied to this URL so the failed
                            // upload does not stay in the list.
                            localRecords.removeAll(StringMatchPredicate(recordId2, 2))
                        }
                        audioUrlByKey.remove(fileUrl)
                        fragment.refreshList()
                        val requireContext = fragment.requireContext()
                        val string = fragment.getString(2131886816)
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
                        val string2 = fragment.getString(2131886490)
                        ToastUtils.showMessage(requireContext2, string2, null, style, 28)
                    }
                }
            }
        }
    }
}
