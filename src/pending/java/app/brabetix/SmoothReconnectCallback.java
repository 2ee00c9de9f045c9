/*
 * Receives the outcome of fetching a replacement for an existing session during the reconnect
 * scene it was created for. On success it marks the old session for smooth reconnect and logs both
 * session ids. On failure it only logs, leaving the old session's flag untouched.
 */
package app.brabetix;

import anet.channel.statist.SwitchFlowStat;
import logging.NetLogger;

public final class SmoothReconnectCallback implements SessionCallback {
    public final String scene;
    public final ConnectionEvent session;
    public final SwitchFlowStat flowStat;

    public SmoothReconnectCallback(String scene, ConnectionEvent session, SwitchFlowStat flowStat) {
        this.scene = scene;
        this.session = session;
        this.flowStat = flowStat;
    }

    @Override
    public final void onSessionGetSuccess(ConnectionEvent sess) {
        String scene = this.scene;
        NetLogger.debug("awcn.SessionCenter", StringUtil.concat(new StringBuilder("[handleSession] need smooth reconnect, scene="), scene, " ,onSessionGetSuccess! "), this.session.sessionId, "newSession", sess.sessionId, "oldSession", this.session.sessionId);
        // Set only on success, so a failed fetch leaves the old session's smoothReconnect flag as
        // it was.
        this.session.smoothReconnect = true;
    }

    @Override
    public final void onSessionGetFail() {
        String scene = this.scene;
        NetLogger.debug("awcn.SessionCenter", StringUtil.concat(new StringBuilder("[handleSession] not smooth reconnect, scene="), scene, " ,onSessionGetFail"), this.session.sessionId, "Session", this.session);
    }
}
