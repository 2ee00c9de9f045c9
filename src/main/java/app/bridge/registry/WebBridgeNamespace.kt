/*
 * Limits registration to one namespace and writes straight into the bridge's shared handler map.
 */
package app.bridge.registry

import app.bridge.core.BridgeHandler
import app.bridge.core.WebBridge
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeNamespace

/** A host module's view of the bridge: its methods are registered as "<namespace>.<name>". */
class WebBridgeNamespace(val namespace: BridgeNamespace, val bridge: WebBridge) {
  fun register(name: String, handler: BridgeHandler) {
    // Registering the same name again replaces the earlier handler silently.
    bridge.handlers["${namespace.jsName}.$name"] = handler
  }
}
