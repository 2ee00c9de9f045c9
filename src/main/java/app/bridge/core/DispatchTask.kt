package app.bridge.core

import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity

/**
 * 命名分发 Runnable，按 kind 选择要执行的操作。
 * (Build copy: kinds 0-25, SDK internals and screens not in the build, are left out; the full file is in src/pending.)
 */
class DispatchTask(val kind: Int, val target: Any) : Runnable {
    /**
     * kind selects the branch and target is cast to the type that branch expects, so a mismatched
     * pair fails with ClassCastException.
     */
    override fun run() {
        when (kind) {
            else -> (target as VoiceInputTutorialActivity).syncFragmentHost()
        }
    }
}
