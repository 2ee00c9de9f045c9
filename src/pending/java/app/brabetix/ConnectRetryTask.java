/*
 * Attempts the next candidate connection for a session request, unless the pool can already return
 * a session. Each run takes the first ConnectionInfo off the shared connections list. It then
 * starts a connect whose ConnectCallback receives that same list, so each attempt shortens it by
 * one and later attempts carry on from what remains.
 */
package app.brabetix;

import android.content.Context;

import java.util.ArrayList;

import net.melroro.ConnectionInfo;
import pool.SessionPool;
import util.Logger;

public final class ConnectRetryTask implements Runnable {
    public final Session sessionRequest;
    public final Context context;
    public final Session lookupRequest;
    public final int sessionType;
    public final int connectionFlags;
    public final ArrayList connections;
    public final ConnectStatistic statistic;

    public ConnectRetryTask(Session session, Context context, Session session2, int i, int i2, ArrayList arrayList, ConnectStatistic connectStatistic) {
        this.sessionRequest = session;
        new ArrayList();
        this.context = context;
        this.lookupRequest = session2;
        this.sessionType = i;
        this.connectionFlags = i2;
        this.connections = arrayList;
        this.statistic = connectStatistic;
    }

    @Override
    public final void run() {
        // A missing statistic logs an empty sequence rather than failing.
        String seq = this.statistic == null ? "" : this.statistic.seq;
        SessionPool sessionPool = this.sessionRequest.sessionPool;
        // A non-null session here means an earlier attempt already connected, so no new attempt
        // starts.
        if (sessionPool.getSession(this.lookupRequest, this.sessionType, this.connectionFlags, this.statistic) != null) {
            Logger.info("awcn.SessionRequest", "complexTask cancel, already connect success", null, "host", this.sessionRequest.host, "reqSeq", seq);
        } else if (this.connections != null && this.connections.size() > 0) {
            // remove(0) consumes the entry, so list order is the order of attempts.
            ConnectionInfo connectionInfo = (ConnectionInfo) this.connections.remove(0);
            String message = "complexTask run :" + connectionInfo.toString();
            Object[] objArr = new Object[]{"host", this.sessionRequest.host, "reqSeq", seq};
            Logger.info("awcn.SessionRequest", message, connectionInfo.seq, objArr);
            this.sessionRequest.connect(this.context, connectionInfo, new ConnectCallback(this.sessionRequest, this.context, this.connections, connectionInfo, this.statistic), connectionInfo.seq, true, this.statistic);
        } else {
            Logger.info("awcn.SessionRequest", "complexTask cancel, conn list is null", null, "host", this.sessionRequest.host, "reqSeq", seq);
        }
    }
}
