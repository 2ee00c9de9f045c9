/*
 * Shows a transparent screen that asks for the microphone permission and reports the outcome
 * through setResult, a local broadcast and tracking events. onCreate finishes at once with
 * RESULT_OK when the permission is already held. Otherwise it posts PermissionRequestTask to the
 * hint card, so the task runs after the card is laid out, and onRequestPermissionsResult handles
 * the answer. A permanent denial hides the card and shows a settings dialog, whose result arrives
 * through the fragment result listener registered in onCreate.
 */
package com.velriria.funaudio.cosyvoice

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

/**
 * 透明权限请求 Activity：在提示卡片布局完成后申请麦克风权限，并上报结果。
 *
 * source 判定:
 *   - "lazy" + 权限已授予 → 发本地广播 + setResult(RESULT_OK) + finish()
 *   - 其他来源 + 权限已授予 → setResult(RESULT_OK) + finish()
 *   - 永久拒绝 → 隐藏提示卡片并弹出去设置对话框
 *   - 拒绝或弹窗被取消 → finish()
 */
class PermissionRequestActivity : BaseActivity() {

    private var hintCard: View? = null
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Tags the tracking events; "lazy" is also the only source that triggers the grant broadcast.
     */
    @JvmField var source: String = "lazy"

    override fun setRequestedOrientation(requestedOrientation: Int) {
        // 透明 Activity 忽略所有方向请求。
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_request)

        // A missing or empty extra falls back to "lazy".
        source = intent.getStringExtra("extra_source")?.takeIf { it.isNotEmpty() } ?: "lazy"

        hintCard = findViewById(R.id.permission_hint_card)

        // 监听去设置对话框的结果
        supportFragmentManager.setFragmentResultListener(
            "request_mic_permission_denied", this, CallbackBridge(this)
        )

        // 透明主题确保无阻断
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setDimAmount(0f)

        // This early grant path returns RESULT_OK without the local broadcast, even for the "lazy"
        // source.
        val isGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (isGranted) {
            setResult(RESULT_OK)
            finish()
            return
        }

        Log.i("PermissionRequest", "First request, scheduling permission dialog after hint card is laid out")
        // 提示卡片布局完成后再触发系统权限弹窗
        hintCard?.post(PermissionRequestTask(this, 0))
    }

    override fun onDestroy() {
        // Clears only this handler's queue; the task posted to hintCard goes through the view's
        // own queue.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** 透明 Activity 退出不需要页面转场动画 */
    override fun finish() {
        super.finish()
        // Called after super.finish, so the exit uses no transition animation.
        overridePendingTransition(0, 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any request code other than 100 just closes the screen.
        if (requestCode != 100) {
            finish()
            return
        }

        // grantResults 为空：弹窗被取消，状态不变
        if (grantResults.isEmpty()) {
            Log.i("PermissionRequest", "Permission dialog cancelled (no result), keep state unchanged")
            Stat.track(
                "permission_result", 103,
                hashMapOf("permission" to "microphone", "source" to source, "result" to "cancelled"),
                Stat.Priority.LOW
            )
            finish()
            return
        }

        // Only the first entry of grantResults is read.
        val isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
        Log.i("PermissionRequest", "onRequestPermissionsResult: granted=$isGranted")

        if (isGranted) {
            // 通过：lazy 来源额外发本地广播
            Stat.track(
                "permission_result", 103,
                hashMapOf("permission" to "microphone", "source" to source, "result" to "granted"),
                Stat.Priority.LOW
            )
            if ("lazy" == source) {
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("com.velriria.funaudio.cosyvoice.action.PERMISSION_GRANTED"))
            }
            setResult(RESULT_OK)
            finish()
        } else {
            // After a denial, a false result from shouldShowRequestPermissionRationale counts as a
            // permanent denial. The screen then stays open behind the dialog instead of finishing.
            val permanentlyDenied = !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
            if (permanentlyDenied) {
                Log.i("PermissionRequest", "Still permanently denied, showing settings dialog")
                Stat.track(
                    "permission_result", 103,
                    hashMapOf(
                        "permission" to "microphone", "source" to source,
                        "result" to "permanently_denied"
                    ),
                    Stat.Priority.LOW
                )

                // 隐藏提示卡片，弹窗独占交互
                hintCard?.visibility = View.GONE

                val title = this.getString(R.string.title_permission_request)
                val message = this.getString(R.string.message_permission_denial)
                val sure = getString(R.string.ok)
                val cancel = getString(R.string.cancel)
                // The dialog's request key matches the listener set in onCreate, so its answer
                // reaches CallbackBridge.
                FragmentFactory.newConfirmDialog(
                    title, message, sure, cancel,
                    "request_mic_permission_denied", "normal", false, false
                ).show(supportFragmentManager, "mic_permission_denied")
            } else {
                Stat.track(
                    "permission_result", 103,
                    hashMapOf(
                        "permission" to "microphone", "source" to source,
                        "result" to "denied"
                    ),
                    Stat.Priority.LOW
                )
                finish()
            }
        }
    }
}
