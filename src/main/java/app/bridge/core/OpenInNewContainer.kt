package app.bridge.core

import app.navigation.HighlightText

/**
 * 在新的容器中打开 [url]。
 */
data class OpenInNewContainer(val url: String) : HighlightText()
