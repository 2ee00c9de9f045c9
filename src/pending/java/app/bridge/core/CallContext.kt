/*
 * Gives a handler a one-shot way to reply and access to a pool of reusable byte buffers. set must
 * run before complete; it stores the bridge, envelope, shared completed flag and start time that
 * complete passes on to WebBridge.respond. The pool is a TreeSet searched with the probe entry,
 * whose queryMin is set to the requested size.
 */
package app.bridge.core

import app.buffer.BufferPool
import app.buffer.BufferPoolHolder
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.TreeSet
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** 调用上下文句柄。提供 complete 和 buffer 池访问 */
class CallContext {
  private var bridge: WebBridge? = null
  private var call: BridgeEnvelope? = null
  private var completed: Ref.BooleanRef? = null
  /** 仅供 WebBridge.invoke 内部设置 */
  internal fun set(
    bridge: WebBridge,
    call: BridgeEnvelope,
    completed: Ref.BooleanRef,
    startTimeMs: Long,
  ) {
    this.bridge = bridge
    this.call = call
    this.completed = completed
    this.startTimeMs = startTimeMs
  }

  /** 第一次调用有效，重复调用只打警告日志 */
  fun complete(result: Result<JSONObject>) {
    // completed is the Ref created per call in BridgeCallRunnable, so every later complete only
    // logs a warning.
    if (completed!!.element) { Logger.w("WebBridge", "handler completed twice api=${call!!.api}"); return }
    completed!!.element = true
    bridge!!.respond(call!!.callId, call!!.api, result, startTimeMs)
  }

  private var startTimeMs: Long = 0

  // ── Buffer 池访问 ──

  /** 池中缓存的字节总数 */
  var pooledBytes: Long = 0

  /** 空闲 buffer，按容量排序 */
  var pool: TreeSet<BufferPool.Bytes>? = null

  /** 用于按容量查找的探针 */
  var probe: BufferPool.Bytes? = null

  /** 借出容量 ≥ size 的 Bytes（复用的会清零、size 置 0）；过大时直接新建 */
  @Synchronized
  fun acquire(size: Int): BufferPool.Bytes {
    // Requests of 524288 bytes or more always skip the pool.
    if (size >= 524288) return BufferPool.Bytes.fresh(size)
    val key = probe!!
    key.queryMin = size
    // ceiling returns the least entry at or above the probe in the set's ordering. A null result
    // means nothing fits, and a fresh buffer is made.
    val candidate = pool!!.ceiling(key)
    if (candidate == null) return BufferPool.Bytes.fresh(size)
    java.util.Arrays.fill(candidate.buf, 0.toByte())
    candidate.size = 0
    pool!!.remove(candidate)
    pooledBytes -= candidate.queryMin.toLong()
    return candidate
  }

  /** 拷贝数据进池化 buffer */
  fun acquire(size: Int, data: ByteArray): BufferPool.Bytes {
    val b = acquire(size)
    // Copies size bytes from the start of data, so data must hold at least size bytes. size is set
    // afterwards because acquire returns it as 0.
    data.copyInto(b.buf!!, 0, 0, size)
    b.size = size
    return b
  }

  /** 从 ByteBuffer 借出拷贝 */
  fun acquire(data: java.nio.ByteBuffer, size: Int): BufferPool.Bytes {
    val b = acquire(size)
    data.get(b.buf!!, 0, size)
    b.size = size
    return b
  }

  companion object {
    /** 全局共享的 buffer 池实例 */
    @JvmStatic
    fun obtain(): CallContext = BufferPoolHolder.instance
  }
}
