/*
 * Registers back and closeSelf on the fixed navigator namespace. Each is a ShareHandler bound to
 * this registry and told apart by index 0 or 1.
 */
package bridgeplugin

import android.app.Activity
import app.bridge.ShareHandler
import app.bridge.core.BridgeHost
import app.bridge.registry.WebBridgeNamespace
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeNamespace

/** The hosting activity's navigator module: navigator.back and navigator.closeSelf. */
class BridgeRegistry(val activity: Activity) : BridgeHost {
  override val namespace: BridgeNamespace = BridgeNamespace.NAVIGATOR

  override fun attachBridge(registry: WebBridgeNamespace) {
    registry.register("back", ShareHandler(this, 0))
    registry.register("closeSelf", ShareHandler(this, 1))
  }
}
