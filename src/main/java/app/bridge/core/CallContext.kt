package app.bridge.core

import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 调用上下文句柄。提供 complete 和 buffer 池访问
 * (Build copy: the buffer pool, which no job reaches, is left out; the full file is in src/pending.)
 */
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
    if (completed!!.element) { Logger.w("WebBridge", "handler completed twice api=${call!!.api}"); return }
    completed!!.element = true
    // Marks the call done before responding, so a second complete() only logs a warning and the
    // page gets exactly one response per callId.
    bridge!!.respond(call!!.callId, call!!.api, result, startTimeMs)
  }

  private var startTimeMs: Long = 0
}
