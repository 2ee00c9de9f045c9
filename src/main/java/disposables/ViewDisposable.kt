package disposables

import android.view.View
import android.view.ViewTreeObserver
import callbacks.Disposable
import com.velriria.funaudio.cosyvoice.ui.EdgeToEdgeHelper

/**
 * Undoes a listener registered on a view: kind 7 a global layout listener, kind 8 an insets
 * listener added through EdgeToEdgeHelper.
 */
class ViewDisposable(val kind: Int, val view: View, val listener: Any) : Disposable {
    override fun dispose() {
        when (kind) {
            7 -> view.viewTreeObserver.removeOnGlobalLayoutListener(listener as ViewTreeObserver.OnGlobalLayoutListener)
            else -> synchronized(EdgeToEdgeHelper.insetListeners) {
                EdgeToEdgeHelper.insetListeners[view]?.remove(listener)
            }
        }
    }
}
