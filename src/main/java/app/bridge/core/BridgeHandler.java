/*
 * Contract for one bridge method's handler, which may throw bridge, I/O or JSON exceptions.
 */
package app.bridge.core;

import app.bridge.args.BridgeRequest;

import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException;

import java.io.IOException;

import org.json.JSONException;

public interface BridgeHandler {
    void handle(BridgeRequest req, Invocation inv, CallContext ctx) throws  BridgeException , IOException, JSONException;
}
