/*
 * As a fun interface, the owner can pass it as a lambda.
 */
package callbacks

/** A press handed from a keyboard part to its owner (the expanded panel's backspace key). */
fun interface ContainerCallback {
    fun onPress()
}
