package callbacks

/** An action to run later; its result, if any, is ignored. */
typealias ActionCallback = () -> Any?
