package androidx.profileinstaller

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.RecordReviewCardController

/**
 * Runnable that carries several unrelated deferred tasks. mode picks the task, and target, code
 * and payload mean something different for each mode.
 * Build copy: only the review-generation watchdog (mode 7) is joined; the full file is in src/pending.
 */
class a_2(
    val target: Any?,
    val code: Int,
    val payload: Any?,
    val mode: Int
) : Runnable {

    // Each mode is a separate deferred task sharing this runnable.
    override fun run() {
        when (mode) {
            else -> {
                val c = target as RecordReviewCardController
                // The timeout acts only while code still equals pendingCardCount. Any other value
                // makes this run a no-op.
                if (code == c.pendingCardCount) {
                    c.profileInstaller = null
                    val date = payload as String
                    Logger.e("RecordReviewModule", "generate timeout date=" + date + " elapsed=60000ms")
                    val cards = c.cardViews
                    val size = cards.size
                    var i = 0
                    while (i < size) {
                        val card = cards[i]
                        i++
                        c.releaseCardAnimation(card)
                    }
                    val ctx = c.fragment.requireContext()
                    ToastUtils.showResourceText(ctx, R.string.ease_memo_record_cards_failed, null, ToastUtils.Style.ERROR, 28)
                    c.bindPromoCard(date, "generate_timeout")
                }
            }
        }
    }
}
