/*
 * Registers the four title bar methods on the namespace given at construction. Each method is
 * served by its own TitleBarHandler, which holds this binding and an index from 0 to 3. Pages can
 * reach these methods only after attachBridge has run.
 */
package bridgemodule

import android.app.Activity
import app.bridge.TitleBarHandler
import app.bridge.core.BridgeHost
import app.bridge.core.WebBridge
import app.bridge.registry.WebBridgeNamespace
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeNamespace

/** The title bar module of a WebViewActivity: titleBar.setVisible / setTitle / setStyle / setRightButtons. */
class DataCardsBinding(val activity: Activity, val webBridge: WebBridge, override val namespace: BridgeNamespace) : BridgeHost {
  override fun attachBridge(registry: WebBridgeNamespace) {
    registry.register("setVisible", TitleBarHandler(this, 0))
    registry.register("setTitle", TitleBarHandler(this, 1))
    registry.register("setStyle", TitleBarHandler(this, 2))
    registry.register("setRightButtons", TitleBarHandler(this, 3))
  }
}
