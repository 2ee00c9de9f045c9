/*
 * A host module implements this contract: it names its namespace and registers its handlers when
 * it is attached to the bridge.
 */
package app.bridge.core

import app.bridge.registry.WebBridgeNamespace
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeNamespace

interface BridgeHost {
    /**
     * Namespace under which this host's bridge methods are registered.
     */
    val namespace: BridgeNamespace

    fun attachBridge(registry: WebBridgeNamespace)
}
