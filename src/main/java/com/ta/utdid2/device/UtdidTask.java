/*
 * Single-method task contract; UtdidPersistTask and UtdidSyncTask implement run().
 */
package com.ta.utdid2.device;

public interface UtdidTask {
    void run();
}
