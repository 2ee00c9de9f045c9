package app.bridge.core

import com.velriria.funaudio.cosyvoice.webcontainer.WebContainerHostMode

// ── 调用上下文 ──

/** 处理器执行上下文 */
data class Invocation(
  val api: String,
  val pageUrl: String?,
  val hostMode: WebContainerHostMode,
)
