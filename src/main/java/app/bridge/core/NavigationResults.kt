/*
 * Three of the navigation outcomes: two singletons, and one that carries the URL to open outside.
 */
package app.bridge.core

import app.navigation.HighlightText

// How the container handles a navigation (HybridInterceptor.interceptNavigation); OpenInNewContainer is the fourth.
object AllowLoad : HighlightText()

object BlockLoad : HighlightText()

class OpenExternal(val url: String) : HighlightText()
