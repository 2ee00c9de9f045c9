package functions

/** A function of one value, as the Java callbacks implement it (`invoke(Object)`). */
interface UnaryFunction : (Any?) -> Any?
