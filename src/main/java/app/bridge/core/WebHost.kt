package app.bridge.core

/** What hosts a WebContainerView (WebViewActivity). */
interface WebHost
