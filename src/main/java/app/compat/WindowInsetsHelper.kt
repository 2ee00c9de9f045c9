/*
 * Reads the current window metrics from the context's WindowManager and wraps their platform
 * insets in WindowInsetsCompat, so callers can work with the androidx inset types.
 */
package app.compat

import android.content.Context
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat

object WindowInsetsHelper {
    fun currentWindowInsets(context: Context): WindowInsetsCompat {
        val windowManager = context.getSystemService(WindowManager::class.java)
        val windowInsets = windowManager.currentWindowMetrics.windowInsets
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets)
    }
}
