/*
 * A single callback delivers the event, an integer type and a ConnectionResult together.
 */
package net.melroro;

import app.brabetix.ConnectionEvent;

import result.ConnectionResult;

/**
* Receives connection events.
*/
public interface ConnectionListener {
   void onEvent(ConnectionEvent status, int type, ConnectionResult result);
}
