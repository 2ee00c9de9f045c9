/*
 * Turns the callback-driven HotwordManager add, delete, get and update calls into suspend
 * functions that return a Result instead of throwing. Each function suspends, builds a callback
 * object around the continuation and dispatches the async call. A nonzero return code, or anything
 * thrown while dispatching, is logged and resumes the caller at once with a failure. Otherwise the
 * coroutine stays suspended until the callback resumes it, and success and failure give that
 * callback a ready-made Result.
 */
package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object HotwordManagerExt {

    /** A successful Result, boxed, for the Java callbacks to resume with (Java cannot build one). */
    @JvmStatic
    fun success(value: Any?): Any = Result.success(value)

    /** A failed Result, boxed, for the Java callbacks to resume with. */
    @JvmStatic
    fun failure(error: Throwable): Any = Result.failure<Any?>(error)
    
    suspend fun addHotwords(words: Array<String>): Result<HotwordAddResult> = suspendCancellableCoroutine<Result<HotwordAddResult>> { cont ->
        try {
            val rc = HotwordManager.addHotwordsAsync(words, AddHotwordsCallback(cont))
            // rc 0 means the call was dispatched, so nothing resumes here; any other value, for
            // example rc=-1, resumes right away with a failure whose message carries that code.
            if (rc != 0) {
                Logger.e("HotwordManagerExt", "addHotwords dispatch failed rc=$rc")
                cont.resume(Result.failure(Exception("添加热词失败 rc=$rc")))
            }
        } catch (e: Throwable) {
            // Exceptions from the dispatch itself become a failed Result, so callers only need to
            // check the Result, never catch.
            Logger.e("HotwordManagerExt", "addHotwords exception: ${e.javaClass.simpleName}: ${e.message}", e)
            cont.resume(Result.failure(e))
        }
    }
    
    suspend fun deleteHotwords(words: Array<String>): Result<Unit> = suspendCancellableCoroutine<Result<Unit>> { cont ->
        try {
            // Unlike the add and get callbacks, this one also receives the words being deleted.
            val rc = HotwordManager.deleteHotwordsAsync(words, DeleteHotwordsCallback(cont, words))
            if (rc != 0) {
                Logger.e("HotwordManagerExt", "deleteHotwords dispatch failed rc=$rc")
                cont.resume(Result.failure(Exception("删除热词失败 rc=$rc")))
            }
        } catch (e: Throwable) {
            Logger.e("HotwordManagerExt", "deleteHotwords exception: ${e.javaClass.simpleName}: ${e.message}", e)
            cont.resume(Result.failure(e))
        }
    }
    
    suspend fun getHotwords(label: String): Result<HotwordSnapshot> = suspendCancellableCoroutine<Result<HotwordSnapshot>> { cont ->
        try {
            val rc = HotwordManager.getHotwordsAsync(label, GetHotwordsCallback(cont))
            if (rc != 0) {
                Logger.e("HotwordManagerExt", "getHotwords dispatch failed rc=$rc")
                cont.resume(Result.failure(Exception("获取热词列表失败 rc=$rc")))
            }
        } catch (e: Throwable) {
            Logger.e("HotwordManagerExt", "getHotwords exception: ${e.javaClass.simpleName}: ${e.message}", e)
            cont.resume(Result.failure(e))
        }
    }
    
    suspend fun updateHotword(oldWord: String, newWord: String): Result<HotwordManager.HotwordOperationResult> = suspendCancellableCoroutine<Result<HotwordManager.HotwordOperationResult>> { cont ->
        try {
            // Both the old and the new word go to the callback along with the continuation.
            val rc = HotwordManager.updateHotwordAsync(oldWord, newWord, UpdateHotwordCallback(cont, oldWord, newWord))
            if (rc != 0) {
                Logger.e("HotwordManagerExt", "updateHotword dispatch failed rc=$rc")
                cont.resume(Result.failure(Exception("更新热词失败 rc=$rc")))
            }
        } catch (e: Throwable) {
            Logger.e("HotwordManagerExt", "updateHotword exception: ${e.javaClass.simpleName}: ${e.message}", e)
            cont.resume(Result.failure(e))
        }
    }
}
