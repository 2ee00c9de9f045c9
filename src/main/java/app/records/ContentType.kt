package app.records

/** One part of a memo search hit: whether it matched, the string of its prefix and its text. */
data class ContentType(val hasHit: Boolean, val prefixResId: Int, val text: String)
