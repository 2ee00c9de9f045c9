/*
 * One class serves two bridge modules. The id chosen at construction fixes both the namespace and
 * the single method it registers, and the same id goes to the handler.
 */
package app.bridge

import app.bridge.core.BridgeHost
import app.bridge.registry.WebBridgeNamespace
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeNamespace

/** Id 0 is the log module (log.write); any other id the track module (track.event). */
internal class LogTrackModule(private val id: Int) : BridgeHost {
  override val namespace: BridgeNamespace
    get() = if (id == 0) BridgeNamespace.LOG else BridgeNamespace.TRACK

  override fun attachBridge(registry: WebBridgeNamespace) {
    registry.register(if (id == 0) "write" else "event", LogTrackBridgeHandler(id))
  }
}
