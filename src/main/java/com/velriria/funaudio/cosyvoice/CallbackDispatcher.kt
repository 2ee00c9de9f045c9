/*
 * Dispatches on an integer handler index so one Completion class can serve as several small
 * callbacks. Each branch casts arg to the type it expects, so an argument of another type throws
 * at the cast. A branch either returns a string or a delegated call's result, or runs a side
 * effect and returns Unit. Indices with no branch here, such as 1, 4 or anything above 16, also
 * return Unit.
 */
package com.velriria.funaudio.cosyvoice

import android.system.Os
import callbacks.Completion
import callbacks.EventCallback
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.RecordingOverlayHost
import com.velriria.funaudio.cosyvoice.tools.Logger
import org.json.JSONObject
import java.io.File

/**
 * One-argument callback whose body is selected by [handlerIndex].
 */
class CallbackDispatcher(val handlerIndex: Int) : Completion {

    override fun apply(arg: Any?): Any? {
        when (handlerIndex) {
            0 -> {
                val msg = arg as String
                Logger.e("AccountLogoutCoordinator", msg)
                return Unit
            }
            2 -> {
                val it = arg as AccountChange
                ClipboardHistoryManager.syncAccount()
                return Unit
            }
            3 -> {
                val byte = arg as Byte
                // Masking with 0xFF first turns the signed byte into 0..255, so -1 becomes 255 and
                // prints as "ff".
                return String.format("%02x", byte.toInt() and 0xFF)
            }
            5 -> {
                val asset = arg as AssetInfo
                return "${asset.sha256}:${asset.assetBytes}"
            }
            6 -> {
                val byte = arg as Byte
                // The Byte goes to %02x without a mask, so a negative value is widened by the
                // formatter itself.
                return String.format("%02x", byte)
            }
            7 -> {
                val file = arg as File
                // 键盘资源指纹
                val stat = Os.stat(file.absolutePath)
                // Device, inode, size, modification time and ctime joined by '|' change when the
                // file is rewritten or replaced. Os.stat throws ErrnoException for a missing path.
                return "${stat.st_dev}|${stat.st_ino}|${stat.st_size}|${file.lastModified()}|${stat.st_ctime}"
            }
            10 -> {
                // 服务端耗时结果
                @Suppress("UNCHECKED_CAST")
                val event = arg as Map<String, Any?>
                val detail = JSONObject(event).toString()
                // A failure is a status of exactly "failed", or a non-null outcome other than
                // "success". A missing outcome is not a failure, so {outcome: "timeout"} logs as
                // an error and {status: "ok"} as info. A non-string outcome throws at the cast.
                val isFailure = event["status"] == "failed" || (event["outcome"] as String?)?.equals("success") == false
                if (isFailure) Logger.e("ServerLatency", detail)
                else Logger.i("ServerLatency", detail)
                return Unit
            }
            11 -> {
                val callback = arg as EventCallback
                // Wraps the callback in a CallbackBridge and returns whatever the async query
                // returns.
                return StatsManager.queryUsageDiagnosticsAsync(CallbackBridge(callback))
            }
            12 -> {
                @Suppress("UNCHECKED_CAST")
                val table = arg as Map<String, String>
                return Stat.trackRaw("performance", 20, table, Stat.Priority.HIGH)
            }
            16 -> {
                // The cast only checks the argument type. The state itself is not read, and any
                // change just schedules an overlay refresh.
                arg as SelreTraService.RecordingState
                // 录音状态变更回调
                RecordingOverlayHost.scheduleRefresh()
                return Unit
            }
        }
        return Unit
    }
}
