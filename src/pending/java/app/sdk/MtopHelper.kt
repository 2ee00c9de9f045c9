/*
 * Declares abstract drag callbacks for subclasses, plus a companion of static helpers. The
 * companion builds mtop base URLs from the call context's network settings. It also copies
 * "mtopsdk."-prefixed properties from an asset file that is loaded once, lazily creates a shared
 * RecordBinding and matches prefixed substrings. It reads and writes the utdid file, calling
 * OneMain.play by reflection after a failed read or a write, and shows the update dialog with the
 * same argument keys as the other showUpdateDialog. buildBaseUrl sets networkProp.N before calling
 * getDomain, which dereferences it with !!.
 */
package app.sdk

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import app.network.support.DragView
import app.util.CodecUtil
import app.util.Logger2
import app.util.PrefixMatch
import app.util.SharedState
import state.AudidState
import config.BrabetixConfig
import stats.StatsReporter
import W4.c_2
import com.alibaba.one.android.sdk.OneMain
import com.ta.utdid2.device.UTUtdid
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import com.velriria.funaudio.cosyvoice.update.UpdateType
import mtop.request.MtopCallContext
import mtopsdk.common.util.StringUtils
import mtopsdk.common.util.TBSdkLog
import mtopsdk.mtop.intf.Mtop
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap
import java.util.Properties

abstract class MtopHelper {
    abstract fun clampViewPositionHorizontal(view: View, newLeft: Int): Int
    abstract fun clampViewPositionVertical(view: View, newTop: Int): Int
    open fun getViewDragRange(): Int = 0
    open fun getViewHorizontalDragRange(view: View): Int = 0
    abstract fun onEdgeReleased(dragView: DragView, dx: Float, dy: Float)
    abstract fun onViewDragStateChanged(state: Int)
    abstract fun onViewPositionChanged(view: View, left: Int, top: Int)
    abstract fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float)
    open fun onViewCaptured(view: View, pointerId: Int) {
    }

    abstract fun tryCaptureView(view: View, pointerId: Int): Boolean
    companion object {
        @JvmField
        var instance: RecordBinding? = null

        @JvmField
        @Volatile
        var sharedState: SharedState? = null

        /**
         * The result is protocol + domain + "/" + entrance + "/" + apiName + "/" + apiVersion +
         * "/", e.g. protocol P, domain D, entrance E, api a.b, version 1.0 gives "PD/E/a.b/1.0/".
         * On an exception, the error is logged and whatever was appended so far is returned,
         * possibly an empty string.
         */
        fun buildBaseUrl(context: MtopCallContext, apiName: String?, apiVersion: String?): String {
            val toBeAppended = StringBuilder(64)
            try {
                val mtopInstance = context.mtop.d
                val networkProp = context.networkProp
                // N must be set before getDomain runs, since getDomain reads it with !! and would
                // throw otherwise.
                networkProp.N = mtopInstance.c
                toBeAppended.append(networkProp.a.protocol)
                val domain = getDomain(context)
                if (StringUtils.isNotBlank(domain)) {
                    toBeAppended.append(domain)
                } else {
                    // Used only when getDomain yields a blank or null domain; the text comes from
                    // E.k applied to N.
                    toBeAppended.append(mtopInstance.E.k(context.networkProp.N))
                }
                toBeAppended.append("/").append(mtopInstance.d.entrance).append(
                    "/"
                ).append(apiName).append("/").append(apiVersion).append("/")
            } catch (e: Exception) {
                TBSdkLog.e(
                    "mtopsdk.AbstractNetworkConverter",
                    context.url,
                    "[buildBaseUrl] build mtop baseUrl error.",
                    e
                )
            }
            return toBeAppended.toString()
        }

        /**
         * A non-blank d overrides everything; otherwise N's name selects e for ONLINE, f for
         * PREPARE or g for TEST, and a blank choice or any other name falls through to null.
         */
        fun getDomain(context: MtopCallContext): String? {
            val networkProp = context.networkProp
            if (StringUtils.isNotBlank(networkProp.d)) {
                return networkProp.d
            }
            when (networkProp.N!!.name) {
                "ONLINE" -> if (StringUtils.isNotBlank(networkProp.e)) {
                    return networkProp.e
                }

                "PREPARE" -> if (StringUtils.isNotBlank(networkProp.f)) {
                    return networkProp.f
                }

                "TEST" -> if (StringUtils.isNotBlank(networkProp.g)) {
                    return networkProp.g
                }

                else -> {}
            }
            return null
        }

        fun loadMtopProperties(mtop: Mtop, properties: HashMap<String?, String?>) {
            // Both enableProperty flags must be true, or nothing is loaded and properties stays
            // unchanged.
            if (c_2.s.enableProperty && c_2.r.enableProperty) {
                var key: Any? = null
                var value: Any? = null
                val MTOP_SDK_CONFIG_CACHE = mtop.d
                // compareAndSet flips B only once, so the asset file is read at most once per
                // config object even across threads; later calls reuse what is already in x.
                if (MTOP_SDK_CONFIG_CACHE.B.compareAndSet(false, true)) {
                    try {
                        val inputStream = MTOP_SDK_CONFIG_CACHE.e.assets.open("mtopsdk.property")
                        val p = Properties()
                        p.load(inputStream)
                        if (!p.isEmpty()) {
                            for (entry in p.entries) {
                                try {
                                    key = entry.key
                                    value = entry.value
                                    if (key != null && value != null) {
                                        // A failure on one entry is logged and the loop moves on
                                        // to the next entry.
                                        MTOP_SDK_CONFIG_CACHE.x[key.toString()] = value.toString()
                                    } else {
                                        TBSdkLog.e(
                                            "mtopsdk.MtopConfig",
                                            ("invalid mtopsdk property,key=" + key + ",value=" + value)
                                        )
                                    }
                                } catch (e: Exception) {
                                    TBSdkLog.e(
                                        "mtopsdk.MtopConfig",
                                        "load mtopsdk.property in android assets directory error.",
                                        e
                                    )
                                }
                            }
                        }
                        if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                            TBSdkLog.i(
                                "mtopsdk.MtopConfig",
                                " load mtopsdk.property file in android assets directory succeed"
                            )
                        }
                    } catch (e: Exception) {
                        // A missing or unreadable asset file is only logged; B stays true, so the
                        // load is not retried.
                        TBSdkLog.e(
                            "mtopsdk.MtopConfig",
                            "load mtopsdk.property in android assets directory failed!"
                        )
                    }
                }

                // Runs on every call, whether or not the file was loaded during this call.
                for (entry in MTOP_SDK_CONFIG_CACHE.x.entries) {
                    try {
                        key = entry.key as String

                        if (null != key && StringUtils.isNotBlank(key)
                            && key.startsWith("mtopsdk.")
                        ) {
                            // 8 is the length of "mtopsdk.", so "mtopsdk.foo" is stored as "foo"
                            // with its value.
                            val separatorIndex = 8
                            value = entry.value as String

                            properties[key.substring(separatorIndex)] = value
                        }
                    } catch (e: Exception) {
                        TBSdkLog.e(
                            "mtopsdk.AbstractNetworkConverter",
                            ("[addMtopSdkProperty]get mtopsdk properties error," +
                                    "key=" + entry.key as String + ",value=" + entry.value as String)
                        )
                    }
                }
            }
        }

        /**
         * Synchronized on the companion, so concurrent first calls create a single RecordBinding;
         * StatsReporter.record runs around that construction only when the instance is still null.
         */
        @Synchronized
        fun getInstance(): RecordBinding? {
            if (this.instance == null) {
                StatsReporter.record(145)
                this.instance = RecordBinding()
                StatsReporter.record(146)
            }
            return instance
        }

        // str2's first char is assumed to sit at left already; the match runs from left
        // to the end of the next occurrence of str2 in str1.
        fun matchPrefix(left: Int, str2Length: Int, prefixLength: Int, str1: String, str2: String): PrefixMatch? {
            val index: Int
            // Returns null once left + prefixLength reaches str2Length.
            if (left + prefixLength >= str2Length) {
                return null
            }

            // Index 0 is skipped; characters 1 through prefixLength - 1 of str2 must equal str1
            // from left onward.
            for (i in 1..<prefixLength) {
                if (str1.get(left + i) != str2.get(i)) {
                    return null
                }
            }
            // Example: str1 "abXab", str2 "ab", left 0, prefixLength 2, str2Length 5: the
            // character check passes, indexOf finds "ab" at 3, and 3 - 0 > 2, giving
            // PrefixMatch("ab", 0, 5).
            val right = str1.indexOf(str2, left + prefixLength)
            // Rejects the case where no later occurrence exists, or where it starts exactly at
            // left + prefixLength.
            if (right <= -1 || right - left <= prefixLength) {
                return null
            }
            index = right + prefixLength
            return PrefixMatch(str2, left, index)
        }

        // Calls OneMain.play(0, 2, action, extra) reflectively; any failure yields null.
        fun invokePlay(action: Int, extra: Any?): Any? {
            // The primitive int class is needed to match int parameters; the !! turns a missing
            // method into an exception, which the catch converts to null.
            val int_clazz = Int::class.javaPrimitiveType
            try {
                val method = OneMain::class.java.declaredMethods.find {
                    it.name == "play"
                    && it.parameterTypes.contentEquals(arrayOf(int_clazz, int_clazz, int_clazz, Any::class.java))
                }!!
                method.isAccessible = true
                // The null receiver only works if play is static; otherwise invoke throws and null
                // is returned.
                return method.invoke(null, 0, 2, action, extra)
            } catch (_: Throwable) {
                return null
            }
        }

        fun getUtdid(): String? {
            val methodName = "readEcdidUtdidFile"
            var utdid =
                CodecUtil.readFile(BrabetixConfig.getUtdidFilePath())
            Logger2.d("", methodName, utdid)
            // A valid value is returned at once; otherwise actions 0 and 1 run, the file is read
            // again, and that second value is returned even if it is still invalid or null.
            if (UTUtdid.isValidUtdid(utdid)) {
                return utdid
            }
            sendMessage(0)
            sendMessage(1)
            utdid =
                CodecUtil.readFile(BrabetixConfig.getUtdidFilePath())
            Logger2.d("", methodName, utdid)
            return utdid
        }

        fun writeUtdid(utdid: String) {
            val path = BrabetixConfig.getUtdidFilePath()
            Logger2.d("", "writeEcdidUtdidFile", utdid)
            CodecUtil.writeFile(path, utdid)
            // i * 2 for i in 0..1 runs action 0, then action 2.
            for (i in 0..1) {
                sendMessage(i * 2)
            }
        }

        fun sendMessage(action: Int) {
            var utdid: String? = null
            val startTime = System.currentTimeMillis()
            try {
                // Actions 0, 1 and 2 call invokePlay with fixed arguments, and any other action
                // does nothing; a null or non-String result fails the cast and is swallowed like
                // any other Throwable, so no value leaves this method.
                when (action) {
                    0 -> utdid = invokePlay(0x11bba, AudidState.current.value) as String

                    1 -> utdid = invokePlay(61501799, 130502) as String

                    2 -> utdid = invokePlay(0x46bfc9, null) as String

                    else -> {}
                }
            } catch (_: Throwable) {
            }
            // Logs only the action and the elapsed milliseconds, whether or not the call failed.
            Logger2.d(
                "",
                "sendMessage",
                action,
                "cost",
                (System.currentTimeMillis() - startTime)
            )
        }

        fun showUpdateDialog(
            fragmentManager: FragmentManager,
            updateType: UpdateType,
            policy: UpdatePolicy
        ) {
            // Returns without showing when O() returns true or K is true.
            if (fragmentManager.O() || fragmentManager.K) {
                return
            }

            // A non-null result from D for the dialog tag stops here, before a new fragment is
            // built.
            if (fragmentManager.D("AppUpdateDialog") != null) {
                return
            }

            // The arguments use the same keys and release-notes JSON layout as the other
            // showUpdateDialog.
            AppUpdateDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("update_type", updateType.name)
                    putInt("schema_version", policy.schemaVersion)
                    putString("platform", policy.platform)
                    putString("channel", policy.channel)
                    putString("latest_version", policy.latestVersion)
                    putString(
                        "force_version",
                        policy.forceUpdateBelowVersion
                    )
                    putString(
                        "recommend_version",
                        policy.recommendUpdateBelowVersion
                    )
                    putBoolean(
                        "allow_skip",
                        policy.allowSkipRecommendUpdate
                    )
                    putString("download_url", policy.downloadUrl)
                    putString(
                        "release_notes_json",
                        JSONObject().apply {
                            policy.releaseNotes.forEach { (type, item) ->
                                put(type, JSONObject().apply {
                                    put("title", item.title)
                                    put("content", item.content)
                                    put("items", JSONArray().apply {
                                        item.items.forEach { put(it) }
                                    })
                                })
                            }
                        }.toString()
                    )
                }
            }.show(fragmentManager, "AppUpdateDialog")
        }
    }
}
