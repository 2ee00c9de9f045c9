package app.bridge.core

import android.content.Intent
import com.velriria.funaudio.cosyvoice.ui.InputMethodSetupActivity

/**
 * One Runnable type dispatched on kind; target and arg are cast per branch, so a kind paired with
 * the wrong object types fails with ClassCastException at run time, not at construction.
 * (Build copy: only kind 11, the keyboard setup hand-off, is in the build; the full file is in src/pending.)
 */
class TaskRunnable(val kind: Int, val target: Any?, val arg: Any?) :
        Runnable {
    override fun run() {
        when (kind) {
            11 -> {
                val self = target as InputMethodSetupActivity
                val activityIntent = arg as Intent
                self.startActivity(activityIntent)
                // The target activity is started first so this one is finished only after the
                // hand-off.
                self.finish()
            }
        }
    }
}
