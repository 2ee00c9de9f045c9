/*
 * As a fun interface, a lambda can serve as the undo action.
 */
package callbacks

/** A registration that can be undone. */
fun interface Disposable {
    fun dispose()
}
