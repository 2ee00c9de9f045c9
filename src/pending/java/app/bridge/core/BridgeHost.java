package app.bridge.core;

import com.velriria.funaudio.cosyvoice.webcontainer.BridgeNamespace;

import registry.BridgeRegistry;

public interface BridgeHost {
    /**
     * Namespace under which this host's bridge methods are registered.
     */
    BridgeNamespace getNamespace();

    void attachBridge(BridgeRegistry registry);

}
