/*
 * Quick memo launches land here and this activity never shows a screen of its own. Users who have
 * not agreed to the privacy policy, or whose account state is anonymous, are sent to MainActivity.
 * A NewRecordActivity that is still alive and in a recording session is brought back. Otherwise a
 * new NewRecordActivity is started and asked to enter picture-in-picture. The privacy and
 * new-session paths finish this activity at once, while the reuse path leaves its finish to a task
 * that runs later.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Intent
import android.os.Bundle
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.selretra.AudioMimeTypes
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import app.network.support.RecordIntentFactory
import app.ui.HistoryDetailBinding

class MemoQuickLaunchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a page_source extra, the launch is counted as quick_action, and that same source
        // is passed on to the new record intent.
        val source = intent.getStringExtra("page_source")
            ?: "quick_action"
        Logger.i(TAG, "onCreate: quick launch memo, source=$source")

        // 1. 拦截：未同意协议或匿名状态，归入 MainActivity
        if (!AppPreferences.isPrivacyPolicyAgreed(this)) {
            Logger.i(TAG, "onCreate: privacy not agreed, route to MainActivity")
            val hintIntent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(hintIntent)
            finish()
            return
        }
        if (AccountManager.getState() == AccountManager.AccountState.ANONYMOUS) {
            Logger.i(TAG, "onCreate: anonymous, route to MainActivity to trigger login")
            val hintIntent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(hintIntent)
            finish()
            return
        }

        // 2. 尝试复用全局状态
        val existingHost = SelreTraHolder.currentService
        val existingActivityRef = SelreTraHolder.activityRef
        val existingActivity = existingActivityRef?.get() as? NewRecordActivity
        // A recorder that is finishing, or whose weak reference has been cleared, is ignored, and
        // the code falls through to starting a new session.
        val activeActivity = existingActivity?.takeIf { !it.isFinishing }
        if (activeActivity != null) {
            val state = SelreTraHolder.state()
            // 状态序号 1~4 视为录音会话进行中
            val inRecordingSession = when (state.ordinal) {
                1, 2, 3, 4 -> true
                else -> false
            }
            if (inRecordingSession) {
                Logger.i(TAG, "onCreate: reuse existing record session, state=$state")
                val restored = activeActivity.restoreFromPipFromHome()
                // If restoring from picture-in-picture fails, the record screen is started again
                // so it comes to the front.
                if (!restored) {
                    startActivity(Intent(this, NewRecordActivity::class.java))
                }
                // This branch returns without calling finish(). Instead, FinishOrFocusTask is
                // posted on the decor view to run after 3000 ms.
                window.decorView.postDelayed(FinishOrFocusTask(this, 0), 3000L)
                return
            }
        }

        // 3. 创建新会话
        Logger.i(TAG, "onCreate: launching NewRecordActivity in PiP, source=$source")
        AudioMimeTypes.pipRequested = true
        HistoryDetailBinding.lastInstance?.release()

        // No record title, asking the new screen to enter picture-in-picture as soon as it opens.
        startActivity(RecordIntentFactory.createRecordIntent(this, "", source).putExtra("enter_pip_immediately", true))
        finish()
    }

    companion object {
        private const val TAG = "MemoQuickLaunch"
    }
}
