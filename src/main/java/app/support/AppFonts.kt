/*
 * Loads the bundled app font once and keeps it in an atomic reference shared by every caller, so
 * later calls return it without taking the lock.
 */
package app.support

import android.content.Context
import android.graphics.Typeface
import com.velriria.funaudio.cosyvoice.tools.Logger
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.atomic.AtomicReference

/**
 * 应用全局字体缓存。首次加载后缓存，减少重复加载开销。
 */
object AppFonts {
	@JvmField
	val cachedTypeface = AtomicReference<Typeface?>()

	@JvmStatic
	fun getTypeface(context: Context): Typeface {
		var typeface: Typeface? = cachedTypeface.get()
		if (typeface != null) return typeface
		// A second check under the lock stops two threads that both saw null from loading the font
		// twice.
		synchronized(this) {
			typeface = cachedTypeface.get()
			if (typeface != null) return typeface
			try {
				if (!context.isRestricted) {
					typeface = ResourcesCompat.getFont(
						context,
						com.velriria.funaudio.cosyvoice.R.font.app_font
					)
				}
			} catch (e: Exception) {
				Logger.e("AppFonts", "cause=font_load_failed fallback=DEFAULT msg=" + e.message)
				typeface = Typeface.DEFAULT
			}
			// A restricted context or a null font result still caches the default, so loading is
			// attempted only once.
			val t = typeface ?: Typeface.DEFAULT
			cachedTypeface.set(t)
			return t
		}
	}
}
