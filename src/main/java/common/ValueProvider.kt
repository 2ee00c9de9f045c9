package common

import android.content.Context
import callbacks.Completion
import com.velriria.funaudio.cosyvoice.CacheResetAction
import com.velriria.funaudio.cosyvoice.FixedLogoutParticipants
import java.util.EnumMap

/**
 * The logout participants by slot; [errorLog] receives one line per participant that failed.
 */
class ValueProvider(private val errorLog: Completion) {
    private val participants = EnumMap<FixedLogoutParticipants.Slot, CacheResetAction>(FixedLogoutParticipants.Slot::class.java)

    /** Registering a slot again replaces its participant, so repeated logouts run each once. */
    @Synchronized
    fun register(slot: FixedLogoutParticipants.Slot, participant: CacheResetAction) {
        participants[slot] = participant
    }

    /** Runs every participant in slot order, even after a failure; true when all cleared. */
    @Synchronized
    fun runAll(context: Context, previousUserId: String, taskId: Long): Boolean {
        var allCleared = true
        for ((slot, participant) in participants) {
            if (!participant.execute(context, previousUserId)) {
                errorLog.apply("participant failed slot=$slot taskId=$taskId")
                allCleared = false
            }
        }
        return allCleared
    }
}
