package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.tools.Logger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * DAWG 键盘输入引擎（单例），封装 native 库 voiceinput-core 的 JNI 接口。
 *
 * Build copy: only the hot word sync and the user-dictionary clear; setup, sessions, candidates
 * and the Japanese data stay in src/pending until the keyboard joins.
 */
object KeyboardEngine {

    enum class LifecycleState {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED,
        FINALIZING
    }

    interface CandidatesNotificationListener {
        fun onCandidatesUpdated(sessionId: Long, schemaId: String, displayText: String)
    }

    private const val TAG = "KeyboardEngine"

    private val lock = Any()

    @Volatile
    private var lifecycleState: LifecycleState = LifecycleState.UNINITIALIZED

    private var hotwordsSynced = false

    // ── 后台热词同步 ────────────────────────────────────────────────────
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val syncMutex = Mutex()

    // 防短路：追踪上次成功/失败时间戳
    private val lastSuccessTime = AtomicLong(0)
    private val lastFailureTime = AtomicLong(0)

    // 已注入 native 端的热词全量快照
    private var hotwords: Set<String> = emptySet()

    init {
        lifecycleState = LifecycleState.UNINITIALIZED
        System.loadLibrary("voiceinput-core")
    }

    /**
     * 异步触发热词同步。可在任意线程调用，在后台 scope 中执行；
     * 已有同步在进行时直接跳过。
     */
    fun syncHotwordsFromManager() {
        // Runs on the IO dispatcher with a SupervisorJob, so one failed sync does not cancel the
        // scope or later launches.
        scope.launch {
            // tryLock instead of lock: a sync requested while one is running is dropped rather
            // than queued, so a burst of calls yields at most one concurrent fetch.
            if (!syncMutex.tryLock()) {
                Logger.d(TAG, "syncHotwordsFromManager: skipped, another sync in progress")
                return@launch
            }
            // The unlock sits in finally so an exception from the fetch or the native call cannot
            // leave the mutex held and block every later sync.
            try {
                syncHotwordsBlocking()
            } finally {
                syncMutex.unlock()
            }
        }
    }

    /**
     * Every outcome stamps a timestamp: success sets lastSuccessTime and zeroes lastFailureTime,
     * while any failure sets lastFailureTime and leaves the hotword snapshot unchanged.
     */
    private suspend fun syncHotwordsBlocking() {
        val result = HotwordManagerExt.getHotwords("all")
            .onFailure { e ->
                lastFailureTime.set(System.currentTimeMillis())
                Logger.w(TAG, "syncHotwordsFromManager: skipped, getHotwords failed ${e.javaClass.simpleName}: ${e.message}")
            }
        // On a fetch failure the native hotwords and the local snapshot stay as they were, so a
        // transient error never wipes previously injected words.
        if (result.isFailure) return

        val items = result.getOrThrow().entries
        // An empty but successful result is the only path that clears native hotwords; a failed
        // fetch returns above and never reaches here.
        if (items.isEmpty()) {
            // 仅在明确成功返回 0 条时才清空，避免异常分支误伤。
            nativeClearHotwords()
            synchronized(lock) {
                hotwords = emptySet()
                hotwordsSynced = true
            }
            lastSuccessTime.set(System.currentTimeMillis())
            lastFailureTime.set(0)
            Logger.i(TAG, "syncHotwordsFromManager: cleared (server returned 0 hotwords)")
            return
        }

        // words and hits are built from the same list in the same order, so index i of both arrays
        // describes one entry; hitCount is narrowed to Int, so values beyond Int range wrap.
        val words = items.map { it.word }.toTypedArray()
        val hits = items.map { it.hitCount.toInt() }.toIntArray()

        val ok = try {
            // A native return code of 0 means success; any other code, or any thrown error, counts
            // as failure.
            nativeUpdateHotwords(words, hits) == 0
        } catch (t: Throwable) {
            Logger.w(TAG, "syncHotwordsFromManager: updateHotwords threw ${t.javaClass.simpleName}: ${t.message}")
            false
        }

        if (ok) {
            // The snapshot is replaced only after native accepted the update, so hotwords always
            // mirrors what native last accepted.
            val wordSet = words.toSet()
            synchronized(lock) {
                hotwords = wordSet
                hotwordsSynced = true
            }
            lastSuccessTime.set(System.currentTimeMillis())
            lastFailureTime.set(0)
            Logger.i(TAG, "syncHotwordsFromManager: injected ${items.size} hotwords")
        } else {
            lastFailureTime.set(System.currentTimeMillis())
            Logger.w(TAG, "syncHotwordsFromManager: updateHotwords returned false (engine not initialized?)")
        }
    }

    private external fun nativeUpdateHotwords(words: Array<String>, hits: IntArray): Int

    /** 清空 Native 层所有热词。 */
    private external fun nativeClearHotwords()

    /** 清空默认用户词典。 */
    fun clearUserDict() {
        // Only the dictionary named "default" is cleared.
        nativeClearUserDict("default")
    }

    private external fun nativeClearUserDict(dictName: String): Boolean
}
