/*
 * Attaches per-view work to attach and detach events, with id selecting both the branch and the
 * type that target is cast to. Attach installs a circular touch region, posts a deferred panel
 * action, or registers a touch-exploration listener; detach removes global layout listeners or the
 * touch-exploration listener. The layout-listener branches also unregister this listener, making
 * them one-shot.
 */
package app.attach

import android.os.Build
import android.view.View
import accessibility.TouchExplorationListener
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoiceWindow
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.DeferredOwnerAction
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import textinput.EndIconLayout

class AttachStateListener(val id:Int,val target:Any): View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        when(id){
            0->{}
            1->{}
            2->{
                target as GlobalVoiceWindow
                // Touchable regions on a root surface control need API 33, so older devices keep
                // the default touch area.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
                val inset = target.margin
                val size = target.windowSize
                // E.g. size 100 and margin 10 give radius 50 and centre (60, 60), clipped to a 120
                // by 120 square.
                val radius = size / 2f
                val cx = inset + radius
                val cy = inset + radius
                val wave = android.graphics.Path().apply {
                    addCircle(cx, cy, radius, android.graphics.Path.Direction.CW)
                }
                val totalSize = size + inset * 2
                val region = android.graphics.Region().apply {
                    setPath(wave, android.graphics.Region(0, 0, totalSize, totalSize))
                }
                try {
                    target.waveView.rootSurfaceControl?.setTouchableRegion(region)
                } catch (e: RuntimeException) {
                    Logger.e(
                        "GlobalVoiceWindow",
                        "touch region failed error=${e.javaClass.simpleName}",
                        e
                    )
                }
            }
            3->{
                target as VoiceInputPanelView
                view.post(DeferredOwnerAction(target, 5))
            }
            else->{
                target as EndIconLayout
                val listener = target.touchExplorationListener
                val manager = target.accessibilityManager
                // Registers only while still attached, so a listener is not added for a view that
                // has already left its window.
                if (listener != null && manager != null && target.isAttachedToWindow) {
                    manager.addTouchExplorationStateChangeListener(TouchExplorationListener(listener))
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        when(id){
            0->{
                target as BubbleFanMenuView
                val observer = target.treeObserver
                if (observer != null) {
                    // A stored observer that is no longer alive cannot remove listeners, so the
                    // view's current observer is taken instead.
                    if (!observer.isAlive) target.treeObserver = view.viewTreeObserver
                    target.treeObserver?.removeGlobalOnLayoutListener(target.globalLayoutListener)
                }
                // Removing itself means this cleanup runs only once.
                view.removeOnAttachStateChangeListener(this)
            }
            1->{
                target as LayoutChangeListener
                val observer = target.treeObserver
                if (observer != null) {
                    if (!observer.isAlive) target.treeObserver = view.viewTreeObserver
                    target.treeObserver?.removeGlobalOnLayoutListener(target.globalLayoutListener)
                }
                view.removeOnAttachStateChangeListener(this)
            }
            2->{}
            3->{}
            else->{
                target as EndIconLayout
                val listener = target.touchExplorationListener
                if (listener != null) {
                    target.accessibilityManager?.removeTouchExplorationStateChangeListener(
                        TouchExplorationListener(listener)
                    )
                }
            }
        }
    }
}
