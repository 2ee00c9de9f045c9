/*
 * Registers four UI methods on the web bridge, each backed by a DialogHandler that holds this
 * module and a distinct number. The container is exposed so handlers can reach the view, and
 * loadingOverlay is the state shared between showLoading and hideLoading.
 */
package app.bridge

import android.widget.FrameLayout
import app.bridge.core.BridgeHost
import app.bridge.core.WebContainerView
import app.bridge.registry.WebBridgeNamespace
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeNamespace

/** The ui module: ui.toast / showLoading / hideLoading / confirm over the container. */
class DialogModule(val container: WebContainerView) : BridgeHost {
  override val namespace: BridgeNamespace = BridgeNamespace.UI

  /** The loading overlay while one is shown. */
  var loadingOverlay: FrameLayout? = null

  override fun attachBridge(registry: WebBridgeNamespace) {
    // Registered names are prefixed with the namespace's jsName, so this becomes "<jsName>.toast".
    registry.register("toast", DialogHandler(this, 0))
    registry.register("showLoading", DialogHandler(this, 1))
    registry.register("hideLoading", DialogHandler(this, 2))
    registry.register("confirm", DialogHandler(this, 3))
  }
}
