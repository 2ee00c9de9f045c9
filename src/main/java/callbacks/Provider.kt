package callbacks

/** A value computed on demand: the function-shaped callback that lazy values and deferred checks take. */
interface Provider : () -> Any?
