/*
 * A function reference bound to a NetworkDiagnostics receiver; its invoke reports whether a
 * latency probe may run, which needs the privacy policy agreed, the account core ready and the
 * account authenticated.
 */
package com.velriria.funaudio.cosyvoice

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 绑定到 [NetworkDiagnostics] 的函数引用：判断当前是否满足延迟探测的前置条件。
 */
internal class ServerLatencyRunner4(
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
), () -> Any {
    /**
     * The && chain stops at the first false check.
     */
    override fun invoke(): Any = with(receiver as NetworkDiagnostics) {
        AppPreferences.isPrivacyPolicyAgreed(appContext)
    } && AccountManager.isCoreReady() &&
        AccountManager.getState() == AccountManager.AccountState.AUTHENTICATED
}
