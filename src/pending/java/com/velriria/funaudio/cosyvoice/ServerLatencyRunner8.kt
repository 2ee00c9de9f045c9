/*
 * A function reference bound to a NetworkDiagnostics receiver: it turns a JSON metadata string
 * into a NetworkMetrics through parseNetworkMetrics, and on any failure it logs and returns an
 * error result.
 */
package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * 绑定到 [NetworkDiagnostics] 的函数引用：将诊断元数据 JSON 解析为 [NetworkMetrics]，
 * 解析失败时返回错误结果。
 */
internal class ServerLatencyRunner8(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int
) : FunctionReferenceImpl(
    arity,
    receiver,
    owner,
    name,
    signature,
    flags
), (Any) -> Any {
    override fun invoke(p1: Any): Any = with(receiver as NetworkDiagnostics) {
        runCatching {
            // A p1 that is not a String, or text that is not valid JSON, throws here, and
            // runCatching catches it.
            JSONObject(p1 as String).let { json ->
                NetworkMetrics.httpMetricKeys.let {
                    // Every top-level key is mapped to its converted value before parsing.
                    json.keys().asSequence().associateWith {
                        json.get(it).toJavaValue()
                    }.parseNetworkMetrics()
                }
            }
        }
    }.onFailure {
        // Only a fixed message is logged; the exception's details are not.
        Logger.e("ServerLatency", "diagnostic metadata could not be decoded")
    }.getOrElse {
        // The fallback result carries the code "diagnostic_error".
        NetworkMetrics.httpMetricKeys.let {
            AppSupportUtils.buildErrorResult("diagnostic_error")
        }
    } as NetworkMetrics
}
