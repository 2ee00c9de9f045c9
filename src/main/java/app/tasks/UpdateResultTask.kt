package app.tasks

import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import com.velriria.funaudio.cosyvoice.update.UpdateType

/**
 * kind picks the action; target, value and extra are cast differently in each branch.
 * (Build copy: only kind 0, the update-check result; the other kinds stay in the full file in
 * src/pending.)
 */
class UpdateResultTask(
    val kind: Int,
    val target: Any,
    val value: Any,
    val extra: Any?
) : callbacks.ActionCallback {

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                (target as callbacks.AccountLogger).invoke(
                    value as UpdateType,
                    extra as UpdatePolicy?
                )
            }
        }
        return Unit
    }
}
