package app.bridge.core

/** 标题栏单个按钮定义 */
internal data class TitleBarButtonSpec(
  val id: String,
  val iconKey: String?,
  val text: String?,
)
