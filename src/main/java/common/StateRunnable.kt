package common

import com.velriria.funaudio.cosyvoice.CandidateExpandPanel
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView

/**
 * A posted step chosen by [kind] on [owner]. Kind 16: the expanded candidate panel's held
 * backspace key deletes again and repeats until the key is lifted.
 */
class StateRunnable(@JvmField val kind: Int, @JvmField val owner: Any) : Runnable {
    override fun run() {
        val panel = owner as CandidateExpandPanel
        val container = panel.listener?.target as? KeyboardContainerView ?: return
        container.backspaceCallback?.onPress()
        panel.mainHandler.postDelayed(this, 50L)
    }
}
