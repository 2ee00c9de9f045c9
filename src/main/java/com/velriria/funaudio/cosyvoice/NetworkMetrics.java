/*
 * Holds one map of network measurement attributes, stored as given, next to fixed key sets that
 * group attribute names: HTTP metrics, request identity fields, timing fields, phase names and
 * status values. Every name in timingKeys also appears in httpMetricKeys, so a timing key belongs
 * to both groups. The sets are built once, when the class is initialised, with Kotlin's setOf.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.Map;
import java.util.Set;

public final class NetworkMetrics {
    public static final Set<String> httpMetricKeys = kotlin.collections.SetsKt.setOf(new String[]{"http_status", "curlerr", "peer_port", "new_connections", "redirect_count", "dns_ms", "tcp_ms", "tls_ms", "ttfb_ms", "transfer_ms", "pretransfer_ms", "redirect_ms", "download_bytes", "upload_bytes", "ssl_verify_result"});
    public static final Set<String> requestKeys = kotlin.collections.SetsKt.setOf(new String[]{"request_id", "request_id_source", "failure_phase", "target_host", "peer_ip", "ip_family", "http_version"});
    public static final Set<String> timingKeys = kotlin.collections.SetsKt.setOf(new String[]{"dns_ms", "tcp_ms", "tls_ms", "ttfb_ms", "transfer_ms", "pretransfer_ms", "redirect_ms"});
    public static final Set<String> phaseKeys = kotlin.collections.SetsKt.setOf(new String[]{"namelookup", "connect", "appconnect", "pretransfer", "starttransfer", "total", "redirect"});
    public static final Set<String> statusKeys = kotlin.collections.SetsKt.setOf(new String[]{"measured", "connection_reused", "not_reached", "not_applicable", "redirect_aggregate", "unsupported", "unknown"});
    public final Map<String, Object> attributes;

    public NetworkMetrics(Map attributes) {
        this.attributes = attributes;
    }
}
