/*
 * Runs one of several startup or network tasks on the thread that calls run(), chosen by the
 * integer task type fixed at construction; one of these tasks uploads an identifier payload over
 * HTTPS. Type 0 loads network tuning flags and host lists from shared preferences into static
 * NetworkConfig fields. Types 3, 4, 5 and 7 initialize or register network listeners and agents,
 * type 6 refreshes network status, and any other type refreshes operator information. Types 1 and
 * 2 lead to uploadIfNetworkAvailable, which checks connectivity and a static in-progress flag
 * before calling uploadBrabetix. uploadBrabetix builds, encrypts and signs a JSON body, posts it,
 * adjusts the shared clock offset in BrabetixState from the server time header, and passes the
 * collected response to UtdidResponse.
 */
package app.brabetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import anet.channel.entity.ENV;
import anet.channel.statist.HandoverSignalStatistic;

import anetwork.channel.http.NetworkSdkSetting;

import com.ta.utdid2.android.utils.Base64;
import com.ta.utdid2.android.utils.StringUtils;
import com.ta.utdid2.device.AppUtdid;
import com.ta.utdid2.device.UtdidResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdyAgent;
import org.android.spdy.SpdySessionKind;
import org.android.spdy.SpdyVersion;
import org.json.JSONObject;

import app.detect.Helper;
import app.detect.WifiFg;
import app.listener.DetectorListener;
import app.monitor.Handler;
import app.monitor.WifiFgListener;
import app.mtop.NetworkStatusHelper;
import app.netstatus.Registry;
import app.netstatus.SignalListener;
import app.netstatus.Telephony;
import app.network.util.NetworkUtils;
import app.network.util.ReceiverContextHolder;
import app.network.util.SubscriptionListener;
import app.probe.Action;
import app.probe.Detector;
import app.probe.QualityProbe;
import app.probe.RouteProbe;
import app.probe.StatusProbe;
import app.probe.StrategyUpdateListener;
import app.runtime.ConfigStore;
import app.runtime.Listener;
import app.runtime.Listeners;
import app.runtime.LogHolder;
import app.state.BrabetixState;
import app.stats.Stats;
import app.support.CodecUtil;
import app.support.Logger2;
import app.upload.BrabetixConfig;
import app.upload.BrabetixConstants;
import app.upload.BrabetixResponse;
import app.util.AppLogger;
import app.util.OperatorState;

/**
 * Branches differ in how they treat a null context: type 4 falls back to Fallback.context, the
 * default branch does nothing, and uploadIfNetworkAvailable assumes a connection.
 */
public final class BrabetixUploader implements Runnable {

    /**
     * Selects the branch in run(). Values 0 to 7 have their own cases, and any other value,
     * including negatives, takes the default branch; being final, it makes an instance always run
     * the same task.
     */
    public final int taskType;

    /**
     * Leaves context null, so this constructor suits only the branches that tolerate a missing
     * context.
     */
    public BrabetixUploader(int task) {
        this.taskType = task;
    }

    /**
     * Decides whether to upload, then performs at most one upload on the calling thread. The
     * connection flag starts as true and turns false only when the connectivity service exists,
     * the network-state permission is granted, and the active network is missing or not connected.
     * A null context, a missing service, a denied permission or an exception all leave it true, so
     * the upload is still attempted.
     */
    public void uploadIfNetworkAvailable() {
        Logger2.trace();
        Context brabetixContext = this.context;
        boolean isConnected = true;
        if (brabetixContext != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) brabetixContext.getSystemService("connectivity");
                // checkPermission returns 0 for PackageManager.PERMISSION_GRANTED. Without that
                // permission getActiveNetworkInfo throws a SecurityException, so the query is
                // skipped and the connected default stands.
                if (connectivityManager != null && brabetixContext.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", brabetixContext.getPackageName()) == 0) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // A missing active network is the only case, besides an explicitly
                    // disconnected one, that suppresses the upload.
                    if (networkInfo != null) {
                        isConnected = networkInfo.isConnected();
                    } else {
                        isConnected = false;
                    }
                }
            } catch (Exception e) {
                Logger2.e("", e);
            }
        }
        // The static flag makes a call that arrives while another upload is running return without
        // uploading.
        if (isConnected && !BrabetixUploader.uploadInProgress) {
            BrabetixUploader.uploadInProgress = true;
            // Any Throwable from the upload is swallowed so that the flag below is always cleared.
            // Otherwise one failure would leave the flag set and block every later upload in the
            // process.
            try {
                BrabetixUploader.uploadBrabetix();
            } catch (Throwable unused) {
            }
            BrabetixUploader.uploadInProgress = false;
        }
    }

    /**
     * Shared by all instances and volatile, so a write on one thread is seen by the check on
     * others. It is true only between the set and the reset in uploadIfNetworkAvailable.
     */
    public static volatile boolean uploadInProgress;
    /**
     * Set by the two-argument constructors and read by run() and uploadIfNetworkAvailable. Because
     * it is public and mutable, callers may also assign it after construction.
     */
    public Context context;

    /**
     * Works in three stages: build the body, send the request, report the outcome. The body is a
     * JSON object of type audid holding a timestamp and a key-sorted data map; it is stripped of
     * blanks, encrypted with Logger2.encrypt and Base64-encoded. The method returns before any
     * network activity if there is no utdid, no BrabetixState context, or encryption fails. Every
     * other path, including failed connections, ends by passing the response object to
     * UtdidResponse.response.
     */
    public static void uploadBrabetix() {
        Logger2.trace();
        String utdid = AppUtdid.getInstance().getCurrentAppUtdid();
        String postData2;
        // A null or empty utdid sets the body to null, which the empty check further down turns
        // into an early return.
        if (TextUtils.isEmpty(utdid)) {
            postData2 = null;
        } else {
            String postData1;
            BrabetixState instance = BrabetixState.instance;
            Context brabetixContext = instance.context;
            // Without a context there is no package name to send, so the plaintext body stays
            // empty and no request is made.
            if (brabetixContext == null) {
                postData1 = "";
            } else {
                // Times are local milliseconds shifted by the shared timeOffset, so once the
                // server has corrected the clock, every later request uses the corrected time. For
                // example, a local time of 1,000,000 with an offset of 5,000 sends 1,005,000.
                String timestampStr = "" + (System.currentTimeMillis() + instance.timeOffset);

                String brabetix;
                try {
                    // A missing stored value or any exception while reading or decrypting it sends
                    // a null brabetix instead of failing the upload.
                    String brabetixStr = BrabetixConfig.readStoredBrabetix();
                    if (!TextUtils.isEmpty(brabetixStr)) {
                        brabetix = CodecUtil.decrypt(brabetixStr);
                        // Only non-empty decrypted values are length-checked, and only lengths of
                        // exactly 32 or 36 survive. For example, a 40-character value becomes
                        // null, a 36-character one is sent as is, and an empty string is left
                        // unchanged.
                        if (!TextUtils.isEmpty(brabetix) && brabetix.length() != 32 && brabetix.length() != 36) {
                            brabetix = null;
                        }
                    } else {
                        brabetix = null;
                    }
                } catch (Exception exception) {
                    brabetix = null;
                }

                String appName = brabetixContext.getPackageName();
                // The app key is always empty. It is sent as an empty data field here and as an
                // empty header value in the request below.
                String appKey = "";

                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("brabetix", brabetix);
                dataMap.put("utdid", utdid);
                dataMap.put("appkey", appKey);
                dataMap.put("appName", appName);
                // Sorting the keys by name keeps the JSON field order the same on every run. A
                // null brabetix still keeps its key in the map.
                Map data = StringUtils.sortMapByKey(dataMap);
                JSONObject postDataJson = new JSONObject(data);
                // The timestamp is inserted as a bare number rather than a quoted string, and data
                // is nested as an object. With a timestamp of 1,005,000 the text begins with type
                // audid, then timestamp 1005000, then the data object.
                String string = "{\"type\":\"audid\",\"timestamp\":" + timestampStr + ",\"data\":" + postDataJson.toString() + "}";
                postData1 = StringUtils.getStringWithoutBlank(string);
            }

            if (!TextUtils.isEmpty(postData1)) {
                try {
                    // getBytes() uses the platform default charset, which is UTF-8 on Android. The
                    // encrypted bytes are Base64-encoded with flag 2 and read back as text, so the
                    // body is plain ASCII. An exception here leaves the body empty, which also
                    // ends the method before any request.
                    byte[] encryptData = Logger2.encrypt(postData1.getBytes());
                    postData2 = new String(Base64.encode(encryptData, 2), "UTF-8");
                } catch (Exception e) {
                    Logger2.e("", e);
                    postData2 = "";
                }
            } else {
                postData2 = "";
            }
        }
        // Both cases stop here: null when there is no utdid, and empty when there is no context or
        // encryption failed.
        if (TextUtils.isEmpty(postData2)) {
            Logger2.d("postData is empty");
            return;
        }
        int reqRet = BrabetixConstants.requestCode;
        // These defaults are what UtdidResponse.response receives if the request fails early:
        // timestamp 0, empty signature and null data. Later steps overwrite each field only when
        // that step succeeds.
        BrabetixResponse response = new BrabetixResponse();
        response.timestamp = 0L;
        response.signature = "";
        response.data = null;

        // Each break request skips the rest of this block and goes straight to the response
        // handling at the end. A failure at any step therefore still reports the partly filled
        // response instead of returning.
        request:
        if (!TextUtils.isEmpty("https://brabetix-api.taobao.com/v2.0/a/brabetix/req/")) {
            HttpURLConnection connection;
            try {
                URL url = new URL("https://brabetix-api.taobao.com/v2.0/a/brabetix/req/");
                // A URL without a host cannot be connected, so this ends the request stage the
                // same way an exception does.
                if (TextUtils.isEmpty(url.getHost())) {
                    break request;
                }
                // openConnection does not contact the server yet; that happens at connect() below.
                // Every header must be set before then, because HttpURLConnection rejects
                // setRequestProperty once connected.
                connection = (HttpURLConnection) url.openConnection();
                if (connection == null) {
                    break request;
                }
            } catch (MalformedURLException e) {
                Logger2.e("", e);
                break request;
            } catch (IOException e) {
                Logger2.e("", e);
                break request;
            } catch (Throwable e) {
                Logger2.e("", e);
                break request;
            }

            // setDoOutput(true) allows a request body to be written. A ProtocolException from
            // setRequestMethod ends the request before anything is sent.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                Logger2.e("", e);
                break request;
            }

            connection.setUseCaches(false);
            // Both timeouts are 10,000 ms, so a stalled connect or read fails after ten seconds
            // and is handled by the catch blocks below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Charset", "UTF-8");
            // signMsgs collects, in this order, the raw package name (only if it was non-empty and
            // its header was set), the SDK version, the timestamp and the encoded body. Their
            // concatenation is what gets signed, so reordering these appends changes the
            // signature.
            StringBuilder signMsgs = new StringBuilder();

            String appKey = "";
            connection.setRequestProperty("x-brabetix-" + "appkey", appKey);
            // The header carries the URL-encoded package name, while the signature input uses the
            // unencoded one. If encoding throws, neither the header nor the name's part of the
            // signature is added, because both steps sit in the same try.
            String appName = BrabetixState.instance.context.getPackageName();
            if (!TextUtils.isEmpty(appName)) {
                try {
                    connection.setRequestProperty("x-brabetix-" + "appname", URLEncoder.encode(appName, "UTF-8"));
                    signMsgs.append(appName);
                } catch (Exception e) {
                }
            }

            String sdkVersion = "2.3.5.6";
            connection.setRequestProperty("x-brabetix-" + "sdk", sdkVersion);
            signMsgs.append(sdkVersion);
            // This timestamp is computed afresh rather than reused from the body, so it can be
            // later than the body's timestamp by the time spent building and encrypting the body.
            String timestamp = "" + (System.currentTimeMillis() + BrabetixState.instance.timeOffset);
            connection.setRequestProperty("x-brabetix-" + "timestamp", timestamp);
            Logger2.d("", "timestamp:".concat(String.valueOf(timestamp)));
            signMsgs.append(timestamp);
            signMsgs.append(postData2);
            // The string returned by CodecUtil.sign is turned into default-charset bytes and
            // Base64-encoded with flag 2 before it goes into the signature header.
            String sign = CodecUtil.sign(signMsgs.toString());
            connection.setRequestProperty("signature", Base64.encodeToString(sign.getBytes(), 2));
            DataOutputStream dataOutputStream = null;
            System.currentTimeMillis();
            try {
                // The body is written only after connect(). DataOutputStream.writeBytes keeps only
                // the low byte of each char, which loses nothing for the ASCII Base64 body.
                connection.connect();

                if (postData2 != null && postData2.length() > 0) {
                    dataOutputStream = new DataOutputStream(connection.getOutputStream());
                    dataOutputStream.writeBytes(postData2);
                    dataOutputStream.flush();
                }
            } catch (Throwable th) {
                // On any failure while connecting or writing, the output stream is closed if it
                // was opened and the request stage ends, so no response code or body is read.
                try {
                    Logger2.d("", th);
                    System.currentTimeMillis();
                } finally {
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException th2) {
                            Logger2.d("", th2);
                        }
                    }
                }
                break request;
            }
            // On success the stream is closed here, which completes the request body before the
            // response is asked for.
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                    Logger2.d("", e);
                }
            }
            try {
                // getResponseCode blocks until the status line and headers arrive, which makes the
                // signature header readable. That value is null when the server sends no such
                // header. A failure here is only logged, and the steps below still run.
                connection.getResponseCode();
                response.signature = connection.getHeaderField("signature");
            } catch (Exception e) {
                Logger2.d("", e);
            }

            try {
                // parseLong throws on a missing or non-numeric header. The empty catch absorbs
                // that, leaving response.timestamp at 0 and the clock offset unchanged.
                response.timestamp = Long.parseLong(connection.getHeaderField("x-brabetix-" + "timestamp"));
                Logger2.d("", "repsonse.timestamp:" + response.timestamp);
                BrabetixState instance2 = BrabetixState.instance;
                long timestamp2 = System.currentTimeMillis() + instance2.timeOffset;
                // Re-sync the local clock offset when the server time differs by more than 30 minutes.
                if (response.timestamp > 0 && (response.timestamp > timestamp2 + 1800000 || response.timestamp < timestamp2 - 1800000)) {
                    // The new offset is server time minus raw local time, and it replaces the old
                    // offset rather than adding to it. For example, with local time 1,000,000,000
                    // and offset 0, a server time of 1,003,600,000 is 3,600,000 ms ahead, beyond
                    // the 1,800,000 ms window, so timeOffset becomes 3,600,000. A server time only
                    // 60,000 ms ahead leaves the offset alone.
                    instance2.timeOffset = response.timestamp - System.currentTimeMillis();
                }
            } catch (Exception e) {
            }
            System.currentTimeMillis();
            // The body is read in 2,048-byte chunks into a growing buffer until read returns -1.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            DataInputStream is = null;
            try {
                try {
                    is = new DataInputStream(connection.getInputStream());
                    while (true) {
                        int bytes = is.read(buffer, 0, 2048);
                        if (bytes == -1) {
                            break;
                        }
                        bo.write(buffer, 0, bytes);
                    }
                } catch (IOException e3) {
                    Logger2.d("", e3);
                    // Fall back to the error stream when the response body cannot be read.
                    try {
                        is = new DataInputStream(connection.getErrorStream());
                        // If getErrorStream returns null, the first read on the wrapped null
                        // throws; that is caught and ends the request stage with data still null.
                        // Any bytes copied before the first stream failed stay in the buffer ahead
                        // of the error body.
                        while (true) {
                            int bytes = is.read(buffer, 0, 2048);
                            if (bytes == -1) {
                                break;
                            }
                            bo.write(buffer, 0, bytes);
                        }
                    } catch (Exception e4) {
                        Logger2.d("", e4);
                        break request;
                    }
                }
            } finally {
                // The stream is closed whether reading succeeded or not, and a close failure is
                // only logged.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e2) {
                        Logger2.d("", e2);
                    }
                }
            }

            // An empty body leaves data null, so UtdidResponse.response sees the same null as when
            // no request was made.
            if (bo.size() > 0) {
                response.data = bo.toByteArray();
            }
        }
        // The result only chooses which line is logged. The method returns nothing, so callers
        // cannot tell success from failure.
        boolean success = UtdidResponse.response(response);
        if (success) {
            Logger2.d("", "upload success");
        } else {
            Logger2.d("", "upload fail");
        }
    }

    /**
     * Used for every type that needs a Context; case 2 also uses it to build the type 1 task it
     * runs.
     */
    public BrabetixUploader(Context context, int task) {
        this.taskType = task;
        this.context = context;
    }

    @Override
    public final void run() {
        // Each case ends in its own return, so no case falls through to the next.
        switch (this.taskType) {
            // Type 0 copies configuration into static NetworkConfig fields. One list is read from
            // ConfigStore preferences and everything else from the default SharedPreferences. Each
            // getter's second argument is the value used when the key was never stored; for
            // example NETWORK_IPV6_ENABLE defaults to true and NETWORK_DECOMPRESS_ENABLE to false.
            case 0:
                Context context = this.context;
                // When its key is absent, this list falls back to a fixed two-element JSON array,
                // unlike the later lists, whose default is null.
                NetworkConfig.multiPathHarmonyWhiteList = NetworkConfig.parseJsonArray(ConfigStore.getPreferences(context).getString("multi_path_harmony_white_list", "[\"2.0.0\",\"3.0.0\"]"));
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                NetworkConfig.decompressEnable = defaultSharedPreferences.getBoolean("NETWORK_DECOMPRESS_ENABLE", false);
                NetworkConfig.mtuWifiOptEnable = defaultSharedPreferences.getBoolean("NETWORK_MTU_WIFI_OPT_ENABLE", false);
                NetworkConfig.connectOptEnable = defaultSharedPreferences.getBoolean("NETWORK_CONNECT_OPT_ENABLE", false);
                NetworkConfig.filterTunnelEnable = defaultSharedPreferences.getBoolean("NETWORK_FILTER_TUNNEL_ENABLE", false);
                NetworkConfig.coreHostDisasterRecoveryEnable = defaultSharedPreferences.getBoolean("network_core_host_disaster_recovery_enable_key", false);
                NetworkConfig.threadModelOptEnable = defaultSharedPreferences.getBoolean("network_thread_model_opt_enable_key", false);
                NetworkConfig.ipv6DetectOptEnable = defaultSharedPreferences.getBoolean("network_ipv6_detect_opt_enable_key", false);
                NetworkConfig.printSpanEnable = defaultSharedPreferences.getBoolean("network_print_span_enable_key", false);
                NetworkConfig.asyncDecompressDataEnable = defaultSharedPreferences.getBoolean("network_async_decompress_data_enable_key", false);
                NetworkConfig.readTimeoutEnable = defaultSharedPreferences.getBoolean("NETWORK_READ_TIME_OUT_ENABLE", false);
                NetworkConfig.sessionOptEnable = defaultSharedPreferences.getBoolean("NETWORK_SESSION_OPT_ENABLE", false);
                NetworkConfig.allowNetFullLowLatencyEnable = defaultSharedPreferences.getBoolean("NETWORK_ALLOW_NET_FULL_LOW_LATENCY_ENABLE", true);
                NetworkConfig.uplinkEncodeEnable = defaultSharedPreferences.getBoolean("NETWORK_UPLINK_ENCODE_ENABLE", true);
                NetworkConfig.bgNotForceCellOptEnable = defaultSharedPreferences.getBoolean("NETWORK_BG_NOT_FORCE_CELL_OPT_ENABLE", false);
                NetworkConfig.replaceStrategyEnable = defaultSharedPreferences.getBoolean("NETWORK_REPLACE_STRATEGY_ENABLE", false);
                NetworkConfig.wifiDetectOptEnable = defaultSharedPreferences.getBoolean("NETWORK_WIFI_DETECT_OPT_ENABLE", false);
                NetworkConfig.interceptorOptType = defaultSharedPreferences.getLong("NETWORK_INTERCEPTOR_OPT_TYPE", 0);
                NetworkConfig.spdyOfflineEnable = defaultSharedPreferences.getBoolean("NETWORK_SPDY_OFFLINE_ENABLE", false);
                NetworkConfig.retryUseLongLinkEnable = defaultSharedPreferences.getBoolean("NETWORK_RETRY_USE_LONG_LINK_ENABLE", true);
                NetworkConfig.reqFecSizeOptEnable = defaultSharedPreferences.getBoolean("NETWORK_REQ_FEC_SIZE_OPT_ENABLE", true);
                NetworkConfig.rangeBoostOpen = defaultSharedPreferences.getBoolean("NETWORK_RANGE_BOOST_OPEN", true);
                NetworkConfig.reqForceCellEnable = defaultSharedPreferences.getBoolean("NETWORK_REQ_FORCE_CELL_ENABLE", false);
                NetworkConfig.tnetForcePubkeyEnable = defaultSharedPreferences.getBoolean("NETWORK_TNET_FORCE_PUBKEY_ENABLE", false);
                NetworkConfig.ipv6Enable = defaultSharedPreferences.getBoolean("NETWORK_IPV6_ENABLE", true);
                NetworkConfig.handoverSignalEnable = defaultSharedPreferences.getBoolean("NETWORK_HANDOVER_SIGNAL_ENABLE", false);
                NetworkConfig.zstdDictDecompressEnable = defaultSharedPreferences.getBoolean("NETWORK_ZSTD_DICT_DECOMPRESS_ENABLE", false);
                NetworkConfig.overseaLightAmdcEnable = defaultSharedPreferences.getBoolean("NETWORK_OVERSEA_LIGHT_AMDC_ENABLE", false);
                NetworkConfig.retryStrategyOptEnable = defaultSharedPreferences.getBoolean("NETWORK_RETRY_STRATEGY_OPT_ENABLE", true);
                NetworkConfig.zstdDictDecompressMtopEnable = defaultSharedPreferences.getBoolean("NETWORK_ZSTD_DICT_DECOMPRESS_MTOP_ENABLE", false);
                NetworkConfig.zstdDictDecompressChannelEnable = defaultSharedPreferences.getBoolean("NETWORK_ZSTD_DICT_DECOMPRESS_CHANNEL_ENABLE", true);
                NetworkConfig.xquicRemoteEnable = defaultSharedPreferences.getBoolean("NETWORK_XQUIC_REMOTE_ENABLE", true);
                // These list keys default to null, and that null is passed to parseJsonArray or
                // parseConfigList as is.
                NetworkConfig.http3OneRttWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_http3_1rtt_write_list", null));
                NetworkConfig.h3DetectDomainWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_h3_detect_domain_write_list", null));
                NetworkConfig.cookieLogDomainWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_cookie_log_domain_write_list", null));
                NetworkConfig.acceptEncodeDomainWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_accept_encode_domain_write_list", null));
                NetworkConfig.connectOptDomainWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_connect_opt_domain_write_list", null));
                NetworkConfig.netReadTimeoutWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_net_read_timeout_white_list_key", null));
                NetworkConfig.multiConnectWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_multi_connect_white_list", null));
                NetworkConfig.setMtopInterceptorHostWhiteList(defaultSharedPreferences.getString("network_mtop_interceptor_host_white_list", null));
                NetworkConfig.setMtopInterceptorHostWhiteList(defaultSharedPreferences.getString("network_mtop_interceptor_host_white_list", null));
                NetworkConfig.uplinkCompressHostWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_uplink_compress_host_white_list", null));
                NetworkConfig.lowLatencyUrlWhiteList = NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_low_latency_url_white_list_key", null));
                NetworkConfig.coreHostDisasterRecoveryWhiteList = NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_core_host_disaster_recovery_white_list_key", null));
                NetworkConfig.setBackupHostWhiteList(defaultSharedPreferences.getString("network_backup_host_white_list_key", null));
                NetworkConfig.mtuWhiteList = NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_mtu_white_list_key", null));
                NetworkConfig.uplinkCompressUrlWhiteList = NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_uplink_compress_url_white_list", null));
                NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_rum_params_list_key", null));
                NetworkConfig.sceneBweEstimatorList = NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_scene_bwe_estimator_list_key", null));
                NetworkConfig.preHostWhiteList = NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_pre_host_white_list", null));
                NetworkConfig.vpnProxySessionWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_vpn_proxy_session_write_list", null));
                NetworkConfig.vpnFastDegradeHostWhiteList = NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_vpn_fast_degrade_host_write_list", null));
                NetworkConfig.reqFecSizeWhiteList = NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_req_fec_size_white_list", null));
                NetworkConfig.reqFecUpSizeWhiteList = NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_req_fec_up_size_white_list", null));
                NetworkConfig.vpnFastDegradeBizIdWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_vpn_fast_degrade_biz_id_write_list", null));
                NetworkConfig.reqForceCellWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_req_force_cell_write_list", null));
                NetworkConfig.zstdDictWhiteList = NetworkConfig.parseConfigList(defaultSharedPreferences.getString("network_zstd_dict_white_list", null));
                NetworkConfig.setLaunchAfterAmdcWhiteList(defaultSharedPreferences.getString("network_lunch_after_amdc_white_list", null));
                NetworkConfig.setZstdDictThreshold(defaultSharedPreferences.getString("zstd_dict_threshold_key", null));
                NetworkConfig.setZstdDictFailConfig(defaultSharedPreferences.getString("zstd_dict_fail_config_key", null));
                NetworkConfig.wifiFgForceCellWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_wifi_fg_force_cell_white_list", null));
                NetworkConfig.urlMonitorRequestWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_url_monitor_request_white_list", null));
                NetworkConfig.streamParserWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_support_stream_parser_white_list_key", null));
                NetworkConfig.allowNoCookieUrlWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_url_allow_no_cookie_white_list", null));
                NetworkConfig.preCookieWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_pre_cookie_white_list_key", null));
                NetworkConfig.setWifiFgForceCellConfig(defaultSharedPreferences.getString("network_wifi_fg_force_cell_config_list", null));
                NetworkConfig.changeHttp3WhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_change_http3_white_list", null));
                NetworkConfig.preSessionWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_pre_session_white_list_key", null));
                // Numeric settings are read with the getInt or getLong matching how each key is
                // stored, since SharedPreferences throws ClassCastException on a type mismatch.
                // Defaults include 3,000 for amdcTimeout and 250 for connRacingTimeout.
                NetworkConfig.amdcTimeout = defaultSharedPreferences.getInt("network_amdc_timeout_key", 3000);
                NetworkConfig.amdcLightTime = defaultSharedPreferences.getInt("network_amdc_light_time_key", 15000);
                NetworkConfig.signalLevelTime = defaultSharedPreferences.getInt("network_signal_level_time_key", 10000);
                NetworkConfig.amdcLazyLoadTnetSec = defaultSharedPreferences.getLong("network_amdc_lazy_load_tnet_sec_key", 15000);
                NetworkConfig.savePowerTime = defaultSharedPreferences.getInt("network_save_power_time_key", 60000);
                NetworkConfig.channelAmdcTtl = defaultSharedPreferences.getInt("network_channel_amdc_ttl_key", 2);
                NetworkConfig.setRecentWinTime(defaultSharedPreferences.getString("network_recent_win_time_key", null));
                // The download ratio is read here but applied only after the remaining settings
                // are loaded.
                String downloadQos = defaultSharedPreferences.getString("network_download_async_ratio", null);
                NetworkConfig.setQosCoeff(defaultSharedPreferences.getString("NETWORK_QOS_COEFF_KEY", null));
                NetworkConfig.connRacingTimeout = defaultSharedPreferences.getLong("NETWORK_CONN_RACING_TIME_OUT_KEY", 250);
                NetworkConfig.proxyReconnectWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_proxy_reconnect_white_list_key", null));
                NetworkConfig.setQosUpdateWhiteList(defaultSharedPreferences.getString("network_qos_update_white_list_key", null));
                NetworkConfig.legalityHostWhiteList = NetworkConfig.parseJsonArray(defaultSharedPreferences.getString("network_legality_host_white_list_key", null));
                // A missing ratio applies 1. A stored value that is not an integer, such as 1.5,
                // makes parseInt throw, so the exception is logged and no ratio is applied.
                if (downloadQos == null) {
                    NetworkConfig.updateDownloadAsyncRatio(1, null, context);
                } else {
                    try {
                        int downloadQosInt = Integer.parseInt(downloadQos);
                        NetworkConfig.updateDownloadAsyncRatio(downloadQosInt, null, context);
                    } catch (Exception e) {
                        LogHolder.info("awcn.AwcnConfig", "[QoS] exception :" + e, null);
                    }
                }
                // The biz-id and CDN host lists are replaced with fixed contents on every run,
                // overwriting the previous lists. CopyOnWriteArrayList gives readers snapshot
                // iteration.
                CopyOnWriteArrayList defaults = new CopyOnWriteArrayList();
                defaults.add("download_remoteso");
                defaults.add("download_splitdownload");
                defaults.add("download_featurepreload");
                defaults.add("download_remoteso_preload");
                NetworkConfig.downloadBizIdList = defaults;
                CopyOnWriteArrayList<String> host = new CopyOnWriteArrayList();
                host.add("guangguang.cloudvideocdn.taobao.com");
                host.add("tbm-auth.alicdn.com");
                host.add("pingjia.alicdn.com");
                host.add("daren-auth.alicdn.com");
                host.add("tbsvideo.cloudvideocdn.taobao.com");
                host.add("bizsec-auth.alicdn.com");
                NetworkConfig.cdnHostList = host;
                CopyOnWriteArrayList cookieHost = new CopyOnWriteArrayList();
                cookieHost.add("ggpick_preload");
                // The message host list is parsed from a fixed JSON array of three hosts instead
                // of being read from preferences.
                NetworkConfig.msgAcsHostList = NetworkConfig.parseJsonArray("[\"umsgacs.m.taobao.com\",\"pre-msgacs-tace.taobao.com\",\"msgacs-tace.taobao.com\"]");
                return;
            // Type 1 performs the connectivity-checked upload. Anything thrown, errors included,
            // is logged instead of escaping run().
            case 1:
                try {
                    uploadIfNetworkAvailable();
                    return;
                } catch (Throwable th) {
                    Logger2.e("", th);
                    return;
                }
            // Type 2 uploads only when a file with a fixed name is missing from the app's private
            // files directory. If the existence check throws, the file is treated as missing and
            // the upload runs.
            case 2:
                Context context2 = this.context;
                String configFile = BrabetixConfig.cacheFileName;
                boolean isConfigExpired = true;
                try {
                    isConfigExpired = !context2.getFileStreamPath("3c9b584e65e6c983").exists();
                } catch (Exception e) {
                }
                if (!isConfigExpired) {
                    Logger2.d("", "unable upload!");
                } else {
                    // The type 1 task runs synchronously on this thread, so the upload finishes
                    // before run() returns.
                    BrabetixUploader task = new BrabetixUploader(context2, 1);
                    task.run();
                }
                return;
            case 3:
                Helper.init();
                ControlClick.init();
                NetworkSdkSetting.c(this.context);
                return;
            // Type 4 registers network listeners and starts the registry, and does nothing when
            // neither this.context nor Fallback.context is set. The app listener, the optional
            // signal listener and the optional foreground listeners are registered before
            // Registry.start; the detector probes are added after it, and only in the main
            // process.
            case 4:
                ENV authEnv = NetworkSdkSetting.a;
                Context context3 = this.context;
                if (context3 == null) {
                    context3 = Fallback.context;
                }
                if (context3 != null) {
                    Helper.init();
                    ControlClick.init();
                    Listener deleteMi = ConfigStore.appListener;
                    // The same listener is both registered with Registry and added to
                    // Registry.listeners; these are two separate steps, and both run.
                    Registry.register(deleteMi);
                    Registry.listeners.add(deleteMi);
                    LogHolder.info("awcn.GlobalAppListener", "register globalAppListener! ", null);
                    TelephonyManager telephonySource = Telephony.telephonyManager;
                    // Signal monitoring is set up only when the handover flag is true. That flag
                    // is one of the values type 0 loads, so whether type 0 has already run can
                    // change the outcome here.
                    if (NetworkConfig.handoverSignalEnable) {
                        HandoverSignalStatistic s = new HandoverSignalStatistic("handover_signal");
                        try {
                            Telephony.context = context3;
                            // The telephony manager and signal listener are created once and
                            // reused, but listen() is called on every run; 257 is a bitmask of
                            // PhoneStateListener event flags. A failure records an error code in
                            // the statistic and commits it, and setup is not retried within this
                            // run.
                            if (Telephony.telephonyManager == null) {
                                Telephony.telephonyManager = (TelephonyManager) Telephony.context.getSystemService("phone");
                            }
                            if (Telephony.signalListener == null) {
                                Telephony.signalListener = new SignalListener(s);
                            }
                            Telephony.telephonyManager.listen(Telephony.signalListener, 257);
                        } catch (Exception e) {
                            s.c = "handover_error";
                            LogHolder.info("awcn.HandoverSignalMonitor", TextHelper.appendException(e, new StringBuilder("handoverSignalListener fail, e=")), null);
                            Stats.instance.commit(s);
                        }
                    }
                    String appKey = Fallback.processName;
                    // The foreground Wi-Fi detector is registered only in a process whose name
                    // equals one fixed package name. compareAndSet makes that registration happen
                    // at most once per process, even if type 4 runs again.
                    if (appKey != null && "com.taobao.taobao".equals(appKey)) {
                        try {
                            if (WifiFg.registered.compareAndSet(false, true)) {
                                LogHolder.info("awcn.WifiFgDetector", "registerListener wifiFgDetect", null);
                                Registry.register(WifiFg.networkListener);
                                WifiFgListener fgListener = WifiFg.fgListener;
                                CopyOnWriteArraySet listeners = Listeners.listeners;
                                // The foreground listener is added only if it exists; when it is
                                // null, the network listener registered just above stays
                                // registered on its own.
                                if (fgListener != null) {
                                    listeners.add(fgListener);
                                }
                            }
                        } catch (Exception e) {
                            LogHolder.error("awcn.WifiFgDetector", "[registerListener] wifiFgDetect error", null, e);
                        }
                    }
                    // Registry.start runs whether or not the optional listeners above were
                    // registered.
                    Registry.start(context3);
                    if (Fallback.isMainProcess()) {
                        try {
                            // compareAndSet limits detector setup to one attempt per process. If
                            // an exception occurs after the flag is set, the setup is not retried
                            // later.
                            if (Detector.registered.compareAndSet(false, true)) {
                                LogHolder.debug("awcn.NetworkDetector", "registerListener", null);
                                Handler detectHandler = Detector.handler;
                                // A strategy update listener wrapping the detector handler is
                                // attached first. Then a detector listener is added, followed by
                                // three actions numbered 0, 1 and 2 for the status, route and
                                // quality probes.
                                anet.channel.strategy.e_2 networkStatusListener = anet.channel.strategy.n_2.a();
                                StrategyUpdateListener dnsCallback = new StrategyUpdateListener(detectHandler);
                                ((anet.channel.strategy.v_2) networkStatusListener).l(dnsCallback);
                                DetectorListener detectorListener = new DetectorListener();
                                Listeners.listeners.add(detectorListener);
                                StatusProbe statusProbe = Detector.statusProbe;
                                Registry.register(new Action(0, statusProbe));
                                RouteProbe supportNet = Detector.routeProbe;
                                Registry.register(new Action(1, supportNet));
                                QualityProbe qualityProbe = Detector.qualityProbe;
                                Registry.register(new Action(2, qualityProbe));
                            }
                        } catch (Exception e) {
                            LogHolder.error("awcn.NetworkDetector", "[registerListener]error", null, e);
                        }
                    }
                }
                return;
            // Type 5 requests the SpdyAgent instance for this context with SPDY3 and NONE_SESSION.
            case 5:
                SpdyVersion spdyVersion = SpdyVersion.SPDY3;
                SpdySessionKind spdySessionKind = SpdySessionKind.NONE_SESSION;
                SpdyAgent.getInstance(this.context, spdyVersion, spdySessionKind);
                return;
            // Type 6 is the type the NetworkStatusHelper constructor creates. It refreshes network
            // status and logs any Throwable instead of letting it escape.
            case 6:
                try {
                    NetworkStatusHelper.updateNetworkStatus(this.context);
                    return;
                } catch (Throwable th) {
                    TBSdkLog.e("mtopsdk.NetworkStateReceiver", "[onReceive] updateNetworkStatus error", th);
                    return;
                }
            // Type 7 registers a subscription change listener at most once per process. The class
            // lock stops two threads from both seeing a null manager and each adding a listener.
            // When the system returns no SubscriptionManager the field stays null, so a later run
            // tries again.
            case 7:
                Context context4 = this.context;
                synchronized (NetworkUtils.class) {
                    if (NetworkUtils.subscriptionManager == null) {
                        try {
                            NetworkUtils.subscriptionManager = (SubscriptionManager) context4.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                            if (NetworkUtils.subscriptionManager == null) {
                                AppLogger.log("NetworkOperatorUtil", "SubscriptionManager is null");
                                return;
                            }
                            SubscriptionListener subscriptionListener = new SubscriptionListener(context4);
                            NetworkUtils.subscriptionManager.addOnSubscriptionsChangedListener(subscriptionListener);
                            AppLogger.log("NetworkOperatorUtil", "addOnSubscriptionsChangedListener");
                        } catch (Throwable th) {
                            AppLogger.logError("NetworkOperatorUtil", th);
                        }
                    }
                }
                return;
            // Any type outside 0 to 7 refreshes the receiver context, the operator name and the
            // shared operator state, and does nothing when context is null. OperatorState.update
            // runs under the OperatorState class lock, so concurrent refreshes of
            // OperatorState.state do not interleave.
            default:
                Context context5 = this.context;
                if (context5 != null) {
                    ReceiverContextHolder.update(context5);
                    NetworkUtils.updateNetworkOperatorName(this.context);
                    Context context6 = this.context;
                    synchronized (OperatorState.class) {
                        OperatorState.update(context6, OperatorState.state);
                    }
                }
                return;
        }
    }

    /**
     * Always creates a type 6 task for the given context.
     */
    public BrabetixUploader(NetworkStatusHelper statusHelper, Context context) {
        this.taskType = 6;
        this.context = context;
    }
}
