package callbacks

/** One-argument callback with a result: the function-shaped callback that result sinks take. */
interface ValueCallback2 : (Any?) -> Any?
