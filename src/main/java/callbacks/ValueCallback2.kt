package callbacks

/** A callback that takes one value; its result, if any, is ignored. */
typealias ValueCallback2 = (Any?) -> Any?
