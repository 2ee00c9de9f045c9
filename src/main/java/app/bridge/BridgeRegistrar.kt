/*
 * Registers one group of bridge methods per instance, with the numeric id choosing both the
 * reported namespace and the handlers registered. Each handler receives this registrar, through
 * which it reaches the container view, plus an id that selects the method it runs.
 */
package app.bridge

import app.bridge.core.BridgeHost
import app.bridge.core.WebContainerView
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeNamespace
import app.bridge.registry.WebBridgeNamespace

internal class BridgeRegistrar(
    internal val container: WebContainerView,
    private val id: Int,
) : BridgeHost{
    override val namespace: BridgeNamespace
        get() = if(id==1) BridgeNamespace.NAVIGATOR else BridgeNamespace.CONTAINER

    /**
     * Id 0 registers the four container methods and any other id the three navigation methods;
     * each handler's second argument must match a branch of its own when.
     */
    override fun attachBridge(registry: WebBridgeNamespace) {
        when(id){
            0->{
                registry.register("getInfo", ContainerBridgeHandler(this,0))
                registry.register("contentReady", ContainerBridgeHandler(this,1))
                registry.register("setContentHeight", ContainerBridgeHandler(this,2))
                registry.register("setBackgroundColor", ContainerBridgeHandler(this,3))
            }
            else->{
                registry.register("openPage", NavigationBridgeHandler(this,0))
                registry.register("openExternal", NavigationBridgeHandler(this,1))
                registry.register("setBackInterceptEnabled", NavigationBridgeHandler(this,2))
            }
        }
    }
}
