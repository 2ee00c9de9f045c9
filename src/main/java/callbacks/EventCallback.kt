/*
 * The three values and the result are all untyped; each caller gives them their meaning.
 */
package callbacks

/** Callback that takes three values: a code, a payload and a detail. */
fun interface EventCallback {
    fun onAction(code: Any?, payload: Any?, detail: Any?): Any?
}
