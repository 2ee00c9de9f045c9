package app.bridge.core

import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity
import com.velriria.funaudio.cosyvoice.webcontainer.WebContainerState

/**
 * 命名分发 Runnable，按 kind 选择要执行的操作。
 * (Build copy: kinds 1-25, SDK internals and screens not in the build, are left out; the full file is in src/pending.)
 */
class DispatchTask(val kind: Int, val target: Any) : Runnable {
    /**
     * kind selects the branch and target is cast to the type that branch expects, so a mismatched
     * pair fails with ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> run {
                val view = target as WebContainerView
                // Only a view still in LOADING is failed; a view that already finished ignores the
                // timeout.
                if (view.state == WebContainerState.LOADING) {
                    Logger.e("WebContainer", "load timeout after " + view.config.loadTimeoutMs + "ms")
                    view.fail("timeout")
                }
            }
            else -> (target as VoiceInputTutorialActivity).syncFragmentHost()
        }
    }
}
