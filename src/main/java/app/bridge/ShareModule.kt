/*
 * Exposes the share namespace to the web bridge with only invoke registered, as ShareHandler
 * action 2, and holds the set of share types invoke accepts.
 */
package app.bridge

import app.bridge.core.BridgeHost
import app.bridge.core.WebContainerView
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeNamespace
import app.bridge.registry.WebBridgeNamespace

class ShareModule(val container: WebContainerView) : BridgeHost {

    override val namespace: BridgeNamespace = BridgeNamespace.SHARE

    override fun attachBridge(registry: WebBridgeNamespace) { registry.register("invoke", ShareHandler(this, 2)) }
    companion object {
        val SUPPORTED_TYPES = setOf("text", "url", "image", "file")
    }
}
