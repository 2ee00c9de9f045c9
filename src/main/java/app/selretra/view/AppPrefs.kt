package app.selretra.view

/** What a cached summary renderer was built for: the font scale, the density and the night-mode bits. */
data class AppPrefs(val fontScale: Float, val density: Float, val nightMode: Int)
