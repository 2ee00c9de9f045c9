package app.bridge.core

import android.app.ProgressDialog
import android.content.Intent
import android.view.WindowManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.AboutActivity
import com.velriria.funaudio.cosyvoice.ui.InputMethodSetupActivity
import kotlin.jvm.internal.Ref

/**
 * One Runnable type dispatched on kind; target and arg are cast per branch, so a kind paired with
 * the wrong object types fails with ClassCastException at run time, not at construction.
 * (Build copy: only kinds 10, About's update-check progress, and 11, the keyboard setup hand-off, are in the build; the full file is in src/pending.)
 */
class TaskRunnable(val kind: Int, val target: Any?, val arg: Any?) :
        Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                val self = target as AboutActivity
                val holder = arg as Ref.ObjectRef<ProgressDialog?>
                // No dialog is shown over a finishing activity; holder then keeps its previous
                // value, which may be null.
                if (self.isFinishing) return
                val dialog = ProgressDialog(self)
                dialog.setMessage(self.getString(R.string.about_check_updating))
                dialog.setCancelable(false)
                dialog.show()
                // Dimming is cleared after show because the window exists only then.
                dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                holder.element = dialog
            }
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
