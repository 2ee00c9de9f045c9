/*
 * Removes strings the default Paint cannot draw by checking each code point for a glyph.
 * Per-code-point answers are cached in a map guarded by the object's lock.
 */
package app.support

import android.graphics.Paint

object EmojiFilter {
	@JvmField
	val paint = Paint()
	@JvmField
	val glyphCache: HashMap<Int?, Boolean?> = HashMap<Int?, Boolean?>(512)

	@JvmStatic
	fun filterSupported(texts: MutableList<String?>): MutableList<String?> {
		if (texts.isEmpty()) return texts
		// When every entry renders, the original list is returned as is. Only on the first failure
		// is a new list built, which rechecks all entries.
		for (e in texts) {
			if (!canRender(e)) {
				val filtered = ArrayList<String?>()
				for (e2 in texts) {
					if (canRender(e2)) {
						filtered.add(e2)
					}
				}
				return filtered
			}
		}
		return texts
	}

	fun canRender(emoji: String?): Boolean {
		if (emoji == null || emoji.isEmpty()) return false
		var i = 0
		val len: Int = emoji.length
		while (i < len) {
			val codePoint: Int = emoji.codePointAt(i)
			i += Character.charCount(codePoint)
			// The zero-width joiner links emoji sequences and has no glyph of its own, so it is
			// skipped.
			if (codePoint == 0x200D) continue
			// 变体选择符 VS15/VS16 跳过；ASCII 直接允许
			if (codePoint == 0xFE0E || codePoint == 0xFE0F) continue
			if (codePoint < 128) continue
			var ok: Boolean = true
			synchronized(this) {
				val cached: Boolean? = glyphCache.get(codePoint)
				ok = cached
					?: run {
						val n = Character.toChars(codePoint)
						val result = paint.hasGlyph(String(n))
						// The cache is cleared all at once when it reaches 4096 code points, which
						// bounds its size.
						if (glyphCache.size >= 4096) glyphCache.clear()
						glyphCache.put(codePoint, result)
						result
					}
			}
			if (!ok) return false
		}
		return true
	}
}
