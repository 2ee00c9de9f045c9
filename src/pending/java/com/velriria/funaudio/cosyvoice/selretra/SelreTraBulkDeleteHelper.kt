package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 多选删除 helper
 *
 * 设计:
 *  - 一次拉取全部 id(limit=100000)
 *  - Semaphore(4) 限制并发 delete
 */
object SelreTraBulkDeleteHelper {

    private var isRunning = false
    private var progressView: android.view.View? = null

    suspend fun run(activity: android.app.Activity, sourceType: Int, onFinished: (success: Int, fail: Int) -> Unit) {
        // Re-entry guard: a second call while one is running returns at once without calling
        // onFinished.
        if (isRunning) return
        isRunning = true

        // 1. 全量拿 id 列表(limit=100000)
        val ids = suspendCancellableCoroutine<List<String>> { cont ->
            SelreTraEngine.queryRecordListStreaming(
                locale = "",
                limit = 100000,
                source = sourceType,
                callback = ResultCallback(cont)
            )
        }
        Logger.i("SelreTraBulkDelete", "bulk delete enumerated ${ids.size} ids sourceType=$sourceType")

        // 2. 并发删除,全部完成后返回成功/失败数
        val (success, fail) = deletePooled(ids)
        Logger.i("SelreTraBulkDelete", "bulk delete done success=$success fail=$fail")

        // 3. 收尾
        (progressView?.parent as? android.view.ViewGroup)?.removeView(progressView)
        progressView = null
        isRunning = false
        onFinished(success, fail)
    }

    private suspend fun deletePooled(ids: List<String>): Pair<Int, Int> {
        // At most four deleteRecord calls run at the same time.
        val sem = Semaphore(4)
        val succ = AtomicInteger(0)
        val fail = AtomicInteger(0)
        // coroutineScope { } 等所有 launch 均完成,再继续后续代码
        coroutineScope {
            ids.forEach { id ->
                launch(Dispatchers.IO) {
                    sem.withPermit {
                        // An exception counts as a failure (rc -1) instead of cancelling the
                        // sibling deletes in the scope.
                        val rc = try {
                            SelreTraEngine.deleteRecord(id)
                        } catch (e: Exception) {
                            Logger.w("SelreTraBulkDelete", "deleteRecord failed cause=exception id=$id ${e.message}")
                            -1
                        }
                        // Only rc 0 counts as success; any other code is a failure, so success
                        // plus fail equals ids.size.
                        if (rc == 0) succ.incrementAndGet() else fail.incrementAndGet()
                    }
                }
            }
        }
        return succ.get() to fail.get()
    }
}
