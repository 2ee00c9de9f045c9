/*
 * Wraps a native input-method core behind one Kotlin singleton. First access loads the library;
 * setup then copies the bundled dictionary assets to app storage, starts the native engine through
 * a small lifecycle state machine, and pushes hotwords to it on a background coroutine. After
 * that, callers create a session handle and pass it to the per-session calls for keys, candidates,
 * segmented selection, schema, auto-space and context. Layout calls use a separate native handle
 * that the caller must release. prepareDataDir caches the context and shared directory that
 * setSchema later needs for the on-demand Japanese resources, and finalize clears them. State is
 * guarded by @Synchronized on the object, a separate lock for the hotword snapshot, and a mutex
 * that lets at most one hotword sync run at a time.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.content.res.AssetManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * DAWG 键盘输入引擎（单例），封装 native 库 voiceinput-core 的 JNI 接口。
 */
object KeyboardEngine {

    /**
     * initialize and finalize both hold the object monitor while in INITIALIZING or FINALIZING. So
     * only a call made on the same thread during a transition can observe those two states, and
     * both methods return early when they do.
     */
    enum class LifecycleState {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED,
        FINALIZING
    }

    /**
     * Registered through setNotificationListener and invoked from the native layer with the
     * session, the schema and the display text whenever candidates change.
     */
    interface CandidatesNotificationListener {
        fun onCandidatesUpdated(sessionId: Long, schemaId: String, displayText: String)
    }

    private const val TAG = "KeyboardEngine"

    /**
     * Guards hotwords and hotwordsSynced together, so a reader holding the lock sees both from the
     * same sync.
     */
    private val lock = Any()

    @Volatile
    private var lifecycleState: LifecycleState = LifecycleState.UNINITIALIZED

    /**
     * Set true after the first accepted sync, including one that returned zero words; nothing in
     * this object sets it back to false, not even finalize.
     */
    private var hotwordsSynced = false

    // ── 后台热词同步 ────────────────────────────────────────────────────
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Used with tryLock only, so overlapping sync requests are dropped instead of queued.
     */
    private val syncMutex = Mutex()

    // 防短路：追踪上次成功/失败时间戳
    private val lastSuccessTime = AtomicLong(0)
    /**
     * Both hold epoch milliseconds. A successful sync resets the failure time to 0, while a failed
     * one leaves the last success time as it was.
     */
    private val lastFailureTime = AtomicLong(0)

    // 已注入 native 端的热词全量快照
    private var hotwords: Set<String> = emptySet()

    /**
     * Runs on the first access to the object, so any call, setup included, loads voiceinput-core
     * first. If loading throws, the object's initialization fails and the object cannot be used.
     */
    init {
        lifecycleState = LifecycleState.UNINITIALIZED
        System.loadLibrary("voiceinput-core")
    }

    // 供日语资源按需准备使用的上下文与共享目录
    @Volatile
    private var appContext: android.content.Context? = null
    /**
     * Both fields are set by prepareDataDir and cleared by finalize; setSchema skips Japanese
     * preparation while either is null.
     */
    @Volatile
    private var sharedDir: java.io.File? = null

    /**
     * 装载并初始化引擎：准备共享数据目录与用户目录，初始化 native 引擎后异步同步热词。
     */
    @Synchronized
    fun setup(context: Context): Boolean {
        // Also skips the asset check and the hotword sync on repeated calls; initialize repeats
        // this check under the same monitor.
        if (lifecycleState == LifecycleState.INITIALIZED) {
            Logger.i(TAG, "setup skipped: engine already initialized")
            return true
        }

        // 1. 准备 shared data dir：复制 assets/dawg-data → filesDir/dawg/shared
        val dataDir = prepareDataDir(context)
        // 2. 用户目录
        val userDir = File(context.filesDir, "dawg/user").apply { mkdirs() }.absolutePath
        // initialize is @Synchronized on the same object, and JVM monitors are reentrant, so
        // calling it here does not block.
        val core = initialize(dataDir, userDir)

        // A failed initialize leaves the state UNINITIALIZED, so the next setup call runs the
        // whole sequence again; no hotword sync is started.
        if (!core) {
            Logger.e(TAG, "DAWG engine initialize failed")
            return false
        }
        // 拉取热词并注入到 Native 层，使引擎在构造候选池时能感知热词
        syncHotwordsFromManager()
        // The sync has only been launched at this point, so "complete" does not mean the hotwords
        // have reached the native layer.
        Logger.i(TAG, "DAWG keyboard engine setup complete")
        return true
    }

    /**
     * 异步触发热词同步。可在任意线程调用，在后台 scope 中执行；
     * 已有同步在进行时直接跳过。
     */
    fun syncHotwordsFromManager() {
        // The SupervisorJob keeps one failed sync coroutine from cancelling the scope, so later
        // syncs can still launch.
        scope.launch {
            // tryLock returns false at once while another sync holds the mutex. A request that
            // arrives mid-sync is therefore lost, and any hotword change it was meant for waits
            // for the next call.
            if (!syncMutex.tryLock()) {
                Logger.d(TAG, "syncHotwordsFromManager: skipped, another sync in progress")
                return@launch
            }
            try {
                // The finally below is what releases the mutex when this throws; without it every
                // later sync would be skipped forever.
                syncHotwordsBlocking()
            } finally {
                syncMutex.unlock()
            }
        }
    }

    /**
     * Replaces the native hotword set with the full list from HotwordManagerExt. A fetch failure
     * changes nothing but the failure time; an empty result clears the native side; a non-empty
     * result is pushed, and the snapshot is updated only if native returns 0.
     */
    private suspend fun syncHotwordsBlocking() {
        val result = HotwordManagerExt.getHotwords("all")
            .onFailure { e ->
                lastFailureTime.set(System.currentTimeMillis())
                Logger.w(TAG, "syncHotwordsFromManager: skipped, getHotwords failed ${e.javaClass.simpleName}: ${e.message}")
            }
        // On a fetch failure, both the native hotwords and the snapshot keep their previous
        // contents.
        if (result.isFailure) return

        // getOrThrow cannot throw here, because the failure case returned above.
        val items = result.getOrThrow().entries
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

        // The words and hits arrays share the order of items, so words[i] pairs with hits[i] on
        // the native side.
        val words = items.map { it.word }.toTypedArray()
        val hits = items.map { it.hitCount.toInt() }.toIntArray()

        val ok = try {
            // Only a status of 0 counts as success; any other code, or any Throwable from the JNI
            // call, is treated as failure.
            nativeUpdateHotwords(words, hits) == 0
        } catch (t: Throwable) {
            Logger.w(TAG, "syncHotwordsFromManager: updateHotwords threw ${t.javaClass.simpleName}: ${t.message}")
            false
        }

        if (ok) {
            // Built from the array the native side accepted; duplicate words collapse into one set
            // entry.
            val wordSet = words.toSet()
            synchronized(lock) {
                hotwords = wordSet
                hotwordsSynced = true
            }
            lastSuccessTime.set(System.currentTimeMillis())
            lastFailureTime.set(0)
            Logger.i(TAG, "syncHotwordsFromManager: injected ${items.size} hotwords")
        } else {
            // The previous snapshot stays in place, so it still describes the last set the native
            // side accepted.
            lastFailureTime.set(System.currentTimeMillis())
            Logger.w(TAG, "syncHotwordsFromManager: updateHotwords returned false (engine not initialized?)")
        }
    }

    /**
     * Called only through initialize, which tracks the lifecycle state around it.
     */
    private external fun nativeInitialize(dataDir: String, userDir: String): Boolean
    private external fun nativeFinalize()
    /**
     * Returns a status code, where 0 means accepted (see syncHotwordsBlocking).
     */
    private external fun nativeUpdateHotwords(words: Array<String>, hits: IntArray): Int

    /** 清空 Native 层所有热词。 */
    private external fun nativeClearHotwords()

    /**
     * clearUserDict always passes "default".
     */
    private external fun nativeClearUserDict(dictName: String): Boolean

    // ---- 会话 ----
    private external fun nativeCreateSession(): Long
    /**
     * Takes a handle returned by nativeCreateSession.
     */
    private external fun nativeDestroySession(sessionId: Long)
    private external fun nativeProcessKey(sessionId: Long, keyCode: Int, modifiers: Int): Boolean
    private external fun nativeInsertLiteral(sessionId: Long, pinyin: Int): Boolean
    /**
     * May return null; getCandidates turns that into an empty list.
     */
    private external fun nativeGetCandidatesRange(sessionId: Long, offset: Int, count: Int): Array<String>?
    private external fun nativeGetCandidatesRangeFiltered(sessionId: Long, offset: Int, count: Int, pinArray: Int): Array<String>?
    private external fun nativeGetCandidateCountFiltered(sessionId: Long, pinArray: Int): Int
    /**
     * Declared non-null, unlike most string getters here, so the wrapper applies no fallback.
     */
    private external fun nativeGetCommitText(sessionId: Long): String

    // ---- 分段选词 ----
    private external fun nativeRollbackLastSegment(sessionId: Long): Boolean
    private external fun nativeExitSegmentedMode(sessionId: Long)
    private external fun nativeSelectCandidateSegment(sessionId: Long, candidateWord: String): Boolean
    private external fun nativeSelectSingleCharCandidate(sessionId: Long, candidateWord: String): Boolean
    /**
     * May return null; getCommittedSentence maps it to "".
     */
    private external fun nativeGetCommittedSentence(sessionId: Long): String?
    private external fun nativeIsSegmentedMode(sessionId: Long): Boolean

    // ---- T9 ----
    private external fun nativeGetOption(sessionId: Long, optionName: String): Boolean
    /**
     * May return null; getInput maps it to "".
     */
    private external fun nativeGetInput(sessionId: Long): String?
    private external fun nativeSelectCandidateByText(sessionId: Long, text: String): Boolean
    private external fun nativeSetOption(sessionId: Long, optName: String, isOn: Boolean)

    // ---- 分词片段 ----
    private external fun nativeGetSegmentProgress(sessionId: Long): IntArray
    /**
     * May return null; the wrappers turn it into an empty list.
     */
    private external fun nativeGetSyllableSegments(sessionId: Long): Array<String>?
    private external fun nativeGetT9PrefixSegments(sessionId: Long): Array<String>?
    private external fun nativeSelectT9Segment(sessionId: Long, pinyin: String): Boolean

    // ---- 自动空格 ----
    private external fun nativeAutoSpaceOnCommit(sessionId: Long, text: String, isLatinMode: Boolean): Boolean
    private external fun nativeAutoSpaceOnDelete(sessionId: Long)
    private external fun nativeAutoSpaceSync(sessionId: Long, text: String?, isLatinMode: Boolean)

    // ---- 按键信息 ----
    private external fun nativeKeyCluster(row: Int, col: Int): IntArray
    private external fun nativeKeyFlickVariants(row: Int, col: Int): IntArray
    private external fun nativeKeyPopupOptions(sessionId: Long, style: Int, option: Int): IntArray

    // ---- 上下文 ----
    private external fun nativeSetPrecedingText(sessionId: Long, text: String)
    private external fun nativeSuggestEmailDomain(sessionId: Long): Boolean

    // keyboard layout JNI entry points.
    private external fun nativeComputeLayout(
        widthPx: Int,
        heightPx: Int,
        densityDpi: Int,
        keyHeight: Int,
        bottomBarHeight: Float,
        shiftRightMarginPx: Float,
        scaleX: Float,
        scaleY: Float,
        bottomInset: Float,
        params: FloatArray,
    ): Long // geometry puntero, 0 si fallo

    /**
     * Every handle-based getter reads the geometry behind a handle from nativeComputeLayout; the
     * handle stays valid until nativeReleaseLayout.
     */
    private external fun nativeLayoutVersion(handle: Long): Long
    private external fun nativeLayoutKeyCount(handle: Long): Int
    private external fun nativeLayoutKeyGeometry(handle: Long): FloatArray
    private external fun nativeLayoutKeyMeta(handle: Long): IntArray
    private external fun nativeLayoutKeyLabels(handle: Long): Array<String>
    private external fun nativeLayoutKeyBadges(handle: Long): Array<String>
    private external fun nativeLayoutParams(handle: Long): FloatArray
    /**
     * Once this has run, the handle must not be passed to any other layout call.
     */
    private external fun nativeReleaseLayout(handle: Long)
    private external fun nativeHitTestKey(handle: Long, x: Float, y: Float): Int

    /** 设置会话选项开关。 */
    @JvmStatic
    fun setOption(sessionId: Long, key: String, value: Boolean) {
        // The option name is passed through unchanged; isT9Mode reads the "t9_mode" option back
        // via nativeGetOption.
        nativeSetOption(sessionId, key, value)
    }
    private external fun nativeSetNotificationListener(listener: CandidatesNotificationListener?)
    private external fun nativeSetSchema(sessionId: Long, schemaId: String)
    private external fun nativeGetCurrentSchema(sessionId: Long): String?

    /**
     * 安装接收会话候选更新通知的监听器，native 层通过 JNI 回调
     * `CandidatesNotificationListener.onCandidatesUpdated()`。
     */
    @JvmStatic
    fun setNotificationListener(listener: CandidatesNotificationListener?) {
        nativeSetNotificationListener(listener)
    }

    // =========================================================
    // 公共接口
    // =========================================================

    // ========================================================================
    // keyboard layout JNI 薄封装 + 几何快照
    // ========================================================================
    fun computeLayout(
        widthPx: Int,
        heightPx: Int,
        densityDpi: Int,
        keyHeight: Int,
        bottomBarHeight: Float,
        shiftRightMarginPx: Float,
        bottomInset: Float,
        outParams: FloatArray,
    ): KeyboardGeometry? {
        // The scale arguments are always 0f here, and outParams is handed to native as the params
        // array.
        val ptr = nativeComputeLayout(
            widthPx, heightPx, densityDpi, keyHeight,
            bottomBarHeight, shiftRightMarginPx,
            0f, 0f, bottomInset,
            outParams,
        )
        // A zero handle means nothing was allocated, so there is nothing to release.
        if (ptr == 0L) return null
        nativeLayoutVersion(ptr)
        val keyCount = nativeLayoutKeyCount(ptr)
        val geometry = nativeLayoutKeyGeometry(ptr)
        val meta = nativeLayoutKeyMeta(ptr)
        val labels = nativeLayoutKeyLabels(ptr)
        val badges = nativeLayoutKeyBadges(ptr)
        val params = nativeLayoutParams(ptr)
        // The returned geometry carries the native handle; the caller owns it and must later pass
        // it to releaseLayout.
        return KeyboardGeometry(
            keyCount = keyCount,
            geometry = geometry,
            meta = meta,
            labels = labels,
            badges = badges,
            params = params,
            nativeHandle = ptr
        )
    }

    fun releaseLayout(layoutHandle: Long) {
        // Zero is ignored, but any non-zero handle is forwarded every time, so each handle must be
        // released only once.
        if (layoutHandle != 0L) nativeReleaseLayout(layoutHandle)
    }

    fun hitTestKey(layoutHandle: Long, x: Float, y: Float): Int {
        // Returns -1 without a native call when there is no layout.
        if (layoutHandle == 0L) return -1
        return nativeHitTestKey(layoutHandle, x, y)
    }

    /**
     * 初始化 native 引擎。
     * @return true = 成功，false = 失败
     */
    @Synchronized
    fun initialize(dataDir: String, userDir: String): Boolean {
        // Returns true without reinitializing, even when dataDir or userDir differ from the first
        // call.
        if (lifecycleState == LifecycleState.INITIALIZED) {
            Logger.i(TAG, "initialize skipped: engine already initialized")
            return true
        }
        // A call made during initialization reports true, since the engine is coming up; one made
        // during finalization reports false.
        if (lifecycleState == LifecycleState.INITIALIZING || lifecycleState == LifecycleState.FINALIZING) {
            Logger.w(TAG, "initialize skipped: lifecycle busy state=$lifecycleState")
            return lifecycleState == LifecycleState.INITIALIZING
        }

        // Set before the native call, so a reentrant call during nativeInitialize takes the busy
        // branch above.
        lifecycleState = LifecycleState.INITIALIZING
        return try {
            val ready = nativeInitialize(dataDir, userDir)
            // If native returns false, the state goes back to UNINITIALIZED, so a later call
            // retries instead of being stuck.
            lifecycleState = if (ready) LifecycleState.INITIALIZED else LifecycleState.UNINITIALIZED
            ready
        } catch (e: Throwable) {
            // The state is reset before rethrowing, so the exception reaches setup's caller and a
            // later call can still retry.
            lifecycleState = LifecycleState.UNINITIALIZED
            Logger.e(TAG, "native initialize exception: ${e.message}")
            throw e
        }
    }

    /**
     * Tears down the native engine and drops the cached context and directory. setSchema skips
     * Japanese preparation until prepareDataDir runs again. The hotword snapshot and
     * hotwordsSynced are left untouched.
     */
    @Synchronized
    fun finalize() {
        if (lifecycleState == LifecycleState.UNINITIALIZED) {
            Logger.i(TAG, "finalize skipped: engine not initialized")
            return
        }
        if (lifecycleState == LifecycleState.INITIALIZING || lifecycleState == LifecycleState.FINALIZING) {
            Logger.w(TAG, "finalize skipped: lifecycle busy state=$lifecycleState")
            return
        }

        lifecycleState = LifecycleState.FINALIZING
        try {
            nativeFinalize()
        } finally {
            appContext = null
            sharedDir = null
            lifecycleState = LifecycleState.UNINITIALIZED
        }
    }

    /**
     * 准备引擎的共享数据目录并返回其绝对路径。
     *
     * 版本标记与当前版本一致时跳过拷贝；否则清空 shared 目录并从 assets/dawg-data 重新拷贝，
     * 全部拷贝成功后才写入版本标记。
     */
    @Synchronized
    fun prepareDataDir(context: Context): String {
        // The shared subdirectory holds the asset copy; the user subdirectory is created
        // separately by setup and is never cleared here.
        val dawgDir = File(context.filesDir, "dawg")
        val sharedDataDir = File(dawgDir, "shared")
        val version = File(sharedDataDir, ".dawg_version")

        // 缓存供日语资源按需准备使用
        this.appContext = context.applicationContext
        // Cached before the version check, so it is set even on the fast path at each launch and
        // setSchema can use it.
        this.sharedDir = sharedDataDir

        // Comparing this constant with the marker file is the only staleness check; the asset
        // contents are never compared, so the constant must change whenever dawg-data changes.
        val actualVersion = "v2_2026.11.16.1"
        if (version.exists()) {
            // trim lets a marker with trailing whitespace or a newline still match.
            val oldVersion = version.bufferedReader().use { it.readText().trim() }
            if (oldVersion == actualVersion) {
                Logger.i(TAG, "DAWG data up-to-date (version: $actualVersion), skip asset scan")
                return sharedDataDir.absolutePath
            }
        }

        // 版本变化或首次安装 → 清掉旧的 shared 目录，重新拷贝 assets
        if (sharedDataDir.exists()) {
            Logger.i(TAG, "DAWG version changed, clearing old data")
            // This also deletes any Japanese files that setSchema installed into the same
            // directory, so they are prepared again on the next switch to Japanese.
            sharedDataDir.deleteRecursively()
        }
        // 注意：不清理 dawgDir 下其它目录（如 dawg/user/）。
        if (!sharedDataDir.exists()) {
            // Recreated so both the copy and the marker write have a target directory.
            sharedDataDir.mkdirs()
        }

        try {
            val mgr = context.assets
            // The marker is written only when every file copied. A partial copy leaves no marker,
            // so the next launch deletes the directory and copies everything again.
            if (copyAssetDir(mgr, "dawg-data", sharedDataDir)) {
                version.writeText(actualVersion)
                Logger.i(TAG, "DAWG data copied to ${sharedDataDir.absolutePath} (version: $actualVersion)")
            } else {
                Logger.e(TAG, "DAWG data copy incomplete, version marker not written; will retry next launch")
            }
        } catch (e: Exception) {
            // A failed marker write also lands here. The path is returned either way, so native
            // initialization proceeds with whatever was copied.
            Logger.e(TAG, "Failed to copy DAWG assets, cause=${e.message}")
        }

        return sharedDataDir.absolutePath
    }

    /**
     * 递归拷贝 assets 目录到目标目录（跳过按需加载的日语资源文件）。
     * @return 全部拷贝成功时为 true
     */
    private fun copyAssetDir(
        mgr: AssetManager,
        src: String,
        dst: File,
    ): Boolean {
        // Creates the destination for every directory, including top-level ones whose files are
        // all skipped.
        if (!dst.exists()) dst.mkdirs()
        // A null listing counts as success with nothing to copy.
        val entries = mgr.list(src) ?: return true

        var success = true
        for (entry in entries) {
            // 跳过日语 DAWG 资源文件（延迟按需导入）
            if (src == "dawg-data" && JapaneseDataInstaller.allResourceFiles.contains(entry)) {
                continue
            }

            val childPath = "$src/$entry"
            val dstFile = File(dst, entry)

            // AssetManager lists an empty array for a plain file, so an entry with no children is
            // handled as a file.
            val children = mgr.list(childPath)
            if (!children.isNullOrEmpty()) {
                // The recursive call comes before the && so it always runs, even after an earlier
                // failure has set success to false.
                success = copyAssetDir(mgr, childPath, dstFile) && success
            } else {
                // JSON 文件始终覆盖；其他文件若已存在则跳过。
                if (!entry.endsWith(".json") && dstFile.exists()) continue

                // Files other than JSON are skipped when they already exist. For example, an
                // existing dict.bin is kept while an existing config.json is overwritten; after
                // the directory wipe above, neither exists yet.
                try {
                    mgr.open(childPath).use { ins ->
                        dstFile.outputStream().use { outs ->
                            ins.copyTo(outs)
                        }
                    }
                } catch (e: Exception) {
                    Logger.w(TAG, "Failed to copy asset $childPath, cause=${e.message}")
                    // One failure marks the whole copy incomplete, but the loop still copies the
                    // remaining entries.
                    success = false
                }
            }
        }
        // True only if no file in this directory or any subdirectory failed.
        return success
    }

    // =========================================================
    // 引擎生命周期管理
    // =========================================================

    /** 创建新的键盘会话引擎实例。 */
    fun createSession(): Long = nativeCreateSession()

    /** 销毁键盘会话引擎，释放资源。 */
    @JvmStatic
    fun destroySession(sessionId: Long) = nativeDestroySession(sessionId)

    /** 清空默认用户词典。 */
    fun clearUserDict() {
        nativeClearUserDict("default")
    }

    // =========================================================
    // 候选获取
    // =========================================================

    /** 获取候选列表（最多 [NATIVE_MAX_CANDIDATES] 条），每项按 "词\t注释" 拆分。 */
    @JvmStatic
    fun getCandidates(sessionId: Long): List<Candidate> {
        // Always fetches the first page: offset 0 and at most 60 entries. A null result gives an
        // empty list.
        val raw = nativeGetCandidatesRange(sessionId, 0, NATIVE_MAX_CANDIDATES) ?: return emptyList()
        return raw.map { str ->
            val parts = str.split("\t", limit = 2)
            // "你好\tni hao" gives text 你好 with comment "ni hao". "你好" alone gives an empty comment.
            // limit = 2 keeps later tabs, so "a\tb\tc" gives comment "b\tc".
            Candidate(text = parts[0], comment = if (parts.size > 1) parts[1] else "")
        }
    }

    /** 按过滤条件获取指定范围的候选列表，每项按 "词\t注释" 拆分。 */
    fun getCandidatesFiltered(sessionId: Long, pinArray: Int, offset: Int, count: Int): List<Candidate> {
        // The Kotlin order (pinArray, offset, count) is rearranged to the native order (offset,
        // count, pinArray).
        val raw = nativeGetCandidatesRangeFiltered(sessionId, offset, count, pinArray) ?: return emptyList()
        return raw.map { str ->
            val parts = str.split("\t", limit = 2)
            Candidate(text = parts[0], comment = if (parts.size > 1) parts[1] else "")
        }
    }

    /**
     * Page size for getCandidates; among these wrappers, entries past index 59 are reachable only
     * through getCandidatesFiltered with an offset.
     */
    const val NATIVE_MAX_CANDIDATES = 60

    /** 获取按条件过滤后的候选数量。 */
    fun getCandidateCountFiltered(pinArray: Int, sessionId: Long): Int =
        nativeGetCandidateCountFiltered(sessionId, pinArray)

    /** 获取待提交文本。 */
    @JvmStatic
    fun getCommitText(sessionId: Long): String = nativeGetCommitText(sessionId)

    /** 选择并提交指定候选项。 */
    @JvmStatic
    fun selectCandidateByText(sessionId: Long, text: String): Boolean =
        nativeSelectCandidateByText(sessionId, text)

    // =========================================================
    // Japanese Direct-Input Operations
    // =========================================================
    fun rollbackLastSegment(sessionId: Long): Boolean =
        nativeRollbackLastSegment(sessionId)

    /**
     * Leaves segmented mode through the native side; no Kotlin state changes.
     */
    @JvmStatic
    fun exitSegmentedMode(sessionId: Long): Unit =
        nativeExitSegmentedMode(sessionId)

    @JvmStatic
    fun selectCandidateSegment(sessionId: Long, candidateSegment: String): Boolean =
        nativeSelectCandidateSegment(sessionId, candidateSegment)

    fun selectSingleCharCandidate(sessionId: Long, candidate: String): Boolean =
        nativeSelectSingleCharCandidate(sessionId, candidate)

    /**
     * A null from native becomes "", so callers cannot tell an empty sentence from none.
     */
    @JvmStatic
    fun getCommittedSentence(sessionId: Long): String =
        nativeGetCommittedSentence(sessionId) ?: ""

    @JvmStatic
    fun isSegmentedMode(sessionId: Long): Boolean =
        nativeIsSegmentedMode(sessionId)

    // =========================================================
    // Schema
    // =========================================================

    /** 切换会话 schema。若 schemaId == "japanese"，会先检查并按需准备日语资源。 */
    @JvmStatic
    fun setSchema(sessionId: Long, schemaId: String) {
        // 在调用 native setSchema() 之前先确保日语资源已落盘；
        // 若资源缺失或准备失败，仅记录日志，仍继续切换 schema。
        if (schemaId == "japanese" && getCurrentSchema(sessionId) != "japanese") {
            // The volatile fields are read once into locals, so a concurrent finalize cannot null
            // them between the check and their use. Because of the schema check above, reselecting
            // Japanese while it is already active skips this preparation entirely.
            val ctx = this.appContext
            val dir = this.sharedDir
            if (ctx != null && dir != null) {
                try {
                    // The manifest is read from the APK assets, not from the copied shared
                    // directory, so it always matches the installed build.
                    val manifest = ctx.assets.open("dawg-data/resource_manifest.json").use {
                        val reader = BufferedReader(
                            InputStreamReader(it, StandardCharsets.UTF_8)
                        )
                        JSONObject(reader.readText())
                    }
                    val filesArray = manifest.getJSONArray("files")
                    val baseFiles = ArrayList<AssetInfo>(
                        JapaneseDataInstaller.baseResourceFiles.size
                    )
                    // Each required base file is found by a linear scan of the manifest's files
                    // array, which costs base files × manifest entries lookups.
                    for (path in JapaneseDataInstaller.baseResourceFiles) {
                        var entry: JSONObject? = null
                        for (i in 0 until filesArray.length()) {
                            val candidate = filesArray.getJSONObject(i)
                            if (candidate.optString("path") == path) {
                                entry = candidate
                                break
                            }
                        }
                        // A base file missing from the manifest aborts preparation before anything
                        // is installed.
                        if (entry == null) {
                            throw IOException("Japanese resource metadata missing: $path")
                        }
                        val bytes = entry.getLong("bytes")
                        val sha256 = entry.getString("sha256").lowercase(Locale.ROOT)
                        val present = entry.getBoolean("present")
                        // An entry must be present, have bytes > 0, and have a sha256 of exactly
                        // 64 hex characters after lowercasing. An uppercase 64-character digest
                        // passes; a 63-character one fails.
                        if (!present || bytes <= 0L || sha256.length != 64 || sha256.any { it !in '0'..'9' && it !in 'a'..'f' }) {
                            throw IOException("Japanese resource metadata invalid: $path")
                        }
                        baseFiles.add(AssetInfo(path, bytes, sha256))
                    }
                    // Install runs on the caller's thread, so a large install blocks setSchema;
                    // each installed file is stamped by its file status.
                    JapaneseDataInstaller.install(
                        dir,
                        baseFiles,
                        DispatchingCallback(0, ctx),
                        CallbackDispatcher(7),
                    )
                    Logger.i(TAG, "Japanese resources ready session=$sessionId")
                } catch (e: Exception) {
                    // Only Exception is caught; an Error propagates and skips nativeSetSchema.
                    Logger.e(TAG, "Japanese preparation failed session=$sessionId target=$schemaId: ${e.message}")
                }
            } else {
                Logger.e(TAG, "Japanese resource directories unavailable session=$sessionId")
            }
        }

        // Reached on every path except a propagated Error, including when Japanese preparation
        // failed or was skipped.
        nativeSetSchema(sessionId, schemaId)
    }

    /** 获取当前会话的 schema ID。 */
    @JvmStatic
    fun getCurrentSchema(sessionId: Long): String = nativeGetCurrentSchema(sessionId) ?: ""

    /** 获取当前输入串。 */
    @JvmStatic
    fun getInput(sessionId: Long): String = nativeGetInput(sessionId) ?: ""
    /**
     * Reads the "t9_mode" option, which can be set through setOption.
     */
    @JvmStatic
    fun isT9Mode(sessionId: Long): Boolean = nativeGetOption(sessionId, "t9_mode")

    /** 获取当前输入的分段列表。 */
    @JvmStatic
    fun getSyllableSegments(sessionId: Long): List<String> =
        nativeGetSyllableSegments(sessionId)?.toList() ?: emptyList()
    @JvmStatic
    fun getT9PrefixSegments(sessionId: Long): List<String> =
        nativeGetT9PrefixSegments(sessionId)?.toList() ?: emptyList()

    /** 获取分词进度（native 返回数组的前两项）。 */
    @JvmStatic
    fun getSegmentProgress(sessionId: Long): Pair<Int, Int> {
        // Assumes the native array has at least two elements; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        val arr = nativeGetSegmentProgress(sessionId)
        return Pair(arr[0], arr[1])
    }

    /**
     * The Kotlin order (keyCode, sessionId) is swapped for native, and keyCode is passed to the
     * parameter named pinyin.
     */
    fun insertLiteral(keyCode: Int, sessionId: Long): Boolean =
        nativeInsertLiteral(sessionId, keyCode)

    /**
     * Needs no session or layout handle; it takes only the row and column.
     */
    fun keyCluster(row: Int, col: Int): IntArray = nativeKeyCluster(row, col)
    fun keyFlickVariants(row: Int, col: Int): IntArray = nativeKeyFlickVariants(row, col)
    /**
     * A zero handle returns an empty array without calling native.
     */
    fun keyPopupOptions(layoutHandle: Long, row: Int, col: Int): IntArray {
        if (layoutHandle != 0L) return nativeKeyPopupOptions(layoutHandle, row, col)
        return IntArray(0)
    }

    /**
     * Modifiers are always 0, and the arguments are reordered to put sessionId first.
     */
    @JvmStatic
    fun processKey(keyCode: Int, sessionId: Long): Boolean =
        nativeProcessKey(sessionId, keyCode, 0)

    fun selectT9Segment(sessionId: Long, pinyin: String): Boolean =
        nativeSelectT9Segment(sessionId, pinyin)

    // =========================================================
    // 自动空格
    // =========================================================

    fun autoSpaceOnCommit(sessionId: Long, text: String, isLatinMode: Boolean): Boolean =
        nativeAutoSpaceOnCommit(sessionId, text, isLatinMode)

    fun autoSpaceOnDelete(sessionId: Long) {
        nativeAutoSpaceOnDelete(sessionId)
    }

    /** 同步光标前文本（最多取末尾 32 个字符）给自动空格逻辑。 */
    @JvmStatic
    fun autoSpaceSync(sessionId: Long, text: String?) {
        // Keeps only the last 32 UTF-16 chars; a 40-char text sends chars 8 to 39. Null is passed
        // through unchanged, and isLatinMode is always true here.
        nativeAutoSpaceSync(sessionId, text?.takeLast(32), true)
    }

    // =========================================================
    // 上下文
    // =========================================================

    @JvmStatic
    fun setPrecedingText(sessionId: Long, text: String) {
        // Same 32-char tail as autoSpaceSync: a 50-char text sends its last 32 chars, while a
        // 20-char text is sent whole.
        val safeText = if (text.length > 32) text.takeLast(32) else text
        nativeSetPrecedingText(sessionId, safeText)
    }

    /**
     * Returns the native boolean unchanged.
     */
    fun suggestEmailDomain(sessionId: Long): Boolean {
        return nativeSuggestEmailDomain(sessionId)
    }
}
