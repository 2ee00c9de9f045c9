/*
 * As a fun interface, it can be written as a lambda from Kotlin.
 */
package callbacks

/** One-argument callback that returns a result. */
fun interface Completion {
    fun apply(arg: Any?): Any?
}
