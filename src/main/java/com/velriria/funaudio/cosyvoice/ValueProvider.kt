/*
 * Serves a different value from invoke depending on the kind it was built with, such as a
 * monotonic clock, the current uid forwarded to crash reports, device metadata, a random UUID, a
 * stat flush or system-property checks.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Build
import callbacks.Provider
import com.velriria.funaudio.cosyvoice.tools.NavigationBarUtils
import java.util.UUID
import kotlin.text.CharDirectionality

class ValueProvider(private val kind: Int) : Provider {
    override fun invoke() = when (kind) {
        // This is a monotonic millisecond count rather than wall-clock time, e.g. 5_000_000_000 ns
        // gives 5000.
        0 -> System.nanoTime() / 1_000_000
        1 -> run {
            // The header is added only for a non-empty uid and is skipped when crashApi is null.
            val uid = SessionTracker.currentUid()
            if (uid.isNotEmpty()) CrashReporter.crashApi?.addHeaderInfo("wk_uid", uid)
        }
        2 -> Unit
        3 -> AuthDataProvider()
        4 -> Unit
        // Any region other than "cn" or "intl" throws, and the arch is "x64" only when the first
        // supported ABI is x86_64, otherwise "arm64".
        5 -> DeviceMetadata(
            BuildInfo.env,
            when (BuildInfo.region) {
                "cn" -> "domestic"
                "intl" -> "international"
                else -> error("region")
            },
            if (Build.SUPPORTED_ABIS.firstOrNull() == "x86_64") "x64" else "arm64",
            BuildInfo.appVersion,
        )
        6 -> UUID.randomUUID().toString()
        7 -> Stat.flushRaw(Stat.Priority.HIGH)
        8 -> !NavigationBarUtils.getSystemProperty("ro.mi.os.version.name").isNullOrBlank()
        9 -> !NavigationBarUtils.getSystemProperty("ro.miui.ui.version.name").isNullOrEmpty()
        10 -> intArrayOf(2131296715, 2131296716, 2131296717, 2131296718, 2131296719, 2131296720, 2131296721)
        else -> CharDirectionality.entries.associateBy { it.value }
    }
}
