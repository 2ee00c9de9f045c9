// The page side of the container's JS bridge. Calls go to the native interface as JSON
// {callId, api, nonce, args}; replies come back through __onResponse, events through __onEvent.
(function () {
  if (window.__cvBridge__) return;
  var seq = 0, pending = {}, listeners = {};
  function invoke(api, args) {
    return new Promise(function (resolve, reject) {
      var callId = 'c' + (++seq);
      pending[callId] = { resolve: resolve, reject: reject };
      window.__cvBridgeNative__.postMessage(JSON.stringify({
        callId: callId, api: api, nonce: window.__cvBridgeNonce__, args: args || {}
      }));
    });
  }
  window.__cvBridge__ = {
    invoke: invoke,
    on: function (event, fn) { (listeners[event] = listeners[event] || []).push(fn); },
    __onResponse: function (r) {
      var p = pending[r.callId];
      if (!p) return;
      delete pending[r.callId];
      if (r.code === 0) p.resolve(r.data); else p.reject(r);
    },
    __onEvent: function (e) {
      (listeners[e.event] || []).forEach(function (fn) { fn(e.payload); });
    }
  };
  window.__cvBridge__.ready = invoke('__handshake');
})();
