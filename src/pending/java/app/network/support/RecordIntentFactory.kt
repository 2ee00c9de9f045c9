/*
 * Builds the intent for the recording page, and the same class also implements callbacks that a
 * networking stack and the profile installer call into. routeFragments splits a list of
 * FragmentSpec entries between Wi-Fi (2) and cellular (1) from estimated bandwidths and a
 * configured boundary ratio, and hands single-path cases to assignFragments. The f override
 * returns true or false from a strategy's protocol and address, with strategyType choosing between
 * an https rule and an HTTP/3 rule. The diagnostic overrides turn profile installer result codes
 * into log lines. The QuicCacher overrides keep entries, passed through ArgsBuilder encryption, in
 * one SharedPreferences file held in companion fields, so every instance shares it; load, store
 * and remove each retry init while it is still missing.
 */
package app.network.support

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Network
import android.text.TextUtils
import android.util.Log
import anet.channel.status.NetworkStatusHelper
import anet.channel.strategy.c_2
import anet.channel.strategy.d_2
import androidx.profileinstaller.e_2
import app.brabetix.GlobalConfig
import app.network.util.NetworkUtils
import app.args.ArgsBuilder
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity
import connectivity.NetworkManager
import fragment.BandwidthEstimator
import fragment.FragmentSpec
import ipstack.IpStackConfig
import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import org.android.spdy.QuicCacher
import org.android.spdy.SpdyAgent
import org.android.spdy.spduLog
import org.json.JSONObject
import switches.NetworkSwitches
import transport.Http3Config
import transport.NetLogger

/**
 * strategyType is read only by f: 1 selects the https rule, and any other value selects the HTTP/3
 * rule.
 */
class RecordIntentFactory(@JvmField val strategyType: Int) : d_2, e_2,
    QuicCacher {
    // 封装录制页面的 Intent 创建
    companion object {
        /**
         * Shared by all instances. It stays null until init runs with the quicCacheEnabled switch
         * on and a non-null context, and after that it is never reassigned.
         */
        @JvmField
        var prefs: SharedPreferences? = null

        /**
         * Written only together with prefs in init. Load, store and remove pass it back to init,
         * and use SpdyAgent's context when it is null.
         */
        @JvmField
        var context: Context? = null

        /**
         * Always sets record_title, which defaults to an empty string. page_source is added only
         * when it is non-null, so in that case the receiving activity sees no page_source key at
         * all.
         */
        @JvmStatic
        fun createRecordIntent(
            context: Context,
            recordTitle: String = "",
            pageSource: String? = null
        ): Intent {

            val i = Intent(context, NewRecordActivity::class.java).apply {
                putExtra("record_title", recordTitle)
                pageSource?.let { putExtra("page_source", it) }
            }

            return i
        }

        /**
        * @param splitSquadList 分片段集合
        * @param isCellularAvailable 蜂窝网络是否可用
        * @param currentNetworkStatus 当前所连接的网络
        */
        @JvmStatic
        fun routeFragments(
            splitSquadList: ArrayList<*>,
            isCellularAvailable: Boolean,
            currentNetworkStatus: NetworkStatusHelper.NetworkStatus?
        ) {
            // Starts on Wi-Fi. The single-link branch switches it to cellular only when b() is
            // true.
            var defaultInterface = 2
            var isCellularAvailableNow = isCellularAvailable

            // 按带宽比例在 Wi-Fi(2) 与蜂窝(1) 之间分配分片
            if (!currentNetworkStatus!!.b()
                && (!currentNetworkStatus.c() || isCellularAvailableNow)
            ) {
                // This branch runs when b() is false and either c() is false or cellular is
                // available. A null status fails at the !! before any check.
                var activeNetwork: Network? = NetworkManager.getActiveNetwork()
                var networkStatus: NetworkStatusHelper.NetworkStatus? = null
                var rawWifiBandwidth = 0.0
                var rawCellularBandwidth = 0.0
                var coeff = 0.0
                networkStatus = NetworkManager.getNetworkStatus(activeNetwork)
                rawWifiBandwidth =
                    BandwidthEstimator.instance.getBandwidth(2)
                rawCellularBandwidth =
                    BandwidthEstimator.instance.getBandwidth(1)
                NetLogger.d(
                    "anet.NetworkQoSCenter",
                    ("[fragmentation] routing get raw bandwidth: wifi=[" + rawWifiBandwidth
                            + "], cellular=[" + rawCellularBandwidth) + "]",
                    null
                )
                // When both estimates are at or below Double.MIN_VALUE, which means effectively
                // zero, they fall back to fixed values of 100 and 50. This keeps a 2:1 split
                // before the coefficient is applied.
                if (rawWifiBandwidth <= Double.MIN_VALUE && rawCellularBandwidth <= Double.MIN_VALUE) {
                    rawWifiBandwidth = 100.0
                    rawCellularBandwidth = 50.0
                } else if (rawCellularBandwidth <= Double.MIN_VALUE && activeNetwork != null
                    && (networkStatus == NetworkStatusHelper.NetworkStatus.G5 || networkStatus == NetworkStatusHelper.NetworkStatus.G4)
                ) {
                    // Applies only on an active 4G or 5G network with no cellular estimate.
                    // Cellular is then taken as half of Wi-Fi, so a Wi-Fi value of 80 gives
                    // cellular 40.
                    rawCellularBandwidth = rawWifiBandwidth * 0.5
                    NetLogger.d(
                        "anet.NetworkQoSCenter",
                        "[fragmentation] routing reset cellular as half of wifi[$rawCellularBandwidth]",
                        null
                    )
                }
                // coeff stays 0 for any status other than 5G or 4G, and that zeroes the cellular
                // bandwidth below.
                if (networkStatus == NetworkStatusHelper.NetworkStatus.G5) {
                    coeff = GlobalConfig.cellularCoeff5G.toDouble()
                    NetLogger.d(
                        "anet.NetworkQoSCenter",
                        "[fragmentation] routing adjust cellular ratio coefficient in 5G, coeff=[$coeff]",
                        null
                    )
                } else if (networkStatus == NetworkStatusHelper.NetworkStatus.G4) {
                    coeff = GlobalConfig.cellularCoeff4G.toDouble()
                    NetLogger.d(
                        "anet.NetworkQoSCenter",
                        "[fragmentation] routing adjust cellular ratio coefficient in 4G, coeff=[$coeff]",
                        null
                    )
                } else {
                    NetLogger.d(
                        "anet.NetworkQoSCenter",
                        "[fragmentation] routing adjust cellular ratio coeff=[0]",
                        null
                    )
                }
                // With coeff 0 this is 0, so cellularRatio is 0 and any positive boundary sends
                // every fragment to Wi-Fi.
                val cellularSlipBandwidth = rawCellularBandwidth * coeff
                NetLogger.d(
                    "anet.NetworkQoSCenter",
                    "[fragmentation] routing adjust cellular bandwidth with coefficient: [$cellularSlipBandwidth]",
                    null
                )
                var configRatio: Double
                configRatio = GlobalConfig.fragmentBoundaryRatio.toDouble()
                // A negative configured boundary is replaced by 0.2f widened to double, which is
                // slightly above 0.2 (about 0.2000000030).
                if (configRatio < 0.0) {
                    configRatio = 0.2f.toDouble()
                }
                // Example: wifi 100, cellular 50 and coeff 0.8 give slip 40, wifiRatio 100/140 ≈
                // 0.714 and cellularRatio ≈ 0.286. With a boundary of 0.2 neither ratio is below
                // it, so the split branch runs.
                val wifiRatio = rawWifiBandwidth / (rawWifiBandwidth + cellularSlipBandwidth)
                val cellularRatio = cellularSlipBandwidth / (rawWifiBandwidth + cellularSlipBandwidth)
                // The cellular check comes first, so when the boundary is above 0.5 and both
                // ratios fall under it, Wi-Fi wins.
                if (cellularRatio < configRatio) {
                    NetLogger.d(
                        "anet.NetworkQoSCenter",
                        "[fragmentation] routing slip down to path of Wi-Fi",
                        null
                    )
                    defaultInterface = 2
                    RecordIntentFactory.assignFragments(defaultInterface, splitSquadList, false)
                } else if (wifiRatio < configRatio) {
                    NetLogger.d(
                        "anet.NetworkQoSCenter",
                        "[fragmentation] routing slip down to path of Cellular",
                        null
                    )
                    defaultInterface = 1
                    // The cellular-only path binds cellular (true), while the Wi-Fi-only path
                    // above passes false.
                    RecordIntentFactory.assignFragments(defaultInterface, splitSquadList, true)
                } else {
                    NetLogger.d(
                        "anet.NetworkQoSCenter",
                        "[fragmentation] routing fragments with DOUBLE network-interface",
                        null
                    )
                    val total: Int = splitSquadList.size
                    // Rounded share for Wi-Fi. For example, 10 fragments at wifiRatio 0.714 give
                    // round(7.14) = 7, so indices 0 to 6 go to Wi-Fi and 7 to 9 go to cellular.
                    // List order is kept, so Wi-Fi always gets the leading fragments.
                    val expectedWifiFragmentCount = Math.round((total * wifiRatio).toFloat())
                    for (i in 0..<total) {
                        // Every element must be a FragmentSpec, or this cast throws
                        // ClassCastException.
                        val fragDesc: FragmentSpec = splitSquadList.get(i) as FragmentSpec
                        var currentLinkType: Int
                        if (i < expectedWifiFragmentCount) {
                            currentLinkType = 2
                        } else {
                            currentLinkType = 1
                        }
                        fragDesc.networkInterface = currentLinkType
                        // bindCellular follows the chosen interface, so in this branch the two
                        // fields always agree.
                        fragDesc.bindCellular = currentLinkType == 1
                    }
                }
            } else {
                // 单链路分发
                if (currentNetworkStatus.b()) {
                    defaultInterface = 1
                }
                NetLogger.d(
                    "anet.NetworkQoSCenter",
                    "[fragmentation] routing fragments to single net, isCellularAvailable=$isCellularAvailable",
                    null
                )
                // The single-link case always passes bindCellular false, even when the interface
                // is cellular, unlike the cellular path of the split branch.
                RecordIntentFactory.assignFragments(defaultInterface, splitSquadList, false)
            }
        }

        /**
         * Writes the same interface and flag onto every fragment. An empty list does nothing, and
         * an element that is not a FragmentSpec throws ClassCastException.
         */
        @JvmStatic
        fun assignFragments(targetInterface: Int, splitSquadList: ArrayList<*>, flag: Boolean) {
            val count: Int = splitSquadList.size
            val count2 = Math.round(count / 2.0f)

            for (i in 0..<count) {
                val fragDesc: FragmentSpec = splitSquadList.get(i) as FragmentSpec
                fragDesc.networkInterface = targetInterface
                fragDesc.bindCellular = flag
            }
        }
    }

    override fun f(connStrategy: c_2?): Boolean {
        when (strategyType) {
            1 -> {
                var param = false
                // Rule 1 is true only when q().a is exactly "https" and p() returns 0. A null
                // strategy throws at the !!.
                if ("https" == connStrategy!!.q().a
                    && connStrategy.p() == 0
                ) {
                    param = true
                }

                return param
            }

            else -> {
                val protocol: String? = connStrategy!!.q().a
                // True only when the IP stack check is enabled and getStackType() returns 1.
                val useIpv6Probe = Http3Config.isIpStackCheckEnabled() && IpStackConfig.getStackType() == 1
                var detectH3 = false
                // Only these three protocol strings can return true. Any other protocol, including
                // null, returns false.
                if ("http3" == protocol
                    || "http3plain" == protocol
                    || "http3_1rtt" == protocol
                ) {
                    detectH3 = true
                    // Stack type 0 with an IPv6 address from k() is rejected.
                    if (IpStackConfig.getStackType() == 0
                        && NetworkUtils.isIpv6Address(connStrategy.k())
                    ) {
                        NetLogger.d(
                            "awcn.Http3ConnDetector",
                            "[h3 detect] not use v6! ",
                            "",
                            "connStrategy",
                            connStrategy
                        )
                        detectH3 = false
                    } else if (!useIpv6Probe
                        || !NetworkUtils.isIpv4Address(connStrategy.k())
                    ) {
                        // Accepted when the probe is off or the address is not IPv4, for example
                        // stack type 1 with an IPv6 address.
                        detectH3 = true
                    } else {
                        NetLogger.d(
                            "awcn.Http3ConnDetector",
                            "[h3 detect]not use v4! ",
                            "",
                            "connStrategy",
                            connStrategy
                        )
                        // Reached only with the probe on, stack type 1 and an IPv4 address. For
                        // example, "http3" to an IPv4 host on stack type 1 returns false.
                        detectH3 = false
                    }
                }

                // 探测h3
                return detectH3
            }
        }
    }

    /**
     * Codes 6, 7 and 8 go to Log.e with diagnosticProfile as the throwable, and the cast throws if
     * a non-null value is not a Throwable. Every other code, including unmapped ones, is logged at
     * debug level.
     */
    override fun e(diagnosticProfile: Serializable?, diagnosticCode: Int) {
        var message = ""
        message = getMessage(diagnosticCode, message)
        // 6、7、8：基线配置缺失、IO 异常、解析异常
        if (diagnosticCode == 6 ||
            diagnosticCode == 7 ||
            diagnosticCode == 8
        ) {
            Log.e("ProfileInstaller", message, diagnosticProfile as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }
    }

    /**
     * Codes that are not listed, such as 9 or 12, return the message passed in, which e supplies
     * as an empty string.
     */
    private fun getMessage(diagnosticCode: Int, message: String): String {
        var message = message
        when (diagnosticCode) {
            1 -> message = "RESULT_INSTALL_SUCCESS"
            2 -> message = "RESULT_ALREADY_INSTALLED"
            3 -> message =
                "RESULT_UNSUPPORTED_ART_VERSION"

            4 -> message = "RESULT_NOT_WRITABLE"
            5 -> message =
                "RESULT_DESIRED_FORMAT_UNSUPPORTED"

            6 -> message =
                "RESULT_BASELINE_PROFILE_NOT_FOUND"

            7 -> message = "RESULT_IO_EXCEPTION"
            8 -> message = "RESULT_PARSE_EXCEPTION"
            10 -> message =
                "RESULT_INSTALL_SKIP_FILE_SUCCESS"

            11 -> message =
                "RESULT_DELETE_SKIP_FILE_SUCCESS"

            else -> {}
        }
        return message
    }

    override fun i() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Does nothing while the quicCacheEnabled switch is off or once prefs exists, so only the
     * first successful call chooses the context. A null argument falls back to
     * SpdyAgent.getContext(), and if that is also null, prefs stays null.
     */
    override fun init(paramContext: Context?) {
        var paramContext = paramContext
        if (NetworkSwitches.quicCacheEnabled) {
            if (prefs == null) {
                if (paramContext == null) {
                    paramContext = SpdyAgent.getContext()
                }

                if (paramContext != null && prefs == null) {
                    context = paramContext
                    // Private file that load, store and remove all read and write.
                    prefs = paramContext.getSharedPreferences("tnet_session_cache", Context.MODE_PRIVATE)
                }
            }
        }
    }

    override fun load(paramString: String?): ByteArray? {
        try {
            if (prefs == null) {
                // Init is retried on every call while prefs is null. With the switch off it never
                // succeeds, so load returns null.
                init((if (context != null) context else SpdyAgent.getContext()))
            }

            if (prefs != null && !TextUtils.isEmpty(paramString)) {
                // Entries are JSON objects written by store. A missing key returns the empty
                // default and ends in null.
                val content: String? = prefs!!.getString(paramString, "")
                if (!TextUtils.isEmpty(content)) {
                    val jsonObj = JSONObject(content)
                    val cache: String? = jsonObj.optString("cache")
                    if (!TextUtils.isEmpty(cache)) {
                        // The key itself is passed to decryption together with the cached text,
                        // matching the arguments store gives to encryption.
                        val dec: String? = ArgsBuilder.decryptAes(paramString, cache)
                        if (!TextUtils.isEmpty(dec)) {
                            // ISO-8859-1 maps each character to one byte, so the array is as long
                            // as the decrypted string.
                            return dec!!.toByteArray(StandardCharsets.ISO_8859_1)
                        } else {
                            // An entry whose cache text decrypts to empty is deleted, so later
                            // loads skip it.
                            prefs!!.edit().remove(paramString).apply()
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any failure, including malformed JSON, is logged and gives a null result.
            spduLog.Tloge("tnetsdk.QuicSecureSpCache", null, "load except, key=" + paramString, e)
        }
        return null
    }

    /**
     * Empty keys, a missing prefs and any exception are all ignored without logging.
     */
    override fun remove(paramString: String?) {
        try {
            if (prefs == null) {
                init((if (context != null) context else SpdyAgent.getContext()))
            }

            if (prefs != null && !TextUtils.isEmpty(paramString)) {
                prefs!!.edit().remove(paramString).apply()
            }
        } catch (e: Throwable) {}
    }

    /**
     * Returns true only after a non-empty encryption result has been queued. apply writes
     * asynchronously, so true does not mean the file is already on disk.
     */
    override fun store(paramString1: String?, paramString2: String?): Boolean {
        try {
            if (prefs == null) {
                init((if (context != null) context else SpdyAgent.getContext()))
            }
            if (prefs != null &&
                !TextUtils.isEmpty(paramString1) &&
                !TextUtils.isEmpty(paramString2)
            ) {
                val enc: String? = ArgsBuilder.encryptAes(paramString1, paramString2)
                if (!TextUtils.isEmpty(enc)) {
                    val json = JSONObject()
                    // time records the moment of storing in epoch milliseconds. Load reads only
                    // the cache field.
                    json.put("time", System.currentTimeMillis())
                    json.put("cache", enc)
                    prefs!!.edit().putString(paramString1, json.toString()).apply()
                    return true
                }
            }
        } catch (e: Throwable) {
            // Failures are logged and reported as false.
            spduLog.Tloge("tnetsdk.QuicSecureSpCache", null, "store except, key=" + paramString1, e)
        }
        return false
    }
}
