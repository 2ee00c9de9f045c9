/*
 * Reacts to three kinds of events for one SessionCenter: network status changes, VPN or proxy
 * changes, and strategy results delivered through b(y_2). On a network change it walks every host
 * in the session pool and, for each session, schedules a delayed reconnect if the session is alive
 * or closes it if not. A strategy result is applied entry by entry to the center's strategy store.
 * The network and strategy handlers always finish with notifier.notifyChanged(), even when nothing
 * was processed, while the VPN handler never calls it.
 */
package app.brabetix;

import anet.channel.status.NetworkStatusHelper$NetworkStatus;
import anet.channel.strategy.f_2;
import anet.channel.strategy.x_2;
import anet.channel.strategy.y_2;
import logging.NetLogger;
import network.NetworkStatusListener;
import network.VpnStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionCenterListener implements NetworkStatusListener, f_2, VpnStateListener {
    public final SessionCenter sessionCenter;

    public SessionCenterListener(SessionCenter sessionCenter) {
        this.sessionCenter = sessionCenter;
    }

    @Override
    public final void onNetworkStatusChanged(NetworkStatusHelper$NetworkStatus status) {
        SessionCenter sessionCenter = this.sessionCenter;
        Object[] array = new Object[4];
        array[0] = "s";
        array[1] = status;
        array[2] = "n";
        // The last log value encodes the status as -1 for null, 1 when status.a.get() is true and
        // 2 otherwise.
        if (status == null) {
            array[3] = -1;
        } else if (status.a.get()) {
            array[3] = 1;
        } else {
            array[3] = 2;
        }
        NetLogger.debug("awcn.SessionCenter", "NetworkStatusChanged. c=" + sessionCenter.config.name, sessionCenter.tag, array);
        for (EdgeTouchListener edgeTouchListener : sessionCenter.sessionPool.getHosts()) {
            NetLogger.info("awcn.SessionCenter", "network change, try recreate session", sessionCenter.tag);

            Object[] objArr = new Object[]{"host", edgeTouchListener.host};
            NetLogger.info("awcn.SessionRequest", "reCreateSession", null, objArr);

            SessionPool sessionPool = edgeTouchListener.pool;
            String clientTag = edgeTouchListener.center.tag;

            objArr = new Object[]{"host", edgeTouchListener.host};
            NetLogger.debug("awcn.SessionRequest", "[handleNetworkStatusSessions]smooth ", clientTag, objArr);

            List<ConnectionEvent> sessions = sessionPool.getSessions(edgeTouchListener);

            CopyOnWriteArrayList copyOnWriteArrayList = GlobalConfig.reconnectList;
            String host = edgeTouchListener.domain;
            // Worked out once per host from GlobalConfig.reconnectList and shared by all of that
            // host's sessions.
            boolean allowsSmoothReconnect = GlobalConfig.shouldSmoothReconnect(host, copyOnWriteArrayList);
            if (sessions != null && !sessions.isEmpty()) {
                for (ConnectionEvent aliveSession : sessions) {
                    // A healthy, alive session qualifies for the slower 2000 ms reconnect when
                    // either the host is allowed by the list or the session's own policy allows
                    // it. The continue statement keeps it from also being rescheduled by the 1000
                    // ms branch below.
                    if (aliveSession.state.isHealthy()) {
                        if (allowsSmoothReconnect || aliveSession.policy.allowsSmooth()) {
                            if (aliveSession.isAlive()) {
                                NetLogger.debug("awcn.SessionCenter", "[handleSessionNetworkStatus]smooth reconnect", aliveSession.sessionId);
                                aliveSession.smoothReconnect = true;
                                aliveSession.forced = true;
                                aliveSession.scheduleReconnect(2000);
                                continue;
                            }
                        }
                    }

                    // Every other session falls through to here. For example, an unhealthy but
                    // alive session gets the 1000 ms reconnect with networkChanged set, while any
                    // non-alive session is closed with the reason "network_change".
                    if (aliveSession.isAlive()) {
                        aliveSession.smoothReconnect = true;
                        aliveSession.forced = true;
                        aliveSession.networkChanged = true;
                        aliveSession.scheduleReconnect(1000);
                        NetLogger.debug("awcn.SessionCenter", "[network status opt] [handleSessionNetworkStatus] smooth reconnect", aliveSession.sessionId);
                    } else {
                        aliveSession.closeSession("network_change", true);
                    }
                }
            }
        }
        // This runs even when the pool has no hosts, so listeners hear of every status change.
        sessionCenter.notifier.notifyChanged();
    }


    @Override
    public final void b(y_2 result) {
        // An exception thrown by any entry abandons the remaining entries, but the notify after
        // the catch still runs.
        try {
            x_2[] connInfoArr = result.b;
            if (connInfoArr != null && connInfoArr.length != 0) {
                for (x_2 connInfo : connInfoArr) {
                    if (GlobalConfig.isStopped()) {
                        // while stopped only the strategy switch is applied, falling back to result.a
                        String strategy = result.g;
                        String fallback = result.a;
                        // Nothing is saved only when both values are null. If g is "" and a is
                        // "x", then "x" is saved. If g is "" and a is null, then "" is saved.
                        if (strategy != null || fallback != null) {
                            if ((strategy == null || strategy.isEmpty()) && fallback != null && !fallback.isEmpty()) {
                                strategy = fallback;
                            }
                            this.sessionCenter.saveStrategy(connInfo.c, connInfo.a, strategy);
                        }
                    } else {
                        if (connInfo.g) {
                            this.sessionCenter.notifyStateChange(connInfo);
                        }
                        String value = connInfo.e;
                        if (value != null) {
                            this.sessionCenter.updateStrategyValue(connInfo.c, connInfo.a, value);
                        }
                        if (connInfo.i) {
                            this.sessionCenter.removeIp(connInfo.c, connInfo.a);
                        }
                    }
                    // Unlike the branch above, these resets apply whether or not the config is
                    // stopped.
                    if (result.k == 1) {
                        this.sessionCenter.resetThroughputStrategy(connInfo.c, connInfo.a);
                    }
                    if (connInfo.j) {
                        this.sessionCenter.resetStrategy(connInfo.c, connInfo.a);
                    }
                    // Every processed entry is tagged with the source "amdc", and its a field is
                    // passed to GlobalConfig.recordHost.
                    this.sessionCenter.recordSource(connInfo.c, connInfo.a, "amdc");
                    GlobalConfig.recordHost(connInfo.a);
                }
            }
        } catch (Exception e) {
            NetLogger.error("awcn.SessionCenter", "checkStrategy failed", this.sessionCenter.tag, e, new Object[0]);
        }
        this.sessionCenter.notifier.notifyChanged();
    }

    @Override
    public final void onVpnProxyStatusChanged(boolean vpn, boolean proxy) {
        SessionCenter sessionCenter = this.sessionCenter;
        List<EdgeTouchListener> items = sessionCenter.sessionPool.getHosts();

        // Returns without notifying listeners, unlike the other two handlers.
        if (items.isEmpty()) {
            return;
        }
        for (EdgeTouchListener edgeTouchListener : items) {
             NetLogger.debug("awcn.SessionCenter", "VpnProxyStatusChanged check session：" + edgeTouchListener.host, sessionCenter.config.name);

             SessionPool pool  = edgeTouchListener.pool;
             String tag        = sessionCenter.config.name;
             List<ConnectionEvent> sessions = pool.getSessions(edgeTouchListener);
             if (sessions == null) continue;
             for (ConnectionEvent conn : sessions) {
                 // The vpn and proxy flags are not read. Every ready, non-null session of every
                 // host is rescheduled after 1500 ms, and a null sessions list skips that host.
                 if (conn == null || !conn.isReady()) continue;
                 conn.scheduleReconnect(1500);
                 NetLogger.debug("awcn.SessionRequest",
                         "checkSession session=" + conn.sessionId, tag, "host", conn.info);
             }
        }
    }
}
