package listeners

import android.view.ViewGroup
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.ui.widgets.InsetsCallback
import com.velriria.funaudio.cosyvoice.ui.widgets.OverlayListener

/**
 * The keyboard's side of the height adjust (the manager's height and gap listener, the overlay's
 * listener): the manager's height, bottom gap and side insets laid onto the input view as the
 * overlay's drags, its reset and its confirm change them.
 */
class HeightChangeListener(private val service: FunAudioInputMethodService) : OverlayListener {

    /**
     * The side strips were let go, or reset / confirm: the candidate bar and both pages take the
     * insets (not the whole input view: the overlay over the pages insets its card itself).
     */
    @JvmField
    val insetsCallback = InsetsCallback { left, right ->
        val container = service.keyboardContainer
        for (v in listOf(container?.candidateBar, container?.keyboardFrame, service.voicePanel)) {
            val lp = v?.layoutParams as? ViewGroup.MarginLayoutParams ?: continue
            lp.leftMargin = left; lp.rightMargin = right; v.layoutParams = lp
        }
    }

    /** The keys take the manager's height less the candidate bar over them; the gap pads the keyboard's bottom. */
    fun onHeightChanged(value: Int) {
        val manager = service.voicePanel?.heightManager ?: return
        val container = service.keyboardContainer ?: return
        val frame = container.keyboardFrame ?: return
        frame.layoutParams = frame.layoutParams.apply { height = manager.currentHeight - (container.candidateBar?.layoutParams?.height ?: 0) }
        container.setPadding(container.paddingLeft, container.paddingTop, container.paddingRight, manager.bottomGapPx)
    }
}
