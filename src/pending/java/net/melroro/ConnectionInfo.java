/*
 * Describes one connection target by host, key and an optional strategy object. The getters derive
 * ip, port and type from that strategy, and fall back to null, 0 and PendingAction.DEFAULT when it
 * is null. retryTime and errorCount start at zero and stay mutable.
 */
package net.melroro;

import anet.channel.strategy.c_2;

public final class ConnectionInfo {
    public final String    host;
    public final String    uniqueKey;
    public final c_2     strategy;
    public int             retryTime  = 0;
    public int             errorCount = 0;

    public ConnectionInfo(String host, String uniqueKey, c_2 connectionStrategy) {
        super();
        this.strategy = connectionStrategy;
        this.host = host;
        this.uniqueKey = uniqueKey;
    }

    public final PendingAction getConnType() {
        PendingAction connType = PendingAction.DEFAULT;
        if (strategy != null) {
            // The strategy's q() value is mapped through PendingAction.from.
            connType = PendingAction.from(strategy.q());
        }
        return connType;
    }

    public final String getIp() {
        return strategy != null ? strategy.k() : null;
    }

    public final int getPort() {
        return strategy != null ? strategy.g() : 0;
    }

    @Override
    public final String toString() {
        // errorCount is left out of this text.
        return "[ip=" + getIp() + ",port=" + getPort() + ",type=" + getConnType() + ",retryTime="
                + retryTime + "]";
    }
}
